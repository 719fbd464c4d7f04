/*
 * Intercepts calls to SeekBar.setOnSeekBarChangeListener and proceeds with a
 * TTOnSeekBarChangeListener built around the app's listener in its place, so the seek bar keeps
 * the recording wrapper.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnSeekBarChangeListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public class SeekBarAspect {

    @Around(value = "(call(void android.widget.SeekBar.setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)) && " +
            "(args(listener) && !within(com.dalnonex.android.touchtest.aspects.SeekBarAspect)))", argNames = "listener")
    public void aroundSetOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener,
                                                 ProceedingJoinPoint joinPoint) {
        // Proceed with a recording wrapper in place of the app's listener
        try {
            // proceed swaps the listener argument for this array's single element, so
            // setOnSeekBarChangeListener runs with the wrapper.
            joinPoint.proceed(new Object[] {new TTOnSeekBarChangeListener(listener)});
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }    

    /**
     * Rethrows the original throwable as it is, checked or not; generic inference and the erased
     * cast keep the compiler from requiring a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
