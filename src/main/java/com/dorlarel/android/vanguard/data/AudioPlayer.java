/*
 * Plays mono 16-bit PCM through an AudioTrack in stream mode. write starts the track and appends
 * each buffer to a linked list guarded by lock. A background thread started by the constructor
 * takes buffers from the head of that list and writes them to the track, so buffers play in the
 * order they arrive. init builds the track at most once, stop clears the queue and stops the
 * track, and destroy ends the thread loop and releases the track.
 */
package com.dorlarel.android.vanguard.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;

public class AudioPlayer {
    private AudioTrack audioTrack = null;
    int i = 0;
    /**
     * Zero-length array used only as a monitor; every access to audioDataList, from callers or
     * from the writer thread, holds it.
     */
    private byte[] lock = new byte[0];
    private boolean isinit = false;
    /**
     * The writer thread loops while this is true; only destroy sets it to false.
     */
    private boolean isLooping = true;
    private String TAG = "audio";
    private LinkedList<byte[]> audioDataList = new LinkedList<byte[]>();

    public AudioPlayer(){
        // With a sample rate of 0, init falls back to 8000 Hz.
        init(0, 0,0);
        Log.v(TAG, "audio init");

        Thread thread = new Thread(){
            public void run(){
                while(isLooping){
                    synchronized (lock){
                        if(!audioDataList.isEmpty()){
                            byte[] dataFirst = audioDataList.poll();
                            // The track write runs while holding lock, so write, stop and destroy
                            // wait until it returns.
                            audioTrack.write(dataFirst, 0, dataFirst.length);
                        }
                    }
                }

            }
        };
        thread.start();
    }

    /**
     * Only audioFormat is used, as the sample rate; the other two arguments only trigger the
     * fallback, and the track is always mono 16-bit. For example, init(16000, 1, 2) gives 16000
     * Hz, while init(16000, 1, 0) gives 8000 Hz.
     */
    public void init(int audioFormat, int auidoChannelConfig, int pcmEncoding){
        int minBufferSize = 0;
        int sampleRate = audioFormat;

        if(sampleRate == 0	|| pcmEncoding == 0 || pcmEncoding == -1 || sampleRate == -1 || auidoChannelConfig == -1){
            Log.v(TAG, "AudioTrack param is error");
            sampleRate = 8000;
        }

        // A second call keeps the existing track even if it asks for a different rate.
        if(!isinit)
        {
            // The buffer is ten times the platform minimum for this format.
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) *10 ;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            isinit = true;
        }
        else
        {
            Log.v(TAG, "audioTrack is inited");
        }
    }

    public boolean isAudioPlayerInit() {
        return isinit;
    }

    /**
     * Does nothing once destroy has nulled the track. Otherwise it starts playback, then queues
     * the array as given for the writer thread.
     */
    public void write(byte[] buffer){
        if(audioTrack != null ){
            play();
            synchronized (lock) {
                audioDataList.add(buffer);
            }
        }
    }

    public void play(){
        // Assumes audioTrack is not null; write checks that before calling.
        if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
            audioTrack.play();
        }
    }

    /**
     * Flushes only the data already handed to the track; buffers still queued in audioDataList
     * stay there.
     */
    public void pause(){
        if(audioTrack != null ){
            if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED){
                audioTrack.pause();
                audioTrack.flush();
            }
        }

    }

    /**
     * Skipped if the track is already stopped. The queue is cleared under lock before the track
     * stops, so the writer thread cannot feed it old buffers.
     */
    public void stop(){
        if(audioTrack != null  ){
            if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
                synchronized (lock) {
                    audioDataList.clear();
                }
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            }

        }
    }
    /**
     * Ends the writer loop, empties the queue and releases the track. Any exception is swallowed,
     * and after this write does nothing because the track is null.
     */
    public  void destroy() {
        if (audioTrack != null) {
            try {
                isLooping = false;
                synchronized (lock) {
                    audioDataList.clear();
                    lock.notify();
                }

                isinit = false;
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (Exception e) {
            }
        }
    }
}
