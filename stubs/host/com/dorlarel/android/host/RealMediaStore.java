/*
 * Host: Robolectric's own shadow of MediaStore.Images.Media answers getBitmap with a blank 100x100 bitmap, whatever the
 * Uri holds. This shadow replaces it (robolectric.properties names it) with nothing of its own, so the framework's real
 * getBitmap runs: it opens the Uri through the ContentResolver and decodes the image, as on a device.
 */
package com.dorlarel.android.host;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class RealMediaStore {
}
