package com.dalnonex.android.utils;

/**
 * Listener registered with TTViewChange, told when the current view hierarchy has changed.
 */
public abstract class TTViewChangeListener {

    /**
     * Implementations are told only that something changed, not what, so they must read the
     * hierarchy again themselves.
     */
    public abstract void onViewChange();
}
