/*
 * Intercepts calls to RatingBar.setOnRatingBarChangeListener and lets each call proceed with the
 * app's listener wrapped in a recording TTOnRatingBarChangeListener, so the bar holds the wrapper,
 * which is given the original listener.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnRatingBarChangeListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public class RatingBarAspect {
    @Around(value = "(call(void android.widget.RatingBar.setOnRatingBarChangeListener(android.widget.RatingBar.OnRatingBarChangeListener)) && " +
            "(args(listener) && !within(com.dalnonex.android.touchtest.aspects.RatingBarAspect)))", argNames = "listener")
    public void aroundSetOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener,
                                                   ProceedingJoinPoint joinPoint) {
        // Proceed with a recording wrapper in place of the app's listener
        try {
            // A null listener is wrapped too, so the bar receives the wrapper rather than null.
            joinPoint.proceed(new Object[] {new TTOnRatingBarChangeListener(listener)});
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable unchanged: T is inferred as RuntimeException at the call site and the
     * cast is erased, so checked exceptions need no throws clause. The return type only lets
     * callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
