// Stand-in for Android Touch Gallery's UrlPagerAdapter: one page an image, loaded from its URL.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.List;

public class UrlPagerAdapter extends PagerAdapter {
	private final Context context;
	private final List<String> urls;
	private final ImageLoader loader;

	public UrlPagerAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
		loader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		container.addView(image);
		// Pages are plain image views without zoom or pan, unlike the library's touch image pages.
		loader.DisplayImage(urls.get(position), image, 0, 0);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
