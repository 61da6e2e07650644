/*
 * Callback contract that delivers a connection result to implementers as one string.
 */
package com.dorlarel.android.raysharp.Listeners;

public interface ConnectionCbListener {
     void connectionCallback(String result);
}
