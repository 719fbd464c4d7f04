/*
 * Hooks Activity lifecycle calls so TouchTest can record and drive an app under test. After a
 * ListActivity sets its list adapter, recording listeners are injected into its list view. Before
 * onNewIntent, and before and after onCreate, the activity's intent is checked for TouchTest
 * details; if they are present, the shared TouchTestDriver singleton is prepared and a session may
 * be started. All session state lives in that driver, so these checks only decide whether to call
 * it and in what order: beforeActivityCreate, then initDriver, then startSession.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ActivityRecorderRecipe {

	/**
	 * Matches call sites rather than the method body, and excludes this aspect so its own calls
	 * are not intercepted again.
	 */
	@Pointcut("call(* android.app.ListActivity.setListAdapter(..)) " +
					  "&&" +
					  "(args(android.widget.ListAdapter) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe))")
	void Activity_setListAdapter() {}

	@After("Activity_setListAdapter() && args(android.widget.ListAdapter)")
	public void afterActivitySetListAdapter(JoinPoint joinPoint) {
		
		System.out.println("after ListActivity_setListAdapter");
		// For a call join point the target is the object receiving setListAdapter, so it is the
		// ListActivity whose adapter was just set.
		ListActivity listActivity = (ListActivity) joinPoint.getTarget();
		TTRecorder.getInstance().injectListeners( listActivity.getListView() );
	}

	@Pointcut("execution(* android.app.Activity.onNewIntent(..)) && "
			+ "!within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void Activity_onNewIntent() {
	}

	@Before("Activity_onNewIntent() && args(android.content.Intent)")
	public void beforeActivityOnNewIntent(JoinPoint joinPoint) {
		Activity activity = (Activity) joinPoint.getTarget();
		Intent intent = (Intent) joinPoint.getArgs()[0];
		TouchTestDriver driver = TouchTestDriver.getInstance();

		Uri launchUrl = intent.getData();
		System.out.println("ActivityRecorder: before onNewIntent() "
				+ "activity: " + activity + ", launchUrl = "
				+ launchUrl);

		// A session is started from a new intent only if the intent carries TouchTest details, is
		// not stale for this activity, and no session is already running, so repeated intents do
		// not restart an active session.
		if (driver.doesContainTouchTestDetails(intent) && 
				!driver.isStaleSession(activity, intent) &&
				!driver.isSessionStarted()) {
			// The new intent is handed to the driver first, before the create hook, initialisation
			// and session start.
			driver.setNewIntent(activity, intent);
			driver.beforeActivityCreate(activity);
			TouchTestDriver.getInstance()
					.initDriver( activity.getApplicationContext( ));
			driver.startSession(activity);
		}
	}
	
	
	@Pointcut("execution(* android.app.Activity.onCreate(..))" + 
			  " && " +
			  "(args(android.os.Bundle) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe))")

	void Activity_onCreate() {}
	
	@Before("Activity_onCreate() && args(android.os.Bundle)")
	public void beforeActivityOnCreate(JoinPoint joinPoint) {
		
		// Called for its effect only; the returned instance is not used.
		TTAUTJavaScriptEvaluator.getInstance();
		Activity activity = (Activity) joinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		
		Uri launchUrl = activity.getIntent().getData();
		System.out.println("ActivityRecorder: before " + joinPoint.getTarget() +"_onCreate(), launchUrl = " + launchUrl);
		// Only the pre-create hook runs here; driver initialisation and session start wait for
		// afterActivityOnCreate, once onCreate has finished.
		if (driver.doesContainTouchTestDetails(activity.getIntent())) {
			driver.beforeActivityCreate(activity);
		}
	}

	@After("Activity_onCreate() && args(android.os.Bundle)")
	public void afterActivityOnCreate(JoinPoint joinPoint) {
		
		Activity activity = (Activity) joinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = activity.getIntent().getData();
		System.out.println("ActivityRecorder: after " + joinPoint.getTarget() +"_onCreate(), launchUrl = "	+ launchUrl);
				
		if (driver.doesContainTouchTestDetails(activity.getIntent())) {
			
			driver.initDriver( activity.getApplicationContext( ));
			// A session start is attempted unless the activity is single-instance and already
			// visited, so a re-created single-instance activity does not start another session
			// here.
			if (!driver.isSingleInstance(activity) ||
					!driver.isActivityVisited(activity)) {
				System.out
						.println("ActivityRecorder: after onCreate() calling startSession on "
								+ "activity: " + activity);
				if (!driver.isStaleSession(activity, activity.getIntent()) &&
					!driver.isSessionStarted() ) {
					driver.startSession(activity);
				}
			}
		}
	}

}
