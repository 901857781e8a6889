// Stand-in for the BlackBerry device API (net.rim.device.api.system.DeviceInfo), which only the
// handset has. The device name and OS version come from the system properties device.name and
// device.software; the defaults are a model the game supports (9000, 480x320).
package net.rim.device.api.system;

public final class DeviceInfo {

    public static String getDeviceName() {
        return System.getProperty("device.name", "9000");
    }

    public static String getSoftwareVersion() {
        return System.getProperty("device.software", "5.0.0.0");
    }

    public static int getBatteryStatus() {
        return 0;
    }
}
