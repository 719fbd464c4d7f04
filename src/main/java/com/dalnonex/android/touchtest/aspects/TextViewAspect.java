package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.ProceedingJoinPoint;

@Aspect
public class TextViewAspect {
	/**
	 * Around setOnEditorActionListener() calls 
	 * excluding TouchTest recording calls, replacing the listener
	 * with a wrapped listener.  TTOnEditorActionListener 
	 * wraps the user-specified listener together with the target view.
	 * @param listener 			User-specified listener
	 * @param joinPoint			join point whose target is the text view
	 */
	@Around( value = "call(void android.widget.TextView.setOnEditorActionListener(android.widget.TextView.OnEditorActionListener))" +
			" && " +
			"(args(listener) && !within(com.dalnonex.android.touchtest.recording..*))", 
			  argNames = "listener" )
	public void aroundSetOnEditorActionListener(TextView.OnEditorActionListener listener,
			ProceedingJoinPoint joinPoint) {
		// Proceeding with replaced arguments makes the view receive the wrapper instead of the
		// caller's listener. A null listener is still wrapped, so the view never gets null here.
		try {
			joinPoint.proceed
			(new Object [] { new TTOnEditorActionListener (listener, 
					(View) joinPoint.getTarget() )} );
		} catch (Throwable thrown) {
			// Any Throwable from proceed, checked ones included, propagates unchanged.
			throw rethrow(thrown);
		}
	}

	/** Rethrows the given throwable unchanged, without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so no checked-exception rule applies. The method never returns;
		// the return type only lets callers write throw.
		throw (T) thrown;
	}
}
