package unnamed;

/**
 * Capabilities of the device.
 */
public final class DeviceInfo {
    /**
     * True only for a touch skin, whose items marked selected are the ones that take presses; no
     * skin here marks them, so on any phone, pointer or not, a press focuses the item tapped.
     */
    public static boolean touch = false;

    /**
     * Holds only static state and is never instantiated.
     */
    private DeviceInfo() {
    }
}
