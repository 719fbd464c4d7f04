/*
 * This aspect intercepts every call to TabHost.setOnTabChangedListener made outside itself. It
 * lets the call go ahead with a TTOnTabChangeListener, built from the target TabHost and the
 * caller's listener, in place of the original argument. Any Throwable from the proceeding call
 * reaches the caller unchanged and unwrapped.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.dalnonex.android.touchtest.recording.listener.TTOnTabChangeListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Aspect around {@link TabHost#setOnTabChangedListener(OnTabChangeListener)}
 */
@Aspect
public class TabHostAspect {

  /**
   * Replaces the listener passed to
   * {@link TabHost#setOnTabChangedListener(OnTabChangeListener)} with a
   * {@link TTOnTabChangeListener} wrapping the original one.
   */
  @Around("(call(void android.widget.TabHost.setOnTabChangedListener(android.widget.TabHost.OnTabChangeListener)) "
      + "&& (args(listener) && !within(com.dalnonex.android.touchtest.aspects.TabHostAspect)))")
  public void aroundSetOnTabChangedListener(OnTabChangeListener listener,
      ProceedingJoinPoint thisJoinPoint) {
    try {
      TabHost tabHost = (TabHost) thisJoinPoint.getTarget();
      // Passing a new argument array to proceed replaces the bound listener argument, so the
      // TabHost receives only the wrapper.
      aroundSetOnTabChangedListenerProceed(
          new TTOnTabChangeListener(tabHost, listener), thisJoinPoint);
    } catch (Throwable thrown) {
      // The rethrow call never returns, so the throw keyword is never reached. It is there only so
      // the compiler accepts the checked Throwable.
      throw rethrow(thrown);
    }
  }

  static void aroundSetOnTabChangedListenerProceed(OnTabChangeListener listener,
      ProceedingJoinPoint joinPoint) throws Throwable {
    // The array must match the advice's bound arguments, which here is the single listener.
    joinPoint.proceed(new Object[] { listener });
  }

  /** Rethrows any throwable unchecked. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable propagates as is.
    throw (T) thrown;
  }
}
