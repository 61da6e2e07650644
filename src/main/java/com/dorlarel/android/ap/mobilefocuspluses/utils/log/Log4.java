/*
 * Implements every LogInterface method with an empty body, so using it as the logger discards all
 * messages, whatever their level or tag.
 */
package com.dorlarel.android.ap.mobilefocuspluses.utils.log;

public class Log4 implements LogInterface {

	public void t(Class<?> TAG, String msg) {
	}

	public void d(Class<?> TAG, String msg) {
	}

	public void v(Class<?> TAG, String msg) {
	}

	public void i(Class<?> TAG, String msg) {
	}

	public void w(Class<?> TAG, String msg) {
	}

	public void e(Class<?> TAG, String msg) {
	}

	public void e(Class<?> TAG, String msg, Throwable tr) {
	}

	public void f(Class<?> TAG, String msg) {
	}

	public void t(String TAG, String msg) {
	}

	public void d(String TAG, String msg) {
	}

	public void v(String TAG, String msg) {
	}

	public void i(String TAG, String msg) {
	}

	public void w(String TAG, String msg) {
	}

	public void e(String TAG, String msg) {
	}

	public void e(String TAG, String msg, Throwable tr) {
	}

	public void f(String TAG, String msg) {
	}
}
