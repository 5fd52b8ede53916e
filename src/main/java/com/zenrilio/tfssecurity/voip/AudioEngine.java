/*
 * Captures microphone audio and plays received audio as 8 kHz mono 16-bit PCM, each on its own
 * urgent-priority thread. The recorder thread reads 93 samples at a time, packs them into 186
 * little-endian bytes and passes each frame to the AudioFrameListener. Frames given to
 * onAudioReceived go into the player's jitter buffer, and the player thread drains that buffer
 * into a voice-call AudioTrack. start builds a new recorder and a new player on each call. stop
 * only clears their loop flags, and each thread then stops and releases its own audio object.
 */
package com.zenrilio.tfssecurity.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class AudioEngine {
    private AudioRecorder recorder;
    private AudioPlayer player;
    private AudioFrameListener frameListener;

    public AudioEngine(AudioFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * New thread objects are built on every call because a Java Thread can be started only once.
     */
    public void start() {
        recorder = new AudioRecorder(frameListener);
        player = new AudioPlayer();
        recorder.startRecording();
        player.startPlayback();

    }

    public void onAudioReceived(byte[] data) {
        // Audio that arrives before start or after stop has no player and is dropped.
        if (this.player != null) {
            this.player.enqueue(data);
        }
    }


    /**
     * Returns at once, before the threads have left their loops, so the AudioRecord and AudioTrack
     * are released a moment later on their own threads.
     */
    public void stop() {
        if (this.recorder != null) {
            this.recorder.stopRecording();
        }
        if (this.player != null) {
            this.player.stopPlayback();
        }
        this.recorder = null;
        this.player = null;
    }

    private class AudioRecorder extends Thread {
        volatile boolean recording;
        AudioRecord audioRecord;
        AudioFrameListener frameListener;

        public AudioRecorder(AudioFrameListener frameListener) {
            this.frameListener = frameListener;
            int minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The capture buffer is twice the platform minimum for this format.
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
        }

        public void startRecording() {
            this.recording = true;
            this.start();
        }

        // little-endian 16-bit PCM
        byte[] toBytes(short[] data) {
            int j = 0;
            byte[] bytes = new byte[data.length * 2];
            for (int i = 0; i != data.length; i++) {
                bytes[j++] = (byte) (data[i] & 0xff);
                // Keeps the high byte: sample -2 (0xFFFE) becomes 0xFE followed by 0xFF.
                bytes[j++] = (byte) ((data[i] & 0xff00) >> 8);
            }
            return bytes;
        }

        public void stopRecording() {
            this.recording = false;
        }

        /**
         * Loops until stopRecording clears the flag or a read or send throws, then stops and
         * releases the AudioRecord; the value returned by read is not checked.
         */
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            this.audioRecord.startRecording();
            while (this.recording) {
                try {
                    // At 8000 samples per second, 93 samples are about 11.6 ms of audio and pack
                    // into a 186-byte frame.
                    short[] audioBuffer = new short[93];
                    this.audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    byte[] byteBuffer = toBytes(audioBuffer);
                    this.frameListener.onFrame(byteBuffer);
                } catch (Exception e) {
                    this.recording = false;
                }
            }
            this.audioRecord.stop();
            this.audioRecord.release();
        }
    }

    private class AudioPlayer extends Thread {

        AudioTrack track;
        volatile boolean playing;
        CircularFifoQueue<byte[]> jitterBuffer;
        int queuedFrames;
        volatile boolean buffering;

        public AudioPlayer() {
            // The track buffer is ten times the recorder's minimum buffer size for the same rate
            // and format.
            int minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat
                    .CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 10, AudioTrack.MODE_STREAM);

            // A full CircularFifoQueue evicts its oldest element on add, so after 1024 unplayed
            // frames the oldest are dropped.
            jitterBuffer = new CircularFifoQueue<>(1024);
        }

        public void startPlayback() {
            this.playing = true;
            // Resets the queue, counter and flag before the thread starts, so the first frames are
            // held back until enough have queued.
            this.jitterBuffer.clear();
            this.queuedFrames = 0;
            this.buffering = false;
            this.start();
        }

        // playback only proceeds while more than 10 frames were queued
        // Called from the network thread; the player thread removes under the same lock.
        public synchronized void enqueue(byte[] audioData) {
            this.jitterBuffer.add(audioData);
            // buffering is reset only here: with 10 frames counted, the 11th add sets it false and
            // raises the count to 11, and the 12th add sets it true.
            if (queuedFrames > 10) {
                buffering = true;
            } else {
                buffering = false;
            }
            ++queuedFrames;
        }

        public void stopPlayback() {
            this.playing = false;
        }

        /**
         * Writes frames only while buffering is true and the queue holds something; otherwise the
         * loop just checks again. Any exception ends the loop.
         */
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            this.track.play();
            while (this.playing) {
                try {
                    if (buffering && !this.jitterBuffer.isEmpty()) {
                        byte[] frame;
                        synchronized (this) {
                            // Removed under the same monitor as enqueue, so the queue and
                            // queuedFrames change together.
                            frame = this.jitterBuffer.remove();
                            --queuedFrames;
                        }
                        if (frame != null) {
                            this.track.write(frame, 0, frame.length);
                        }
                    }
                } catch (Exception e) {
                    this.playing = false;
                }
            }
            this.jitterBuffer.clear();
            this.track.stop();
            this.track.release();
        }
    }

    /**
     * onFrame runs on the recorder thread with one frame of little-endian 16-bit PCM.
     */
    public interface AudioFrameListener {
        void onFrame(byte[] pcm);
    }
}
