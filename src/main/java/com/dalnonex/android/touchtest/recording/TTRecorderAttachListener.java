/*
 * Chooses a recording listener by view type. Buttons get a click wrapper, edit texts get a text
 * watcher, spinners get an item-selected listener, and web views have their existing client
 * wrapped. For a button whose ID is in the name map, the click handler is a named method invoked
 * by reflection. Otherwise the button's current click listener is read from private View fields
 * and wrapped. The over-traversing flag is stored only on API level 11 and above.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTOnClickListener;
import com.dalnonex.android.touchtest.recording.listener.text.TTTextWatcher;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;
import com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemSelectedListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class TTRecorderAttachListener implements TTAttachListener {

	private boolean overTraversingView = false;
	
	@Override
	public void attachAppropriateListener(final View view, Map<Integer, String> xmlNamesByIDs) {
		// Button is tested before TextView because Button is a TextView subclass and would
		// otherwise take only the text-watcher path.
		if (view instanceof Button) {
			// Use the android:onClick="getStarted" in layout xmls to know the
			// handler to call by reflection
			Integer viewId = view.getId();
			boolean handlerCannotBeDetected = !xmlNamesByIDs.containsKey(viewId);
			if (handlerCannotBeDetected) {
				View.OnClickListener originalOnClickListener = null;
				// The listener is first read from the ListenerInfo holder; if that field path
				// fails, a direct mOnClickListener field on View is tried.
				try {
					Field listenerInfo = View.class.getDeclaredField("mListenerInfo");
					listenerInfo.setAccessible(true);
					Object listenerInfoObj = listenerInfo.get(view);

					Field onClickListener = listenerInfoObj.getClass().getDeclaredField("mOnClickListener");
					onClickListener.setAccessible(true);
					originalOnClickListener = (View.OnClickListener) onClickListener.get(listenerInfoObj);
				} catch (Exception e) {
					TTLog.log("TTOnClickListener unable to detect installed listener : " + e + ", will retry");

					// try with old way
					try {
						Field onClickListener = View.class.getDeclaredField("mOnClickListener");
						onClickListener.setAccessible(true);
						originalOnClickListener = (View.OnClickListener) onClickListener.get(view);
					} catch (Exception e1) {
						TTLog.log("TTOnClickListener unable to detect installed listener : " + e1);
					}
				}

				// If both reads fail, the original stays null and TTOnClickListener receives null.
				TTLog.log("TTOnClickListener methodsByXML on " + view + " to " + null);
				((Button) view).setOnClickListener(new TTOnClickListener(originalOnClickListener));
			} else {
				String handlerName = xmlNamesByIDs.get(viewId);
				TTLog.log("TTOnClickListener handlerName on " + view + " to " + null);
				((Button) view).setOnClickListener(new TTOnClickListener(new TTReflectOnClickListener((Button) view, handlerName)));
			}

		} else if (view instanceof TextView) {
			// Only EditText instances get a watcher; other text views are left as they are.
			injectTextWatcher((TextView) view);
		} else if (view instanceof Spinner) {
			((Spinner) view).setOnItemSelectedListener(new TTOnItemSelectedListener((Spinner) view));
		} else if (view instanceof WebView) {
			// Wrap the installed client with TTWebViewClient
			System.out.println("attachAppropriateListener - WebView");
			// The installed client is looked up through TTRecorder. A null result, or a client
			// that is already a TTWebViewClient, leaves the web view unchanged, so no client is
			// wrapped twice.
			WebViewClient originalClient = (WebViewClient) TTRecorder.getInstance().getInstalledListenerOfType(view, WebViewClient.class);
			System.out.println("attachAppropriateListener - OriginalClient: " + originalClient);
			// Skip clients that are already wrapped
			if (originalClient != null && !(originalClient instanceof TTWebViewClient)) {
				System.out.println("attachAppropriateListener - setting OriginalClient wrapped w/ TTWebViewClient : " + originalClient);
				((WebView) view).setWebViewClient(new TTWebViewClient((WebView) view, originalClient));
			}
		}
	}

    public void injectTextWatcher(TextView view) {

        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            TTTextWatcher textWatcher = new TTTextWatcher(editText);
            // The watcher is added only when TTRecorder's setInstalledListener returns true for
            // it.
            if (TTRecorder.getInstance().setInstalledListener(editText, textWatcher)) {
                TTLog.log("Attaching TTTextWatcher on " + editText);
                editText.addTextChangedListener(textWatcher);
            }
        }
    }

	/**
	 * Invokes the named public method that takes a View on the button's context; the method is
	 * looked up on the first click and then reused.
	 */
	private class TTReflectOnClickListener implements View.OnClickListener {

		private Button view;
		private String methodName;
		private Method method;

		private TTReflectOnClickListener(Button view, String methodName) {
			this.view = view;
			this.methodName = methodName;
		}

		@Override
		public void onClick(View v) {
			if (method == null) {
				try {
					// getMethod finds only public methods, so a handler that is not public shows
					// up as a missing method.
					method = view.getContext().getClass().getMethod(methodName, View.class);
				} catch (NoSuchMethodException e) {
					int id = view.getId();
					// The error message names the resource entry of the button's ID.
					String idText = " with id '"
							+ view.getContext().getResources().getResourceEntryName(id) + "'";

					throw new IllegalStateException("Could not find a method " + methodName + "(View) in the activity "
							+ view.getContext().getClass() + " for onClick handler" + " on view " + view.getClass() + idText, e);
				}
			}

			try {
				// Failures inside the handler are rethrown as an IllegalStateException wrapping
				// the InvocationTargetException.
				method.invoke(view.getContext(), view);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Could not execute non "
						+ "public method of the activity", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Could not execute "
						+ "method of the activity", e);
			}
		}
	}

    @Override
    public void setOverTraversingView(boolean value) {
        // Below API level 11 the call is ignored and the flag stays false.
        if (TTDevice.getAPILevel() >= 11) {
            this.overTraversingView = value;
        }
    }

    @Override
    public boolean isOverTraversingView() {
        return overTraversingView;
    }
	
}
