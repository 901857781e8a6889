// Stand-in for the BlackBerry device API, which only the handset has.
package net.rim.device.api.system;

public interface SystemListener {
    void batteryGood();

    void batteryLow();

    void batteryStatusChange(int status);

    void powerOff();

    void powerUp();
}
