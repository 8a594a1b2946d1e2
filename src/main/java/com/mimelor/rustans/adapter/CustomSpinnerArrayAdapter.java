/*
 * Spinner adapter over strings that restyles both the closed spinner and its drop-down rows, and
 * shows a caller-supplied default text instead of the first item while the spinner is closed. Both
 * constructors load the light app typeface once and share it across every view this adapter
 * styles. The default text can be replaced later through the setter and is read again on each
 * getView call.
 */
package com.mimelor.rustans.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimelor.rustans.R;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;

public class CustomSpinnerArrayAdapter extends ArrayAdapter<String> {

    Context mContext;
    private String defaultText;
    Typeface typeFace;

    public CustomSpinnerArrayAdapter(Context context, int textViewResourceId, String[] objects,String defaultText) {
        super(context, textViewResourceId, objects);
        mContext = context;
        this.setDefaultText(defaultText);

        typeFace =  TypefacePlus.getTypeface(mContext, mContext.getResources().getString(R.string.app_font_light));
    }

    public CustomSpinnerArrayAdapter(Context context, int textViewResourceId, ArrayList<String> objects,String defaultText) {
        super(context, textViewResourceId, objects);
        mContext = context;
        this.setDefaultText(defaultText);

        typeFace =  TypefacePlus.getTypeface(mContext, mContext.getResources().getString(R.string.app_font_light));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base class inflates or recycles the row from textViewResourceId and binds the item
        // string; the casts below need the whole row to be a TextView, or they throw
        // ClassCastException.
        View v = super.getView(position, convertView, parent);

        ((TextView) v).setTextSize(18);
        ((TextView) v).setTextColor(mContext.getResources().getColorStateList(R.color.asia_malls_text_color));
        ((TextView) v).setGravity(Gravity.CENTER);
        ((TextView) v).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((TextView) v).setTypeface(typeFace);
        ((TextView) v).setCompoundDrawablePadding(10);
        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown_icon2, 0);

        // Only the closed spinner swaps in the default text; getDropDownView never does, so the
        // open list still shows the real first item at position 0.
        if (position == 0) {
            ((TextView) v).setText(getDefaultText());
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built with super.getView rather than super.getDropDownView, so drop-down rows use the
        // same resource as the closed view and then get a fixed height of 60dp converted to
        // pixels.
        View view = super.getView(position, convertView, parent);
        AbsListView.LayoutParams params= new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(60,mContext));
        view.setLayoutParams(params);

        TextView text = (TextView) view.findViewById(android.R.id.text1);
        // Styling is skipped when the row has no view with the android.R.id.text1 id.
        if (text!=null){
            text.setTypeface(typeFace);
            text.setTextColor(mContext.getResources().getColor(R.color.asia_malls_text_color));
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            text.setBackgroundResource(R.drawable.filterbar_gradient_bg);
        }
        return view;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

}
