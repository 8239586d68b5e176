/*
 * Connection-callback adapter with empty connecting and with-device handlers. Subclasses still
 * implement onConnectSuccess and onConnectFailed.
 */
package com.example.bletohud.bleDevice;

public abstract class OnAbsConnectListener implements OnConnectListener {
    @Override
    public void onConnectting(String deviceName) {

    }

    @Override
    public void onConnectSuccessWithDevice(String mac, String deviceName) {
    }
}
