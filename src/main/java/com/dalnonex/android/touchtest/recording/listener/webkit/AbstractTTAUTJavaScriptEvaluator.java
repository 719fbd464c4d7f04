package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface the TouchTest JavaScript hands the results of its output evaluations to;
 * the result is passed on to {@link #proxyDidFinishOutputEvaluation(String, String)}.
 */
public abstract class AbstractTTAUTJavaScriptEvaluator
{
	@JavascriptInterface
	public String didFinishOutputEvaluation(String javaScriptCommand, String evaluationResult)
	{
		proxyDidFinishOutputEvaluation(javaScriptCommand, evaluationResult);
		return evaluationResult;
	}

	public abstract void proxyDidFinishOutputEvaluation(String javaScriptCommand, String result);
}
