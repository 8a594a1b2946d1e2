/*
 * Pages through an array of image URLs, one page per URL, each page carrying its own row of dots
 * with the dot for its position marked active. A null array becomes an empty pager with no pages.
 * instantiateItem inflates a page, adds it to the ViewPager and returns that same view as the page
 * key, and destroyItem removes that view again.
 */
package com.mimelor.rustans.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mimelor.rustans.R;
import com.mimelor.utils.ViewUtils;

public class ImagePagerAdapter extends PagerAdapter {

    private String[] mImageUrls;
    private Context mContext;
    private LayoutInflater mInflater;

    public ImagePagerAdapter(Context context, String[] imageUrls) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // With no URLs getCount returns 0, so instantiateItem is never asked for a page.
        if (imageUrls == null) {
            this.mImageUrls = new String[] {};
        } else {
            this.mImageUrls = imageUrls;
        }
    }

    @Override
    public int getCount() {
        return mImageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the RelativeLayout that instantiateItem returns, so destroyItem
        // depends on that root view type.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with no parent, so layout params on the XML root are not applied; the container
        // is later cast to ViewPager, so this adapter only works inside one.
        RelativeLayout rlTopImageLayout = (RelativeLayout) mInflater.inflate(R.layout.offers_listing_top_image_layout, null);

        ImageView imageView = (ImageView) rlTopImageLayout.findViewById(R.id.image);
        LinearLayout indicatorWrapper = (LinearLayout) rlTopImageLayout.findViewById(R.id.indicator_wrapper);

        ViewUtils.displayImage(mImageUrls[position], imageView);

        // Drops any children the layout already declares so the wrapper ends up with exactly one
        // dot per URL.
        indicatorWrapper.removeAllViews();
        // With 3 URLs, page 1 gets dots normal, active, normal; each page builds its own copy of
        // the dots.
        for (int i = 0; i < mImageUrls.length; i++) {
            ImageView ivIndicator = new ImageView(mContext);
            final int indicatorSize = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_size);
            final int indicatorMargin = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_margin);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            lp.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
            ivIndicator.setLayoutParams(lp);
            if (i == position) {
                ivIndicator.setBackgroundResource(R.drawable.circle_indicator_active);
            } else {
                ivIndicator.setBackgroundResource(R.drawable.circle_indicator_normal);
            }
            indicatorWrapper.addView(ivIndicator);
        }

        ((ViewPager) container).addView(rlTopImageLayout, 0);

        return rlTopImageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ViewPager viewPager = (ViewPager) container;
        RelativeLayout rlToDelete = (RelativeLayout) object;
        viewPager.removeView(rlToDelete);
    }

}
