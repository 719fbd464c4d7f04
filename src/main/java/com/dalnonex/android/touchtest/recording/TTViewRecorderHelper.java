package com.dalnonex.android.touchtest.recording;

import android.view.View;

/*
 * This class is called before the onClick() method of a view, which will cause a "Tap" to be recorded.
 */
public final class TTViewRecorderHelper {
	public TTViewRecorderHelper() {}

	/**
	 * Records a tap on view with null options; container is not passed on.
	 */
	public void beforeClick(View view, View container) {
		TTRecorder.recordTapWithOptions(view, null);
	}

}
