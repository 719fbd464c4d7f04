/*
 * Static entry points for search, action, wait, output, validation, error and hide messages; every
 * body is empty, so calls have no effect.
 */
package com.dalnonex.android.touchtest.automation.hud;

public class TTAutomationHud {
	public static void search(String searchName) {}
	public static void action(final String action) {}
	public static void wait(final String wait) {}
	public static void output(final String output) {}
	public static void validation(final String validation) {}
	public static void error(final String error) {}
	public static void hide() {}
}
