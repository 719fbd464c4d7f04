/*
 * Contract for attaching recording listeners to a view using an ID-to-name map, with a get/set
 * flag for over-traversing views.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;

import java.util.Map;

public interface TTAttachListener {
	public void attachAppropriateListener(View view, Map<Integer, String> xmlNamesByIDs);

	public void setOverTraversingView(boolean flag);
	
	public boolean isOverTraversingView();
}
