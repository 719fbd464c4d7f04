/*
 * Callback interface that hands a listener each new decor view when the current one changes.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.view.View;

public interface DecorViewListener {
	public void decorViewChanged(View newDecorView);
}
