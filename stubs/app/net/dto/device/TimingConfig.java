// Stand-in for the ad server's splash config DTO: id, bg image URL, tp click type, du click target.
package app.net.dto.device;

public class TimingConfig {
    public String id;
    public String bg;
    public String tp;
    public String du;
}
