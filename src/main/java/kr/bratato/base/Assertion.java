/*
 * Runs assertion checks only after enableAssert(true) switches on a process-wide flag; until then
 * every call does nothing. With checks on, a false expression logs its message at debug level
 * under the "Assertion" tag, then junit.framework.Assert throws.
 */
package kr.bratato.base;

import android.util.Log;

import junit.framework.Assert;

public class Assertion {
	private static boolean _assertEnabled = false;

	private static String DEFAULT_MSG = "assertion failed";

	public static void enableAssert(boolean assertEnabled) {
		_assertEnabled = assertEnabled;
	}

	public static void assertTrue(boolean expr) {
		assertTrue(expr, DEFAULT_MSG);
	}

	public static void assertTrue(boolean expr, String msg) {
		if (_assertEnabled) {
			if (!expr) {
				Log.d("Assertion", msg);
			}

			Assert.assertTrue(msg, expr);
		}
	}

	public static void assertFail() {
		assertFail(DEFAULT_MSG);
	}

	public static void assertFail(String msg) {
		assertTrue(false, msg);
	}
}
