/*
 * Single-method callback that gives its implementer one result string and no payload object.
 */
package com.dorlarel.android.raysharp.Listeners;

public interface SearchRecordMonthCbListener {
     void SearchRecordMonthCallback(String result);
}
