/*
 * Concrete no-op implementation of every data callback, so a caller overrides only the replies it
 * needs. Geter stores such an instance as the shared receive listener.
 */
package com.example.bletohud.bleDevice;

import com.example.bletohud.bleDevice.recevie.FirmwareInfo;
import com.example.bletohud.bleDevice.recevie.OTAInfo;
import com.example.bletohud.bleDevice.recevie.TPMS;

public class OnAbsGetDataListener implements OnGetDataListener {

    @Override
    public void onGetFirmwareInfo(FirmwareInfo firmwareInfo) {

    }
    @Override
    public void onGetOTAInfo(OTAInfo infoPackage) {

    }
    @Override
    public void unKnowData(String unDataStr) {
    }

    @Override
    public void onGetTPMS(TPMS tpms) {
    }

    @Override
    public void onGetHudLight(int level) {

    }

    @Override
    public void onGetSpeedRate(int rate) {

    }

    @Override
    public void dataError(String dataStr) {

    }
}
