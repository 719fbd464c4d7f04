/*
 * Stand-in for the device's input dispatch, which Robolectric does not have: its InputManager drops
 * injected events. These shadows deliver an injected MotionEvent or KeyEvent to the top window, as a
 * device's input dispatcher would, through Robolectric's own UiAutomation dispatch.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package standin;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.FutureTask;

public class ShadowInputDispatch {

    /** Dispatches on the main thread, as the device's input dispatcher does, and waits for it. */
    static boolean dispatch(final InputEvent event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return ShadowUiAutomation.injectInputEvent(event);
        }
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> ShadowUiAutomation.injectInputEvent(event));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(value = InputManager.class, isInAndroidSdk = false)
    public static class ShadowInputManagerDispatch extends ShadowInputManager {
        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Mode is ignored and this always waits for dispatch, unlike Android, where the async
            // mode returns without waiting.
            return dispatch(event);
        }
    }

    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class ShadowInputManagerGlobalDispatch extends ShadowInputManagerGlobal {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            return dispatch(event);
        }
    }
}
