package unnamed;

/**
 * Capabilities of the device, set by Game when the canvas is created.
 */
public final class DeviceInfo {
    /** True on devices with a touch screen (pointer events). */
    public static boolean touch = false;

    private DeviceInfo() {
    }
}
