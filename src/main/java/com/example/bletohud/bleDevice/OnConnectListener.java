package com.example.bletohud.bleDevice;

public interface OnConnectListener {
    void onConnectSuccess(String str);

    void onConnectting(String str);

    void onConnectFailed(String str);

    void onConnectSuccessWithDevice(String mac, String str);
}
