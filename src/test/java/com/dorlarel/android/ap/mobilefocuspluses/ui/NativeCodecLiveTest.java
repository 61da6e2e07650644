/*
 * Runs the native H.264 and G.711 decoding and the RTSP client inside the live view without a
 * working camera. openRtspCamera stores an RTSP camera row whose port is closed, opens MultiView
 * from the camera tab and waits for deviceInfo.isReady. play and the audio test then push data
 * straight into the play screen and the channel manager, and the tests check the bitmap shown, the
 * PCM written to AudioTrack, and the no-video dialog.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.net.AudioData;
import com.dorlarel.android.net.StreamFrameData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The native codecs and RTSP client as live view uses them: an RTSP camera whose address answers nothing,
 * with frames and audio handed to the screen and the channel manager as RTSPStreamParser hands them on.
 * frame0..2.h264 (resources): one access unit each of a 64x48 H.264 baseline stream, left half red and right
 * half blue, the third frame's left half green; made by the ffmpeg CLI (libx264, SEI removed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeCodecLiveTest {

    private ActivityController<MultiView> controller;
    private MultiView mv;

    @After
    public void tearDown() {
        // Removes the audio listener the G.711 test adds, so it cannot collect data in later
        // tests.
        ShadowAudioTrack.resetTest();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Waits at most 100 rounds of 50 ms (about 5 s) and returns nothing, so callers check the
     * condition afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(100, done);
    }

    private static void waitFor(int tries, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private MultiView openRtspCamera() throws Exception {
        int closed;
        // Binding port 0 on loopback and closing the socket at once leaves a free port that
        // nothing listens on.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insert("cam", "admin", "admin", "rtsp://127.0.0.1:" + closed + "/live", closed, DeviceInfoM.PRODUCT_TYPE_IPCAM,
                CameraModelList.RTSP.Getid_1(), 1, false, 0);
        db.close();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        menu.getTabHost().setCurrentTab(1);
        CameraList list = (CameraList) menu.getCurrentActivity();
        shadowOf((ListView) list.findViewById(R.id.dev_list)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(MultiView.class, intent).setup();
        mv = controller.get();
        // Waits up to about 5 s for the device to be ready, but returns either way.
        waitFor(() -> mv.deviceInfo.isReady);
        return mv;
    }

    /** An H.264 frame as RTSPStreamParser hands it to the screen (start codes, SPS/PPS before the key frame). */
    private void play(PlayScreen screen, byte[] frame, int type) {
        StreamFrameData f = new StreamFrameData();
        f.type = type;
        // Every frame is tagged as H.264, and deviceInfo's codec type is set to match just below.
        f.mCodecType = StreamFrameData.H264_TYPE_A;
        f.size = frame.length;
        f.time = System.currentTimeMillis() / 1000;
        // videoBuf must be at least as long as the sample, or arraycopy throws.
        System.arraycopy(frame, 0, f.videoBuf, 0, frame.length);
        mv.deviceInfo.mCodecType = f.mCodecType;
        // ENQUEUE only queues the frame; decoding happens later, which is why the test waits for
        // the bitmap afterwards.
        screen.bufferInOut(PlayScreen.ENQUEUE, f);
    }

    private byte[] sample(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            // The name has no leading slash, so the resource is looked up in this class's package.
            return in.readAllBytes();
        }
    }

    private static Bitmap shown(PlayScreen screen) {
        Drawable d = screen.m_ViewScreen.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Left half of the picture at the vertical middle, and right half. */
    private static int[] halves(Bitmap b) {
        // Samples x at a quarter and at three quarters of the width, at half the height. In a
        // 64x48 picture these are (16, 24) and (48, 24).
        return new int[]{b.getPixel(b.getWidth() / 4, b.getHeight() / 2), b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2)};
    }

    private static boolean mostly(int pixel, int channel) {
        int[] rgb = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        // Channel 0 is red, 1 green and 2 blue. For example, mostly(p, 1) needs green above 200
        // with red and blue both below 60.
        return rgb[channel] > 200 && rgb[(channel + 1) % 3] < 60 && rgb[(channel + 2) % 3] < 60;
    }

    @Test
    public void badFrameShowsNothingAndH264FramesBecomeThePicture() throws Exception {
        openRtspCamera();
        PlayScreen screen = mv.m_ChannelManager.playScreen[0];
        byte[] garbage = new byte[2000];
        Arrays.fill(garbage, (byte) 0x55);
        play(screen, garbage, 0);
        // Waits up to 20 rounds (about 1 s) to show that no bitmap was produced from the filler
        // bytes.
        waitFor(20, () -> screen.m_curBitmap != null);
        assertNull(screen.m_curBitmap);
        // red | blue key frame, a P frame, then a P frame that turns the left half green
        play(screen, sample("frame0.h264"), 0);
        play(screen, sample("frame1.h264"), 1);
        play(screen, sample("frame2.h264"), 1);
        // Waits until the left half is green, which only the third frame gives, so all three
        // frames have been decoded.
        waitFor(() -> shown(screen) != null && mostly(halves(shown(screen))[0], 1));
        Bitmap picture = shown(screen);
        // The decoded picture is scaled to the single view's width, not kept at the stream's own
        // size.
        assertEquals(mv.m_SingleViewWidth, picture.getWidth());
        int[] px = halves(picture);
        assertTrue(Integer.toHexString(px[0]), mostly(px[0], 1));
        assertTrue(Integer.toHexString(px[1]), mostly(px[1], 2));
    }

    @Test
    public void g711BecomesPcmOnTheAudioTrack() throws Exception {
        openRtspCamera();
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Collects every buffer written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(mv).clickMenuItem(R.id.menu_audio);
        // PCMU from the RTSP session: mu-law 0x80 is +32124, 0x00 is -32124
        byte[] ulaw = new byte[320];
        // Even bytes are 0x80 and odd bytes stay 0x00, so the samples alternate between the two
        // values.
        for (int i = 0; i < ulaw.length; i += 2) {
            ulaw[i] = (byte) 0x80;
        }
        AudioData audio = new AudioData();
        audio.ProductType = 0;
        audio.rtspSetBuffer(ulaw, ulaw.length, AudioData.AUDIO_G711RTSP);
        // The same chunk is fed again on every poll until the track has received data.
        waitFor(() -> {
            mv.m_ChannelManager.audioBufferInOut(1, audio);
            return !played.isEmpty();
        });
        byte[] pcm = played.get(0);
        // 320 mu-law bytes decode to 320 16-bit samples, which is 640 bytes.
        assertEquals(640, pcm.length);
        // Little-endian: 0x7C, 0x7D is 0x7D7C = 32124, and 0x84, 0x82 is 0x8284 = -32124 as a
        // signed short.
        assertArrayEquals(new byte[]{0x7C, 0x7D, (byte) 0x84, (byte) 0x82}, Arrays.copyOf(pcm, 4));
    }

    @Test
    public void rtspAddressThatAnswersNothingShowsNoVideo() throws Exception {
        openRtspCamera();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing answering at the RTSP address, the first screen reports this exact message.
        assertEquals("Screen0 : No Video", shadowOf(dialog).getMessage().toString());
    }
}
