/*
 * Holds twelve click clips as static byte arrays, filled from app assets by loadSounds.
 * Metronome.rebuildBuffers reads these arrays, so loadSounds must run before any Metronome plays.
 */
package tech.welridex.tuner.tuner.audio;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tech.welridex.tuner.tuner.util.CommonUtils;

public class SoundBank {

    public static byte[] digital2High;
    public static byte[] digital2Mid;
    public static byte[] digital2Low;
    public static byte[] digitalHigh;
    public static byte[] digitalMid;
    public static byte[] digitalLow;
    public static byte[] drumHigh;
    public static byte[] drumMid;
    public static byte[] drumLow;
    public static byte[] clavHigh;
    public static byte[] clavMid;
    public static byte[] clavLow;

    /**
     * Each field stays null if its asset fails to load.
     */
    public static void loadSounds(Context context) {
        digital2High = readAsset(context, "sound/beat_digital_2_high.wav");
        digital2Mid = readAsset(context, "sound/beat_digital_2_mid.wav");
        digital2Low = readAsset(context, "sound/beat_digital_2_low.wav");
        digitalHigh = readAsset(context, "sound/beat_digital_high.wav");
        digitalMid = readAsset(context, "sound/beat_digital_mid.wav");
        digitalLow = readAsset(context, "sound/beat_digital_low.wav");
        drumHigh = readAsset(context, "sound/beat_drum_high.wav");
        drumMid = readAsset(context, "sound/beat_drum_mid.wav");
        drumLow = readAsset(context, "sound/beat_drum_low.wav");
        clavHigh = readAsset(context, "sound/beat_clav_high.wav");
        clavMid = readAsset(context, "sound/beat_clav_mid.wav");
        clavLow = readAsset(context, "sound/beat_clav_low.wav");
    }

    /**
     * Returns the asset's bytes after the first 44, or reports an IOException and returns null;
     * the stream is closed in every case.
     */
    private static byte[] readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // The first 44 bytes are dropped, so only the bytes after them end up in the tick
            // buffers.
            in.skip(44);
            byte[] buffer = new byte[4096];
            int len;
            List<byte[]> list = new ArrayList<>();
            int total = 0;
            // Reads an unknown number of 4096-byte chunks and then copies them once into an array
            // of the exact total, because the length is not known up front.
            while ((len = in.read(buffer)) != -1) {
                byte[] piece = new byte[len];
                System.arraycopy(buffer, 0, piece, 0, len);
                list.add(piece);
                total += len;
            }
            byte[] sound = new byte[total];
            int offset = 0;
            Iterator<byte[]> iterator = list.iterator();
            while (iterator.hasNext()) {
                byte[] bytes = iterator.next();
                System.arraycopy(bytes, 0, sound, offset, bytes.length);
                offset += bytes.length;
            }
            return sound;
        } catch (IOException e) {
            CommonUtils.reportError(e);
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                CommonUtils.reportError(e);
            }
        }
        return null;
    }

}
