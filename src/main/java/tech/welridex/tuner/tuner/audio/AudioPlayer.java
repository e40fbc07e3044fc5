/*
 * Wraps one streaming 16-bit mono AudioTrack at a fixed sample rate. start or attachTrack must run
 * before writeSamples queues raw PCM bytes, and release stops and frees the track.
 */
package tech.welridex.tuner.tuner.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

    private int sampleRate;
    private AudioTrack track;

    public AudioPlayer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void start() {
        // The buffer-size argument is sampleRate bytes, so at 44100 it holds 22050 16-bit samples,
        // which is half a second of mono audio.
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                sampleRate,
                AudioTrack.MODE_STREAM
        );
        track.play();
    }

    public void attachTrack(AudioTrack track) {
        this.track = track;
        // A track that was released or never initialized is replaced by a new one with the same
        // settings that start uses.
        if (this.track.getState() != AudioTrack.STATE_INITIALIZED) {
            this.track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    sampleRate,
                    AudioTrack.MODE_STREAM
            );
        }
        this.track.play();
    }

    public void release() {
        track.stop();
        track.release();
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void writeSamples(byte[] samples) {
        track.write(samples, 0, samples.length);
    }

}
