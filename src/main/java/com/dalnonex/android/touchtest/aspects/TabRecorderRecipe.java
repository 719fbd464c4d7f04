/*
 * This aspect brackets every addTab, setCurrentTab and setCurrentTabByTag call on a TabHost made
 * outside itself. Before each call, it passes the target TabHost to TTRecorder.addTabHostElement.
 * After the call, it passes the same TabHost to TTRecorder.removeTabHostElement. The same pair of
 * steps applies to all three methods.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.TabHost;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TabRecorderRecipe {

  /**
   * The * and (..) patterns match every addTab overload and any return type. The within exclusion
   * keeps this aspect's own calls unmatched.
   */
  @Pointcut(
      "(call(* android.widget.TabHost.addTab(..)) && !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
  void TabHost_addTab() {}

  /**
   * After advice runs on a normal return and on an exception alike, so each add is matched by a
   * removal. Placing this method above the before advice in the source does not change the order
   * in which they run.
   */
  @After(value = "TabHost_addTab()")
  public void afterAddTab(JoinPoint thisJoinPoint) {
    TTRecorder.removeTabHostElement((TabHost) thisJoinPoint.getTarget());
  }

  @Before(value = "TabHost_addTab()")
  public void beforeAddTab(JoinPoint thisJoinPoint) {
    TTRecorder.addTabHostElement((TabHost) thisJoinPoint.getTarget());
  }

  /**
   * This pointcut and its advice pair work the same way as the addTab ones.
   */
  @Pointcut(
      "(call(* android.widget.TabHost.setCurrentTab(..)) && !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
  void TabHost_setCurrentTab() {}

  @After(value = "TabHost_setCurrentTab()")
  public void afterSetCurrentTab(JoinPoint thisJoinPoint) {
    TTRecorder.removeTabHostElement((TabHost) thisJoinPoint.getTarget());
  }

  @Before(value = "TabHost_setCurrentTab()")
  public void beforeSetCurrentTab(JoinPoint thisJoinPoint) {
    TTRecorder.addTabHostElement((TabHost) thisJoinPoint.getTarget());
  }

  /**
   * Tab switches by tag are bracketed in the same way as switches by index.
   */
  @Pointcut(
      "(call(* android.widget.TabHost.setCurrentTabByTag(..)) && !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
  void TabHost_setCurrentTabByTag() {}

  @After(value = "TabHost_setCurrentTabByTag()")
  public void afterSetCurrentTabByTag(JoinPoint thisJoinPoint) {
    TTRecorder.removeTabHostElement((TabHost) thisJoinPoint.getTarget());
  }

  @Before(value = "TabHost_setCurrentTabByTag()")
  public void beforeSetCurrentTabByTag(JoinPoint thisJoinPoint) {
    TTRecorder.addTabHostElement((TabHost) thisJoinPoint.getTarget());
  }
}
