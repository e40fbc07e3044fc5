/*
 * Receives the splash outcome: a failure when no ad is shown, or a dismissal when a shown ad ends.
 */
package tech.welridex.tuner.tuner.splash;

public interface SplashCallback {
    void onAdFailed();
    void onADDismissed();
}
