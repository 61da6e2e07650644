/*
 * Single-method listener that receives a result string plus an untyped Object payload.
 */
package com.dorlarel.android.raysharp.Listeners;

/**
 * Remote playback callback
 */
public interface PlaybackRemoteCbListener {
     void playbackRemoteCallback(String result, Object data);
}
