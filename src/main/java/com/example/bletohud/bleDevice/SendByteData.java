/*
 * Callback that receives each request frame just before Geter queues it.
 */
package com.example.bletohud.bleDevice;

public interface SendByteData {
    void byteData(byte[] byteData);
}
