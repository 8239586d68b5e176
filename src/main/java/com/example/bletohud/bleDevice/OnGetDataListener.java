/*
 * Callbacks for device replies: TPMS, brightness level, speed rate, firmware and OTA info. Unknown
 * or erroneous data arrives as raw strings.
 */
package com.example.bletohud.bleDevice;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

public interface OnGetDataListener {

    void unKnowData(String dataStr);

    void onGetTPMS(TPMS tpms);

    void onGetHudLight(int level);

    void onGetSpeedRate(int rate);

    void dataError(String dataStr);

    void onGetFirmwareInfo(FirmwareInfo firmwareInfo);

    void onGetOTAInfo(OTAInfo infoPackage);
}
