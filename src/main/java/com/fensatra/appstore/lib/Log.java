/*
 * Mirrors the i, e, d, v and w calls of android.util.Log, but each method body is empty, so
 * nothing is written.
 */
package com.fensatra.appstore.lib;

public class Log {

	final static boolean printLog = false;


	// info
	public static void i(String comment, String logmsg) {
	}

	// error
	public static void e(String comment, String logmsg) {
	}

	// debug
	public static void d(String comment, String logmsg) {
	}

	// verbose
	public static void v(String comment, String logmsg) {
	}

	// warning
	public static void w(String comment, String logmsg) {
	}

}
