/*
 * Injects TouchTest recording listeners into list and grid views and into views added to a view
 * group, and reports list scroll activity. Adapter changes on GridView and ListView trigger
 * listener injection on that view. Scroll-state changes and scroll positions from any
 * OnScrollListener are forwarded to TTAbsListViewRecorderHelper. Views added through
 * ViewGroup.addView get listeners only while TTRecorder reports that recording is on.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.recording.TTAbsListViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ViewRecorderRecipe {

	/**
	 * call() matches the app's call sites; the target at such a join point is the GridView whose
	 * adapter was set.
	 */
	@Pointcut("call(* android.widget.GridView.setAdapter(..)) &&" +
			"!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)")
	void GridView_setAdapter() {}
	
	/**
	 * Runs after setAdapter finishes, so listeners are injected with the new adapter in place,
	 * including each time setAdapter is called again with another adapter.
	 */
	@After("GridView_setAdapter()")
	public void afterGridViewSetAdapter(JoinPoint joinPoint) {
		System.out.println("after GridView_setAdapter");
		GridView gridView = (GridView) joinPoint.getTarget();	
		TTRecorder.getInstance().injectListeners(gridView);
	}
	
	@Pointcut("call(* android.widget.ListView.setAdapter(..)) &&" +
			"!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)")
	void ListView_setAdapter() {}
	
	@After("ListView_setAdapter()")
	public void afterListViewSetAdapter(JoinPoint joinPoint) {
		System.out.println("after ListView_setAdapter");
		ListView listView = (ListView) joinPoint.getTarget();	
		TTRecorder.getInstance().injectListeners(listView);
	}
	
	/**
	 * Pointcut on the execution of OnScrollListener.onScrollStateChanged(),
	 * used to report the beginning and end of list scrolls.
	 */
	@Pointcut("execution(* android.widget.AbsListView$OnScrollListener.onScrollStateChanged(..)) && "
			+ "(args(android.widget.AbsListView, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void OnScrollListener_onScrollStateChanged() {
	}

	/**
	 * Runs after the app's own onScrollStateChanged has completed.
	 */
	@After("OnScrollListener_onScrollStateChanged() && args(android.widget.AbsListView, int)")
	public void afterOnScrollStateChanged(JoinPoint joinPoint) {
		
		Object[] params = joinPoint.getArgs();
		AbsListView absListView = (AbsListView) params[0];
		int scrollState = (Integer) params[1];
		
			// SCROLL_STATE_FLING matches neither branch, so a drag that turns into a fling reports
			// one begin on TOUCH_SCROLL and one end on the final IDLE.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				TTAbsListViewRecorderHelper.scrollEnded(absListView);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				// Precision recording is invalidated before the scroll is marked as begun.
				TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
				TTAbsListViewRecorderHelper.scrollBegan(absListView);
			}
			
	}
	
	/**
	 * Pointcut on the execution of OnScrollListener.onScroll(),
	 * used to build the row heights of the scrolled list.
	 */
	@Pointcut("execution(* android.widget.AbsListView$OnScrollListener.onScroll(..)) && "
			+ "(args(android.widget.AbsListView, int, int, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void OnScrollListener_onScroll() {
	}

	/**
	 * Arguments are passed through unchanged; for example, a list showing rows 5 to 8 of 20
	 * arrives as 5, 4, 20.
	 */
	@After("OnScrollListener_onScroll() && args(android.widget.AbsListView, int, int, int)")
	public void afterOnScroll(JoinPoint joinPoint) {
		
		Object[] params = joinPoint.getArgs();
		AbsListView absListView = (AbsListView) params[0];
		int firstVisibleItem = (Integer) params[1];
		int visibleItemCount = (Integer) params[2];
		int totalItemCount = (Integer) params[3];
		
		TTAbsListViewRecorderHelper.buildRowHeight(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	/**
	 * execution() matches where addView's body runs, unlike the call() pointcuts above, and covers
	 * every addView overload.
	 */
	@Pointcut("execution(* android.view.ViewGroup.addView(..)) && " + 
			"!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)")
	void ViewGroup_addView() {}
	
	@Before("ViewGroup_addView()")
	public void beforeViewGroupAddView(JoinPoint joinPoint) {
		// Outside recording the advice does nothing, so adding views costs only this check.
		if (TTRecorder.isRecording()) {
			Object[] params = joinPoint.getArgs();
			// Every addView overload takes the child view as its first argument, so params[0] is
			// the added view.
			View child = (View) params[0];
			TTRecorder.getInstance().injectAppropriateListeners(child);
		}
	}
	
}
