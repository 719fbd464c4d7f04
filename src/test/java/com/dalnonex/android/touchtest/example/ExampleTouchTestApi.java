package com.dalnonex.android.touchtest.example;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TouchTestApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The example app's TouchTestApi: answers appInternalValue with the text of the view whose id is
 * named, and notes its screenshot hooks ("before:ID" / "after:ID", "screen" for no view).
 */
public class ExampleTouchTestApi implements TouchTestApi {

    public static final List<String> hooks = new ArrayList<String>();
    private final Activity activity;

    public ExampleTouchTestApi(Activity activity) {
        this.activity = activity;
    }

    private String name(View view) {
        return view == null ? "screen" : activity.getResources().getResourceEntryName(view.getId());
    }

    @Override
    public void beforeCaptureScreenshot(View view) {
        hooks.add("before:" + name(view));
    }

    @Override
    public void afterCaptureScreenshot(View view) {
        hooks.add("after:" + name(view));
    }

    @Override
    public String getAppInternalValue(String internalValueName, Map<String, String> params) {
        int id = activity.getResources().getIdentifier(internalValueName, "id", activity.getPackageName());
        return id == 0 ? null : ((TextView) activity.findViewById(id)).getText().toString();
    }
}
