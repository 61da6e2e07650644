/*
 * Stand-in for com.dorlarel.android.raysharp.OpenGLSurfaceView of the vendor's NVR SDK, the GL surface its
 * native renderer draws the video of a session into. No video here: while the session bound with
 * SetPreviewID is open (see JniHandler, the stand-in of the SDK and the NVR behind it) it shows a solid
 * field with the channel and the frame time as text, black otherwise.
 */
package com.dorlarel.android.raysharp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OpenGLSurfaceView extends View {

    private volatile long previewId;

    public OpenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows session sess from now on; 0 shows nothing. */
    public void SetPreviewID(long sess) {
        previewId = sess;
        postInvalidate();
    }

    /** Time of the shown frame in ms (device wall clock as UTC), 0 when none is shown. */
    public long get_time() {
        return JniHandler.frameTime(previewId);
    }

    /** Drops the shown picture; the next draw shows the session's current frame, or black. */
    public void clearSurface() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas, previewId);
    }

    /** The stand-in's frame of session sess: also what rs_capture_picture saves. */
    static void drawFrame(Canvas canvas, long sess) {
        long time = JniHandler.frameTime(sess);
        if (time <= 0) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(canvas.getHeight() / 10f);
        canvas.drawText("CH" + (JniHandler.frameChannel(sess) + 1), canvas.getWidth() / 10f, canvas.getHeight() * 0.4f, paint);
        canvas.drawText(JniHandler.wallClock().format(time), canvas.getWidth() / 10f, canvas.getHeight() * 0.7f, paint);
    }
}
