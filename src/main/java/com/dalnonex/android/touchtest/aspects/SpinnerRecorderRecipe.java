/*
 * After a Spinner's setOnItemSelectedListener is called, this aspect builds a
 * TTOnItemSelectedListener for that Spinner. The new object is not kept here, so any effect comes
 * from its constructor.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.Spinner;

import com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemSelectedListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SpinnerRecorderRecipe {

  /**
   * Calls made inside this aspect, TTRecorder, TTOnItemSelectedListener and
   * TTRecorderAttachListener are excluded, so listeners set by these classes do not trigger the
   * advice again.
   */
  @Pointcut(
      "(call(* android.widget.Spinner.setOnItemSelectedListener(..)) "
          + "&& !within((com.dalnonex.android.touchtest.aspects.SpinnerRecorderRecipe"
          + " || (com.dalnonex.android.touchtest.recording.TTRecorder "
          + "|| (com.dalnonex.android.touchtest.recording.listener.widget.AdapterView.TTOnItemSelectedListener "
          + "|| com.dalnonex.android.touchtest.recording.TTRecorderAttachListener)))))")
  void Spinner_setOnItemSelectedListener() {}

  /**
   * The args clause matches only calls whose single argument is an OnItemSelectedListener. As an
   * AspectJ after advice, it runs whether the call returns or throws.
   */
  @After(value = "Spinner_setOnItemSelectedListener() && args(android.widget.AdapterView.OnItemSelectedListener)")
  public void afterSetOnItemSelectedListener(JoinPoint thisJoinPoint) {
    System.out.println("after Spinner_setOnItemSelectedListener");
    Spinner spinner = (Spinner) thisJoinPoint.getTarget();
    new TTOnItemSelectedListener(spinner);
  }
}
