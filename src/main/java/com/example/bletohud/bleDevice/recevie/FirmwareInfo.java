package com.example.bletohud.bleDevice.recevie;

/**
 * Plain holder for the HUD's firmware version, as it answers the device info query.
 */
public class FirmwareInfo {
    /**
     * Null until set; from the HUD it is the payload after the command byte, possibly empty.
     */
    String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
