/*
 * Draws the 27 symbols of LETTERS evenly down its height. On touch it maps the vertical position
 * to one symbol, finds the adapter section whose text equals it, and scrolls the attached list to
 * that section's first row. setListView must be called first; with no list, or an adapter that
 * isn't a SectionIndexer, touches do nothing.
 */
package com.mimelor.rustans.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter bar beside the store directory: touching a letter jumps the list to its section.
 */
public class SideBarView extends View
{
	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public SideBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView)
	{
		this.listView = listView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The slot is y times 27 over the height, clamped to 0..26: on a 540-pixel bar a touch at
		// y 100 gives 100*27/540 = 5, the letter F. max(height, 1) avoids a division by zero
		// before layout.
		int index = (int) (event.getY() * LETTERS.length / Math.max(getHeight(), 1));
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		// The adapter is read now, since the list gets it after this bar, wrapped with its header.
		ListAdapter adapter = listView == null ? null : listView.getAdapter();
		int headers = 0;
		if (adapter instanceof HeaderViewListAdapter)
		{
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer)
		{
			SectionIndexer indexer = (SectionIndexer) adapter;
			Object[] sections = indexer.getSections();
			for (int i = 0; i < sections.length; i++)
			{
				// Sections match only when their text is exactly this one letter; a letter with no
				// section leaves the list where it is.
				if (String.valueOf(LETTERS[index]).equals(String.valueOf(sections[i])))
				{
					// Section positions count rows of the wrapped adapter, so the header count is
					// added to reach the list's real row.
					listView.setSelection(indexer.getPositionForSection(i) + headers);
					break;
				}
			}
		}
		// Consuming every event keeps a drag's move events coming here, so sliding along the bar
		// keeps jumping.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float step = getHeight() / (float) LETTERS.length;
		// Text is 80% of a slot, on a baseline 20% above its bottom: at 540 pixels, step 20, size
		// 16.
		paint.setTextSize(step * 0.8f);
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, step * (i + 1) - step * 0.2f, paint);
	}
}
