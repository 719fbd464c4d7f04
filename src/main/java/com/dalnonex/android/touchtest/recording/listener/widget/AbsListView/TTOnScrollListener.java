package com.dalnonex.android.touchtest.recording.listener.widget.AbsListView;

import android.widget.AbsListView;

import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

/**
 * The callbacks are left empty because the ViewRecorderRecipe aspect records each call after it
 * runs. The listener only has to be attached to the list.
 */
public class TTOnScrollListener extends TTAbstractListener implements AbsListView.OnScrollListener {

    public TTOnScrollListener(AbsListView source) {
        super(source);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // recorded by the ViewRecorderRecipe aspect after execution
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // recorded by the ViewRecorderRecipe aspect after execution
    }

}
