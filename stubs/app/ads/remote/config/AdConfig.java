// Stand-in for the remote ad config: the values as the ad server sends them; none loaded by default.
package app.ads.remote.config;

public class AdConfig {
    public static AdConfig current = new AdConfig();

    /** ic network ("1" Pangle, "2" GDT), it kind, iw/ih express size, ie express full screen, dt download type. */
    public String ic, it, iw, ih, ie, dt;
}
