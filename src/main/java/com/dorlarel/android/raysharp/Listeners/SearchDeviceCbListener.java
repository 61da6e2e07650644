/*
 * Single-method listener that is handed one result string on each callback.
 */
package com.dorlarel.android.raysharp.Listeners;

/**
 * Search device
 */

public interface SearchDeviceCbListener {
     void searchDeviceCallback(String result);
}
