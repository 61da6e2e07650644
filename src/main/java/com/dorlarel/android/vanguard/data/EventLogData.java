package com.dorlarel.android.vanguard.data;

/**
 * One event log entry, as SCDevice.searchLogDetail returns them from the native library. No
 * member is read on the Java side.
 */
public class EventLogData {
}
