package com.dalnonex.android.touchtest.aspects;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogRecorderRecipeTest {

    @Test
    public void builderKeyListenerStillGetsTheDialogsKeys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicBoolean appGotKey = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Sure?")
                .setOnKeyListener((d, keyCode, event) -> appGotKey.getAndSet(true)).create();
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(appGotKey.get());
    }
}
