/*
 * Renderer that has its own SCDevice draw one device id and channel, with optional pixel readback
 * and screen clearing. Setting mSnapShotName to non-null makes the next onDrawFrame copy the
 * surface into the view's snapshotBitmap. It then posts message 0 to the view's handler and resets
 * the name. For this to work, setView must have been called and the view's handler must be set.
 */
package com.dorlarel.android.vanguard.widget;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.vanguard.api.SCDevice;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender implements GLSurfaceView.Renderer {

	private OpenGLSurfaceView openGLSurfaceView;

	private SCDevice scDevice = null;
	private int dvrId = -1, channel = -1;

	public boolean clearScreen = false;
	int surfaceWidth;
	int surfaceHeight;
	public OpenGLRender() {
		scDevice = new SCDevice();
		scDevice.init();
	}

	public void setView(OpenGLSurfaceView _openGLSurfaceView) {
		openGLSurfaceView = _openGLSurfaceView;
	}

	public String mSnapShotName = null;

	/**
	 * glReadPixels returns rows bottom-up with red and blue in the opposite byte positions from
	 * ARGB_8888. Each pixel swaps those two bytes, so 0x80112233 becomes 0x80332211, and row i is
	 * written to row h-1-i for the top-down Bitmap.
	 */
	private void GetSnapshot(int x, int y, int w, int h, GL10 gl, String snapshotName)
			throws OutOfMemoryError {
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);

		LogUtils.d("### GetSnapshot() snapshotName= " + mSnapShotName);
		try {
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
			for (int i = 0, k = 0; i < h; i++, k++) {// remember, that OpenGL
														// bitmap is incompatible
														// with Android bitmap
														// and so, some
														// correction need.

				for (int j = 0; j < w; j++) {
					int pix = b[i * w + j];
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0x00ff0000;
					int pix1 = (pix & 0xff00ff00) | pr | pb;

					bt[(h - k - 1) * w + j] = pix1;
				}
			}
		} catch (GLException e) {
			return;
		}

		openGLSurfaceView.snapshotBitmap = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);

		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 0;
		msg.arg2 = 0;
		openGLSurfaceView.mHandler.sendMessage(msg);

		mSnapShotName = null;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Readback runs after render so it captures the frame just drawn; the clear, when set,
		// follows and blanks that frame.
		scDevice.render(dvrId, channel);

		if (mSnapShotName != null) {
			GetSnapshot(0, 0, surfaceWidth, surfaceHeight, gl, mSnapShotName);
		}

		if (clearScreen) {
			GLES20.glClearColor(0f, 0f, 0f, 0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glFlush();
		}
	}

	public void setRenderDevice(int _dvrId, int _channel) {
		dvrId = _dvrId;
		channel = _channel;
	}

	public int getDeviceId() {
		return dvrId;
	}

	public int getDeviceChannel() {
		return channel;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		clearScreen = false;
		// Size is kept for snapshots, which read the whole surface.
		surfaceWidth = width;
		surfaceHeight =height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		clearScreen = false;
		scDevice.opengl2Init();
	}
}
