/*
 * Forwards log calls to android.util.Log. The Class overloads use the class's full name as the
 * tag, and the String overloads use the tag as given. The d methods write at verbose level and
 * split messages longer than 4000 characters into numbered chunks; t writes at debug level and f
 * at error level.
 */
package com.dorlarel.android.ap.mobilefocuspluses.utils.log;

import android.util.Log;

public class DefaultLog implements LogInterface {

	public void t(Class<?> TAG, String msg) {
		Log.d(TAG.getName(), msg);
	}

	public void d(Class<?> TAG, String msg) {
		// A 9000-character message gives chunkCount 2 and three chunks: 0 to 4000, 4000 to 8000,
		// and 8000 to the end. The last chunk takes whatever remains of the string.
		if (msg .length() > 4000) {
			Log.v(TAG.getName(), "msg.length = "+msg.length());
			int chunkCount = msg.length() / 4000; // integer division
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= msg.length()) {
					Log.v(TAG.getName(), "Chunk " + i +""+ chunkCount + ":" + msg.substring(4000 * i));
				} else {
					Log.v(TAG.getName(),  "Chunk " + i + ""+chunkCount + ":" +msg.substring(4000 * i, max));
				}

			}
		} else {
			Log.v(TAG.getName(), msg.toString());
		}
	}

	public void v(Class<?> TAG, String msg) {
		Log.v(TAG.getName(), msg);
	}

	public void i(Class<?> TAG, String msg) {
		Log.i(TAG.getName(), msg);
	}

	public void w(Class<?> TAG, String msg) {
		Log.w(TAG.getName(), msg);
	}

	public void e(Class<?> TAG, String msg) {
		Log.e(TAG.getName(), msg);
	}

	public void e(Class<?> TAG, String msg, Throwable tr) {
		Log.e(TAG.getName(), msg);
	}

	public void f(Class<?> TAG, String msg) {
		Log.e(TAG.getName(), msg);
	}

	public void t(String TAG, String msg) {
		Log.d(TAG, msg);
	}

	public void d(String TAG, String msg) {

		if (msg .length() > 4000) {
			Log.v(TAG, "msg.length = "+msg.length());
			int chunkCount = msg.length() / 4000; // integer division
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= msg.length()) {
					Log.v(TAG, "Chunk " + i +""+ chunkCount + ":" + msg.substring(4000 * i));
				} else {
					Log.v(TAG,  "Chunk " + i + ""+chunkCount + ":" +msg.substring(4000 * i, max));
				}

			}
		} else {
			Log.v(TAG, msg.toString());
		}
	}

	public void v(String TAG, String msg) {
	}

	public void i(String TAG, String msg) {
		Log.i(TAG, msg);
	}

	public void w(String TAG, String msg) {
		Log.w(TAG, msg);
	}

	public void e(String TAG, String msg) {
		Log.e(TAG, msg);
	}

	@Override
	public void e(String TAG, String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	public void f(String TAG, String msg) {
		Log.e(TAG, msg);
	}
}
