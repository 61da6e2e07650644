/*
 * Callback interface that passes a result string and an untyped Object payload to its implementer.
 */
package com.dorlarel.android.raysharp.Listeners;

public interface PreviewCbListener {
     void previewCallback(String result, Object data);
}
