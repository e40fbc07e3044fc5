/*
 * Process-wide singleton that plays one bundled confirmation sound through a SoundPool. init must
 * run first: it stores the context, creates the pool and loads the clip under key 0. playCorrect
 * then plays that clip, scaled to the music stream's current volume.
 */
package tech.welridex.tuner.tuner.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welridex.pipatuner.R;

import java.util.HashMap;

public class SoundPlayer {

    private static final SoundPlayer instance = new SoundPlayer();
    SoundPool soundPool;
    HashMap<Integer, Integer> soundIds = new HashMap<>();
    private Context context;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds.put(0, soundPool.load(context, R.raw.correct, 1));
    }

    public void playCorrect() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ratio of current to maximum music volume, applied to both channels; for example 7 of 15
        // gives about 0.47.
        float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundIds.get(0), vol, vol, 0, 0, 1);
    }
}
