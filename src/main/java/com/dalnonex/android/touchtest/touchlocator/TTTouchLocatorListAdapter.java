/*
 * Feeds a ListView with one single-line TextView per locator string, reusing the rows passed back
 * as convertView.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TTTouchLocatorListAdapter extends BaseAdapter {

    private List<String> locators;
    private int textSize;
    
    public TTTouchLocatorListAdapter(List<String> locators, int textSize) {
        // The list is kept, not copied, and setLocators later changes this same list.
        this.locators = locators;
        this.textSize = textSize;
    }
    
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return locators == null ? 0 : locators.size();
    }

    @Override
    public Object getItem(int position) {
        return locators.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the string's hash, so equal locators share an id.
        return locators.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        
        if(convertView == null || !(convertView instanceof TextView)) {
            textView = new TextView(TTTouchLocator.getTouchLocatorActions().getCurrentActivity().getActivity());
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextSize(textSize);
            // Padding is the full textPadding on the left and bottom and half of it on the top and
            // right.
            textView.setPadding(TTTouchLocatorPopover.textPadding, TTTouchLocatorPopover.textPadding/2, TTTouchLocatorPopover.textPadding/2, TTTouchLocatorPopover.textPadding);
            // Long locators are cut in the middle so both ends stay visible.
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            textView.setSingleLine(true);
            convertView = textView;
        } else {
            textView = (TextView)convertView;
        }
        
        textView.setText(locators.get(position));
        
        return convertView;
    }
    
    public void setLocators(List<String> locators) {
        // Replaces the contents in place. The constructor's list must be non-null, and the
        // argument must be a different list object, since clearing first would empty it.
        this.locators.clear();
        this.locators.addAll(locators);
        super.notifyDataSetInvalidated();
    }

}
