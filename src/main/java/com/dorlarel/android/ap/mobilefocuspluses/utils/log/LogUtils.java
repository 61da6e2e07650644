/*
 * Static logging front end: each public level method (t, d, v, i, w, e, f) first resets the active
 * level from mDebug through checkLogLevel. It then compares that level with its own and forwards
 * to the single lazily created LogInterface returned by getInstance. The tag or class overloads
 * pass their first argument through when the Log4 type is selected. Under the default type, and in
 * every text-only overload, a prefix built by getLogInfoString from the calling stack frame is
 * sent instead. All configuration lives in public static fields shared by every caller.
 */
package com.dorlarel.android.ap.mobilefocuspluses.utils.log;

public class LogUtils {

	public static final short LOG_TYPE_DEFAULT = 1;
	public static final short LOG_TYPE_LOG4J = 0;
	/**
	 * Overwritten by checkLogLevel at the start of every log call, so only 1 (ERROR) or 6 (TRACE)
	 * is ever in effect for the level checks that follow; assigning another value directly has no
	 * lasting effect.
	 */
	public static short m_Selected_Log_Level = 1;
	/**
	 * Read by getInstance on its first call to pick the implementation, and compared again on
	 * every call by the tag or class overloads to choose which arguments to forward.
	 */
	public static short m_Selected_Log_Type = 1;
	
	/**
	 * Sets the effective level: true lets every level through, false lets only error and fatal
	 * messages through.
	 */
	public static boolean mDebug = false;
	// Define log level
	public static final short LOG_LEVEL_FATAL = 0;
	public static final short LOG_LEVEL_ERROR = 1;
	public static final short LOG_LEVEL_WARN = 2;
	public static final short LOG_LEVEL_INFO = 3;
	public static final short LOG_LEVEL_VERBOSE = 4;
	public static final short LOG_LEVEL_DEBUG = 5;
	/**
	 * Higher numbers are more verbose, and a message passes when m_Selected_Log_Level is at least
	 * its level; with ERROR (1) selected, only FATAL (0) and ERROR (1) pass.
	 */
	public static final short LOG_LEVEL_TRACE = 6;

	public static String[] m_Filter_Package_Names = { "com.dorlarel.android.ap.mobilefocusplues" };
	public static String[] m_Filter_Class_Names = {};
	public static String[] m_Filter_NotShow_Class_Names = { "GCMBaseIntentServie", "GCMBroadcastReceiver" };

	// Log interface instance
	private static LogInterface m_aLogInstance = null;

	/**
	 * Get the log instance
	 */
	public static LogInterface getInstance() {
		// Created once and cached, so the implementation is fixed by m_Selected_Log_Type at this
		// first call, and later changes to that field do not replace it. If the type is neither 0
		// nor 1, the field stays null and null is returned.
		if (m_aLogInstance == null) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J) {
				m_aLogInstance = new Log4();
			} else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				m_aLogInstance = new DefaultLog();
			}
		}
		return m_aLogInstance;
	}
	
	/**
	 * Check Log level
	 */
	public static void checkLogLevel()
	{		
		if(mDebug)
		{
			m_Selected_Log_Level = LOG_LEVEL_TRACE;			
		}
		else
		{
			m_Selected_Log_Level = LOG_LEVEL_ERROR;
		}		
	}

	/**
	 * Build a prefix with the calling class and details of the calling method.
	 */
	public static String getLogInfoString(short nLogType) {
		String szPrefix = "";
		// Index 4 depends on the exact call depth. This method is reached only from the one-level
		// public log methods, so that frame is the code that called them; adding or removing a
		// wrapper level shifts which frame is reported.
		String clsName = Thread.currentThread().getStackTrace()[4].getClassName();
		// Keeps the simple name: "com.a.ui.MultiView" becomes "MultiView". With no dot,
		// lastIndexOf gives -1, so +1 yields 0 and the whole name is kept; a nested class keeps
		// its "Outer$Inner" form.
		clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();

		// Longer runs of '#' mark more severe levels; any value outside 0 to 6 leaves the prefix
		// empty, so only the location part is returned.
		switch (nLogType) {
		case 6:
			szPrefix = "### T-";
			break;
		case 5:
			szPrefix = "### D-";
			break;
		case 4:
			szPrefix = "### V-";
			break;
		case 3:
			szPrefix = "### I-";
			break;
		case 2:
			szPrefix = "#### W-";
			break;
		case 1:
			szPrefix = "##### E-";
			break;
		case 0:
			szPrefix = "###### F-";
			break;
		default:
			break;
		}

		return szPrefix + clsName + "->" + methodName + "(" + lineNumber + ") :";
	}

	static public void t(Class<?> cls, String sText) {
		checkLogLevel();
		// Under the default type the class argument is dropped; the class name read from the stack
		// inside the generated prefix takes its place.
		if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().t(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), sText);
			}
		}
	}

	static public void d(Class<?> cls, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().d(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), sText);
			}
		}
	}

	static public void v(Class<?> cls, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().v(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), sText);
			}
		}
	}

	static public void i(Class<?> cls, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().i(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().i(getLogInfoString(LOG_LEVEL_INFO), sText);
			}
		}
	}

	static public void w(Class<?> cls, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().w(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().w(getLogInfoString(LOG_LEVEL_WARN), sText);
			}
		}
	}

	static public void e(Class<?> cls, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().e(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText);
			}
		}
	}

	static public void e(Class<?> cls, String sText, Throwable throwable) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().e(cls, sText, throwable);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText, throwable);
			}
		}
	}

	static public void f(Class<?> cls, String sText) {
		checkLogLevel();
		// The threshold is 0, and checkLogLevel only ever sets 1 or 6, so fatal messages pass the
		// level check in both debug and non-debug modes.
		if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().f(cls, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), sText);
			}
		}
	}

	static public void t(String sTag, String sText) {
		checkLogLevel();
		// The tag overloads mirror the class overloads: the tag reaches the implementation only
		// under the Log4 type and is replaced by the generated prefix under the default type.
		if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().t(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), sText);
			}
		}
	}

	static public void d(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().d(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), sText);
			}
		}
	}

	static public void v(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().v(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), sText);
			}
		}
	}

	static public void i(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().i(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().i(getLogInfoString(LOG_LEVEL_INFO), sText);
			}
		}
	}

	static public void w(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().w(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().w(getLogInfoString(LOG_LEVEL_WARN), sText);
			}
		}
	}

	static public void e(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().e(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText);
			}
		}
	}

	static public void e(String sTag, String sText, Throwable throwable) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().e(sTag, sText, throwable);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText, throwable);
			}
		}
	}

	static public void f(String sTag, String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName()) {
			if (m_Selected_Log_Type == LOG_TYPE_LOG4J)
				getInstance().f(sTag, sText);
			else if (LOG_TYPE_DEFAULT == m_Selected_Log_Type) {
				getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), sText);
			}
		}
	}

	static public void t(String sText) {
		checkLogLevel();
		// Text-only overloads skip the type comparison and always pass the stack-derived prefix as
		// the tag, whichever implementation getInstance created.
		if (m_Selected_Log_Level >= LOG_LEVEL_TRACE && filterPackageOrClassName())
			getInstance().t(getLogInfoString(LOG_LEVEL_TRACE), sText);
	}

	static public void d(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_DEBUG && filterPackageOrClassName())
			getInstance().d(getLogInfoString(LOG_LEVEL_DEBUG), sText);
	}

	static public void v(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_VERBOSE && filterPackageOrClassName())
			getInstance().v(getLogInfoString(LOG_LEVEL_VERBOSE), sText);
	}

	static public void i(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_INFO && filterPackageOrClassName())
			getInstance().i(getLogInfoString(LOG_LEVEL_INFO), sText);
	}

	static public void w(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_WARN && filterPackageOrClassName())
			getInstance().w(getLogInfoString(LOG_LEVEL_WARN), sText);
	}

	static public void e(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName())
			getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText);
	}
	
	static public void e(String sText, Throwable throwable) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_ERROR && filterPackageOrClassName())
			getInstance().e(getLogInfoString(LOG_LEVEL_ERROR), sText, throwable);
	}

	static public void f(String sText) {
		checkLogLevel();
		if (m_Selected_Log_Level >= LOG_LEVEL_FATAL && filterPackageOrClassName())
			getInstance().f(getLogInfoString(LOG_LEVEL_FATAL), sText);
	}

	// No caller is filtered out; every log call passes.
	static public boolean filterPackageOrClassName() {
		return true;
	}
}
