/*
 * Intercepts item selections on a Spinner: the constructor takes over the listener already set on
 * that Spinner and installs this object in its place, then each selection is recorded as a tap and
 * forwarded to the listener it took over.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AdapterView;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnItemSelectedListener extends TTAbstractListener implements
		AdapterView.OnItemSelectedListener {

	private AdapterView.OnItemSelectedListener originalListener = null;
	
	public TTOnItemSelectedListener(AdapterView<?> view) {
		super(view);
		// Nothing is installed when the view is not a Spinner or has no listener yet, so this
		// object then receives no selection events.
		if(view instanceof Spinner) {
    		if(((Spinner)view).getOnItemSelectedListener() != null) {
    			originalListener = ((Spinner)view).getOnItemSelectedListener();
    			// The check stops a second wrapper from replacing the first, but the existing
    			// wrapper is still kept as originalListener.
    			if(!(originalListener instanceof TTOnItemSelectedListener)) {
    				((Spinner)view).setOnItemSelectedListener(this);
    			}
    		}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A selection at position 0 is not recorded, though it is still forwarded below.
		if(position > 0)
			TTRecorder.recordTapWithOptions(view, null);
		
	    if (originalListener != null) {
			originalListener.onItemSelected(parent, view, position, id);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (originalListener != null) {
			originalListener.onNothingSelected(parent);
		}
	}
}
