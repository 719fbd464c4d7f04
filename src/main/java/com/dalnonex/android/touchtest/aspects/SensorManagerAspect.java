/*
 * Reports each SensorManager listener registration and unregistration made by app code to one
 * TTSensorManagerRecipeHelper. Each overload of registerListener and unregisterListener is told
 * apart by its argument types through args(). Its arguments are unpacked from the join point's
 * array and forwarded to a matching helper overload. Registrations are reported after the call
 * returns, with its boolean result. Unregistrations are reported before the call runs, while the
 * listener is still registered.
 */
package com.dalnonex.android.touchtest.aspects;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.os.Handler;

import com.dalnonex.android.touchtest.automation.TTSensorManagerRecipeHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SensorManagerAspect {
	/**
	 * One helper per aspect instance; with AspectJ's default singleton aspects all advice here
	 * shares it, so registration and unregistration reports reach the same object.
	 */
	private TTSensorManagerRecipeHelper helper = new TTSensorManagerRecipeHelper();

	
	/**
	 * Calls made inside this aspect and inside TTShakeDetector are excluded, so the helper only
	 * hears about registrations made elsewhere in the app.
	 */
	@Pointcut("call(boolean android.hardware.SensorManager.registerListener(..)) && " +
			"!within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || " +
			"com.dalnonex.android.touchtest.recording.listener.TTShakeDetector))")
	void SensorManager_registerListener() {}
	
	

	/**
	 * AfterReturning runs only if registerListener returns normally and binds its boolean result
	 * to success; a call that throws is not reported. The JoinPoint parameter needs no entry in
	 * argNames.
	 */
	@AfterReturning(pointcut="SensorManager_registerListener() && args(android.hardware.SensorListener, int)", returning="success", argNames="success")
	public void afterReturningRegisterListenerBySensors(boolean success, JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorListener listener = (SensorListener) params[0];
		// The int argument arrives boxed in the Object array and is unboxed here; the args(...,
		// int) binding guarantees it is present.
		int sensors = (Integer) params[1];
		
		helper.afterRegisterListener(success, listener, sensors);
	}
	
	/**
	 * The extra int distinguishes this overload from the two-argument SensorListener one; the
	 * helper gets both the sensors value and the rate.
	 */
	@AfterReturning(pointcut="SensorManager_registerListener() && args(android.hardware.SensorListener, int, int)", returning="success", argNames="success")
	public void afterReturningRegisterListenerWithRate(boolean success, JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorListener listener = (SensorListener) params[0];
		int sensors = (Integer) params[1];
		int rate = (Integer) params[2];
		
		helper.afterRegisterListener(success, listener, sensors, rate);
	}
	
	@AfterReturning(pointcut="SensorManager_registerListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int)", returning="success", argNames="success")
	public void afterReturningRegisterListenerSensorRate(boolean success, JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorEventListener listener = (SensorEventListener) params[0];
		Sensor sensor = (Sensor) params[1];
		int rate = (Integer) params[2];
		
		helper.afterRegisterListener(success, listener, sensor, rate);
	}
	
	/**
	 * The overload that takes a Handler; the handler is passed on unchanged with the other three
	 * arguments.
	 */
	@AfterReturning(pointcut="SensorManager_registerListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor, int, android.os.Handler)", returning="success", argNames="success")
	public void afterReturningRegisterListenerWithHandler(boolean success, JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorEventListener listener = (SensorEventListener) params[0];
		Sensor sensor = (Sensor) params[1];
		int rate = (Integer) params[2];
		Handler handler = (Handler) params[3];
		
		helper.afterRegisterListener(success, listener, sensor, rate, handler);
	}
	
	/**
	 * Same exclusions as the registration pointcut; unregisterListener returns void, so there is
	 * no result to report.
	 */
	@Pointcut("call(void android.hardware.SensorManager.unregisterListener(..)) && " +
			"!within((com.dalnonex.android.touchtest.aspects.SensorManagerAspect || " +
			"com.dalnonex.android.touchtest.recording.listener.TTShakeDetector))")
	void SensorManager_unregisterListener() {}
	

	/**
	 * Before advice lets the helper see the listener while it is still registered; if the call
	 * then throws, the helper has already been told.
	 */
	@Before("SensorManager_unregisterListener() && args(android.hardware.SensorListener)")
	public void beforeUnregisterListenerOnly(JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorListener listener = (SensorListener) params[0];
		
		helper.beforeUnregisterListener(listener);
	}
	
	@Before("SensorManager_unregisterListener() && args(android.hardware.SensorListener, int)")
	public void beforeUnregisterListenerWithSensors(JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorListener listener = (SensorListener) params[0];
		int sensors = (Integer) params[1];
		
		helper.beforeUnregisterListener(listener, sensors);
	}
	
	/**
	 * SensorListener and SensorEventListener overloads of the same arity are kept apart by the
	 * declared listener type in args().
	 */
	@Before("SensorManager_unregisterListener() && args(android.hardware.SensorEventListener)")
	public void beforeUnregisterSensorEventListener(JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorEventListener listener = (SensorEventListener) params[0];
		
		helper.beforeUnregisterListener(listener);
	}
	
	@Before("SensorManager_unregisterListener() && args(android.hardware.SensorEventListener, android.hardware.Sensor)")
	public void beforeUnregisterSensorEventListenerWithSensor(JoinPoint joinPoint) {
		Object[] params = joinPoint.getArgs();
		SensorEventListener listener = (SensorEventListener) params[0];
		Sensor sensor = (Sensor) params[1];
		
		helper.beforeUnregisterListener(listener, sensor);
	}
}
