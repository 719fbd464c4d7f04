/*
 * Produces screenshots as Base64 text of JPEG data at quality 60. It can capture a single view, a
 * rectangle of a WebView, an element found by a WebView locator script, or the whole current
 * screen with open dialogs drawn over the activity. Drawing must happen on the UI thread, so each
 * entry point either runs its work directly when already on the main looper, or passes a Runnable
 * to TouchTestHelper.runOnUiThread and then reads the outcome from a TTResultHolder. The root view
 * and the dialog bitmaps come from static methods of TTScreenShot, found by reflection.
 * captureView stores the status bar height in a static field, which screenshot(left, top, width,
 * height) then subtracts to map screen coordinates onto the cropped image.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class provides utility methods for TTScreenShot class to use.
 */
public abstract class TTAbstractScreenShot {

    /**
     * Carries a result or an exception out of a Runnable that runs on another thread; the fields
     * are volatile, so values written there are visible to the thread that reads them afterwards.
     */
    public static class TTResultHolder {
        public volatile String string;
        public volatile Bitmap image;
        public volatile PointF point;
        public volatile Exception exception;
        public volatile float floatValue;
    }

    /**
     * Together with RETRY_DELAY_MS this bounds waits to about 20 × 100 ms = 2 s, both in the
     * root-view retry loop and in the GL read-back wait.
     */
    private static final int MAX_RETRIES = 20;
    private static final int RETRY_DELAY_MS = 100;

    /**
     * Looks up the current activity root view through TTScreenShot.getCurrentActivityRootView(),
     * which must be implemented.
     */
    static View findCurrentRootView(){
        // A missing method is a setup error and is rethrown as a RuntimeException. Any other
        // reflection failure, including an exception thrown inside the method, is only printed and
        // gives null, which internalScreenshot treats as not ready and retries.
        try {
            Class<?> ttScreenshot = Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
            Method rootViewMethod = ttScreenshot.getDeclaredMethod("getCurrentActivityRootView");
            return (View) rootViewMethod.invoke(null);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException("getCurrentActivityRootView() method must be implemented!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Capture screenshot of the WebView element specified by 'locator'
     *
     * @param view
     * @param locator
     */
    public static String screenshotWebView(final WebView view, final String locator) {
        final TTResultHolder holder = new TTResultHolder();
        Runnable runnable = new Runnable() {
            public void run() {
                // The locator is quoted as a JSON string, so it forms one valid JavaScript string
                // argument whatever characters it holds; the reply is parsed as JSON with x, y, w
                // and h.
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(view, "javascript:window.TouchTestLocator.inspectWithLocator(" + JSONObject.quote(locator) + ");");
                TTLog.log("holder.string=" + holder.string);
                if (holder.string != null) {
                    // Page coordinates are scaled to view pixels and shifted by the scroll offset:
                    // x 100, scale 2 and scrollX 50 give 100 × 2 − 50 = 150. The casts to int then
                    // truncate any fractions.
                    float scale = view.getScale();
                    try {
                        JSONTokener tokener = new JSONTokener(holder.string);
                        JSONObject jsonObject = new JSONObject(tokener);
                        float x = (float) (jsonObject.getDouble("x") * scale) - view.getScrollX();
                        float y = (float) (jsonObject.getDouble("y") * scale) - view.getScrollY();
                        float height = (float) (jsonObject.getDouble("h") * scale);
                        float width = (float) (jsonObject.getDouble("w") * scale);
                        holder.string = screenshotWebView(view, (int) x, (int) y, (int) width, (int) height);
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                        holder.string = null; // the reply is no screenshot
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };
        // Runs inline on the main thread; otherwise a failure of runOnUiThread is logged and not
        // thrown, so callers see only a null result.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            try {
                TouchTestHelper.runOnUiThread(runnable);
            } catch (Exception e) {
                holder.exception = e;
            }
        }
        if (holder.exception != null) {
            TTLog.log("Caught Exception: ", holder.exception);
        }
        return holder.string;
    }

    /**
     * Capture screenshot of rect in the View
     *
     * @param left
     * @param top
     * @param width
     * @param height
     */
    public static String screenshotWebView(final WebView activeWebView, int left, int top, int width, int height) {
        // The rectangle is in the view's own pixels, because the full view bitmap is cropped
        // directly; both bitmaps are recycled once the JPEG bytes are written.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap fullBitmap = captureViewBitmap(activeWebView);
        Bitmap bitmap = cropBitmap(fullBitmap, left, top, width, height);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        bitmap.recycle();
        fullBitmap.recycle();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Top of the visible display frame. It is written by captureView(view, true) during
     * internalScreenshot, is 0 until then, and is shared by all callers.
     */
    private static int statusBarHeight = 0;

    public static String screenshot(int left, int top, int width, int height) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap fullBitmap = internalScreenshot();
        // internalScreenshot drops the rows above statusBarHeight, so the screen y is shifted to
        // image rows: top 300 with a 75-pixel bar crops from row 225. The field is read only after
        // internalScreenshot has refreshed it.
        Bitmap bitmap = cropBitmap(fullBitmap, left, top - statusBarHeight, width, height);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        fullBitmap.recycle();
        bitmap.recycle();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    public static String screenshot(final View view) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final TTResultHolder holder = new TTResultHolder();
        Runnable runnable = new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    // TextureView and GLSurfaceView content is not captured by drawing the view
                    // onto a bitmap canvas, so each is read back its own way; if that yields null,
                    // the view is drawn normally.
                    if (TTClassHelper.isInstance(view, "android.view.TextureView")) {
                        bitmap = captureTextureView(view);
                    }
                    if (view instanceof GLSurfaceView) {
                        bitmap = captureGLSurfaceView((GLSurfaceView)view);
                    }
                    if (bitmap == null) {
                        bitmap = captureViewBitmap(view);
                    }
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                    }
                } catch (Exception e) {
                    holder.exception = e;
                } finally {
                    // Runs only when a bitmap was made; the JPEG bytes are already in the stream,
                    // so recycling here loses nothing.
                    if (bitmap != null) {
                        view.destroyDrawingCache();
                        bitmap.recycle();
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            TouchTestHelper.runOnUiThread(runnable);
        }
        // An exception caught on the UI thread is rethrown on the calling thread.
        if (holder.exception != null) {
            throw holder.exception;
        }
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    private static Bitmap captureTextureView(View view) throws IllegalAccessException, InvocationTargetException {
        // Looked up by reflection; when the method can't be found, this returns null and the
        // caller falls back to drawing the view.
        Method m = TTClassHelper.getDeclaredMethodOrNull("android.view.TextureView", "getBitmap", new Class[0]);
        if (m != null) {
            TTLog.debug("Capturing TextureView content");
            return (Bitmap)m.invoke(view);
        }
        return null;
    }

    private static Bitmap captureGLSurfaceView(final GLSurfaceView view) throws InterruptedException {
        final TTResultHolder holder = new TTResultHolder();

        TTLog.debug("Capturing GLSurfaceView content");
        final CountDownLatch latch = new CountDownLatch(1);

        // Pixels must be read on the GL thread, where the view's context is current, so the work
        // is queued there while the caller waits on the latch.
        view.queueEvent(new Runnable() {
            public void run() {
                TTLog.debug("Rasterize...");

                int w = view.getWidth();
                int h = view.getHeight();

                IntBuffer ib = IntBuffer.allocate(w * h * 4);
                IntBuffer ibt = IntBuffer.allocate(w * h * 4);

                int[] source = ib.array();
                int[] target = ibt.array();

                // GL returns rows starting from the bottom of the surface, hence the vertical flip
                // below.
                GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
                // flip vertically and swap the red and blue channels
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        int pix = source[((h - i - 1) * w + j)];

                        // Shifts bind tighter than &, and & tighter than |, so this swaps the low
                        // byte with bits 16–23 and keeps green and alpha: 0xFF0000FF becomes
                        // 0xFFFF0000. The masks make the sign-extending >> harmless.
                        pix = pix >> 16 & 0xFF | pix << 16 & 0xFF0000 | pix & 0xFF00 | pix & 0xFF000000;
                        target[(i * w + j)] = pix;
                    }
                }

                holder.image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                holder.image.setPixels(target, 0, w, 0, 0, w, h);

                latch.countDown();
                TTLog.debug("Rasterize done");
            }
        });
        // Waits at most 2000 ms; on a timeout holder.image is still null, and screenshot(View)
        // falls back to drawing the view.
        latch.await(MAX_RETRIES * RETRY_DELAY_MS, TimeUnit.MILLISECONDS);

        return holder.image;
    }

    public static String screenshot() throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap = internalScreenshot();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        bitmap.recycle();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Takes a screen shot.  If a dialog is displayed it takes a screen snapshot of the dialog and the activity
     * @return  The Screenshot Bitmap Image
     * @throws Exception
     */
    public static Bitmap internalScreenshot() throws Exception {
        final TTResultHolder holder = new TTResultHolder();
        int retryCount = 0;
        findCurrentRootView();
        View currentView;
        // Retries up to MAX_RETRIES times, 100 ms apart, while there is no root view or it can't
        // be drawn yet, for example while its size is still zero. An interrupt only cuts one sleep
        // short. After the last try, it goes on with whatever view it has.
        while (((currentView = findCurrentRootView()) == null
                || captureViewBitmap(currentView) == null)
                && retryCount < MAX_RETRIES) {
            ++retryCount;
            try {
                TTLog.log("Retry (#" + retryCount + ") taking screenshot, root view is " + ((currentView == null) ? "null" : "not ready") + "...");
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {}
        }
        final View view = currentView;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                ArrayList<View> list = new ArrayList<View>();
                Stack<TTBitmapDataHolder> dialogHolder = new Stack<TTBitmapDataHolder>();
                try{
                    // The activity image comes without the rows above the visible display frame,
                    // and it is the canvas that dialogs are drawn onto.
                    holder.image = captureView(view, true);

                    list.add(view);
                    Class<?> ttScreenshot = Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
                    try{
                        // getDeclaredMethod matches exact parameter types, so
                        // TTScreenShot.getTopDialog must declare ArrayList and Stack parameters;
                        // when it is absent, no dialogs are added and the plain activity image is
                        // returned.
                        Method topDialogMethod = ttScreenshot.getDeclaredMethod("getTopDialog", list.getClass(), dialogHolder.getClass());
                        topDialogMethod.invoke(null, list, dialogHolder);
                    }catch(NoSuchMethodException e){
                        //proceed if the artifact method "TTScreenShot.getTopDialog(List<View> activityViews, Stack<TTBitmapDataHolder> dialogStack)" is not found
                    }
                    if(dialogHolder.size() > 0) {
                        Canvas canvas = new Canvas(holder.image);
                        // A Stack iterates from its bottom, so dialogs pushed later are drawn
                        // later and end up on top.
                        for(TTBitmapDataHolder viewHolder : dialogHolder)
                            if(viewHolder.bitmap != null)
                                drawWithLayer(canvas, viewHolder);
                        canvas.save();
                    }
                }catch(Exception e){
                    holder.exception = e;
                } finally {
                    // Releases the drawing caches of any views the dialog lookup added to the
                    // list, and recycles the dialog bitmaps once they are composited or after a
                    // failure.
                    for(View v: list) {
                        v.destroyDrawingCache();
                    }
                    for(TTBitmapDataHolder viewHolder : dialogHolder) {
                        if(viewHolder.bitmap != null)
                            viewHolder.bitmap.recycle();
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            TouchTestHelper.runOnUiThread(runnable);
        }

        if (holder.exception!= null)
            throw holder.exception;

        return holder.image;
    }

    /**
     * Captures the given view. When includeStatusBar is set, the result is cropped to start
     * at the top of the window's visible display frame and the full capture is recycled.
     * @param customRootView  The view to capture the screenshot of.
     */
    static Bitmap captureView(View customRootView, boolean includeStatusBar) {
        Bitmap bitmap = null;
        try {
            bitmap = captureViewBitmap(customRootView);
            if (includeStatusBar) {
                // Climbs to the outermost parent activity, so the display size comes from the
                // top-level window manager.
                Activity activity = TouchTestCache.getInstance().getActivity();
                while (activity.getParent() != null) activity = activity.getParent();
                Rect rect = new Rect();
                // The frame's top is taken as the status bar height and stored in the shared
                // field. The crop keeps the rows below it, with its height clamped to the bitmap:
                // a 1920-row display and bitmap with top 75 yields rows 75 to 1919, height 1845.
                customRootView.getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;
                int width = activity.getWindowManager().getDefaultDisplay().getWidth();
                int height = activity.getWindowManager().getDefaultDisplay().getHeight();
                if (height > bitmap.getHeight()) height = bitmap.getHeight();
                return cropBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);
            }
            return bitmap;
        } finally {
            // The cropped copy has already been made when this runs, so only the full capture is
            // recycled; without includeStatusBar, the caller owns the returned bitmap.
            if (includeStatusBar && bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    protected static Bitmap captureViewBitmap(final View view) {
        // On the main thread the view is drawn into a new ARGB_8888 bitmap of its current size; an
        // IllegalArgumentException, which Bitmap.createBitmap throws for a zero width or height,
        // gives null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Bitmap bitmap = createBitmapChecked(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                return bitmap;
            } catch (IllegalArgumentException e) {
                TTLog.log("Cannot get view's bitmap", e);
                return null;
            }
        } else {
            // Off the main thread, the method calls itself on the UI thread; the set carries the
            // bitmap out of the Runnable, and anything but exactly one entry gives null.
            final Set<Bitmap> set = new HashSet<Bitmap>();
            try {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    public void run() {
                        Bitmap bitmap = captureViewBitmap(view);
                        if (bitmap != null) {
                            set.add(bitmap);
                        }
                    }
                });
            } catch(TouchTestDriverCommonException e) {
                throw e;
            } catch (Exception e) {
                TTLog.log("Cannot get view's bitmap", e);
                throw new TouchTestDriverCommonException("TouchTestDriverException.CannotCaptureScreenshot",e.toString());
            }
            int count = set.size();
            if (count != 1) {
                return null;
            }
            return set.iterator().next();
        }
    }

    private static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        logMemoryUsage("before");
        try {
            // Requests a collection before allocating, to make room for a large bitmap. An
            // OutOfMemoryError becomes a TouchTestDriverCommonException, while a rectangle outside
            // the source still throws IllegalArgumentException.
            System.gc();
            try {
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                if (croppedBitmap == null) {
                    String message = "Unable to take screenshot, cannot create a bitmap";
                    TTLog.log(message);
                }
                return croppedBitmap;
            } catch (OutOfMemoryError e) {
                String message = "Unable to take screenshot, lacking of memory";
                TTLog.log(message);
                throw new TouchTestDriverCommonException("TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
            }
        } finally {
            logMemoryUsage("after");
        }
    }

    private static void logMemoryUsage(String message) {

        // Used memory is total minus free: a 65536 KB heap with 16384 KB free logs 49152 KB used.
        long freeKb = Runtime.getRuntime().freeMemory() / 1024;
        long totalKb = Runtime.getRuntime().totalMemory() / 1024;
        long maxKb = Runtime.getRuntime().maxMemory() / 1024;

        TTLog.log(message + " used: " + (totalKb - freeKb) + "KB free: " + freeKb + "KB, total: " + totalKb + "KB, max: " + maxKb + "KB");
    }

    private static Bitmap createBitmapChecked(int width, int height, Bitmap.Config config) {
        logMemoryUsage("before");
        try {
            // The same allocation guard as in cropBitmap, used here for a new blank bitmap.
            System.gc();
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, config);
                if (bitmap == null) {
                    String message = "Unable to take screenshot, cannot create a bitmap";
                    TTLog.log(message);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                String message = "Unable to take screenshot, lacking of memory";
                TTLog.log(message);
                throw new TouchTestDriverCommonException("TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot");
            }
        } finally {
            logMemoryUsage("after");
        }
    }

    static void drawWithLayer(Canvas canvas, TTBitmapDataHolder viewDataHolder) {
        if(viewDataHolder.layoutParams != null){
            // Only a gravity of exactly CENTER is handled; the dialog's stored location is
            // overwritten with the centred position, for example (1080 − 800) / 2 = 140 across.
            if (viewDataHolder.layoutParams.gravity == Gravity.CENTER) {
                viewDataHolder.location[0] = (canvas.getWidth() - viewDataHolder.bitmap.getWidth()) / 2;
                viewDataHolder.location[1] = (canvas.getHeight() - viewDataHolder.bitmap.getHeight()) / 2;
            }
            // A dim-behind window is imitated by filling the whole canvas with black at alpha
            // dimAmount × 255, so 0.6 gives 153. This happens before the dialog is drawn, so the
            // dialog itself stays undimmed.
            if ((viewDataHolder.layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                float dimAmount = viewDataHolder.layoutParams.dimAmount * 255;
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB((int) dimAmount, 0, 0, 0);
                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);
                path.moveTo(0, 0);
                path.lineTo(0, canvas.getHeight());
                path.lineTo(canvas.getWidth(), canvas.getHeight());
                path.lineTo(canvas.getWidth(), 0);
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        // Without layout params, the bitmap is drawn at its stored location with no centring or
        // dimming.
        canvas.drawBitmap(viewDataHolder.bitmap, viewDataHolder.location[0], viewDataHolder.location[1], null);
    }

    /**
     * One dialog to composite: its bitmap, its top-left position on the canvas as location[0] and
     * location[1], and its window layout parameters, which may be null.
     */
    static class TTBitmapDataHolder{
        Bitmap bitmap;
        int[] location;
        WindowManager.LayoutParams layoutParams;

        public TTBitmapDataHolder(Bitmap bitmap, int[] location, WindowManager.LayoutParams layoutParams) {
            super();
            this.bitmap = bitmap;
            this.location = location;
            this.layoutParams = layoutParams;
        }
    }
}
