/*
 * Empty callback type that Metronome stores and hands on in copy.
 */
package tech.welridex.tuner.tuner.audio;

public interface TickListener {

}
