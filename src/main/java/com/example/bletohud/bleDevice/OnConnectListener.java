/*
 * Callbacks for connection progress: connecting, success (by name, or by mac and name), and
 * failure with a message.
 */
package com.example.bletohud.bleDevice;

public interface OnConnectListener {
    void onConnectSuccess(String deviceName);

    void onConnectting(String deviceName);

    void onConnectFailed(String message);

    void onConnectSuccessWithDevice(String mac, String deviceName);
}
