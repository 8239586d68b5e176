/*
 * Builds request frames for the head-up display and passes them to the Bluetooth service for
 * sending. Each get method follows the same path. It builds a signed frame through CommandBuilder
 * or getDeviceInfoByte, hands it to the optional SendByteData callback, stores the caller's
 * listener in the static BluetoothChatService.recevieDataListener, and posts the frame to
 * dataHandler as message 1. That listener slot is static and shared, so a later request replaces
 * the listener of an earlier one. A true result only means the frame was queued.
 */
package com.example.bletohud.bleDevice;

import android.os.Message;

import com.example.bletohud.bleDevice.byteBuilder.CommandBuilder;
import com.example.bletohud.bleDevice.log.L;

import java.io.UnsupportedEncodingException;

public class Geter {
    private static final String TAG = BluetoothChatService.class.getSimpleName();
    BluetoothChatService mChatService;
    BluetoothChatService.DataHandler dataHandler;
    CommandBuilder dataBuilder;

    public Geter(BluetoothChatService bluetoothChatService, BluetoothChatService.DataHandler dataHandler, CommandBuilder dataBuilder) {
        this.mChatService = bluetoothChatService;
        this.dataHandler = dataHandler;
        this.dataBuilder = dataBuilder;
    }

    /**
     * 获取hud设备信息
     *
     * @param onGetDataListener listener
     * @param sendByteData 指令数据
     */
    public boolean getHUDInfo(OnAbsGetDataListener onGetDataListener, SendByteData sendByteData) {
        try {
            byte[] byteCommand = getDeviceInfoByte();
            if (byteCommand == null) {
                return false;
            }
            // The same array is given to the callback and then queued. The frame carries the
            // current Unix second, so two calls give different bytes.
            if (sendByteData != null) {
                sendByteData.byteData(byteCommand);
            }

            // This is assigned before the message is posted, so it is already set when the handler
            // can process the frame. It overwrites any listener left by an earlier request.
            BluetoothChatService.recevieDataListener = onGetDataListener;
            // obtainMessage takes a pooled Message bound to dataHandler with what = 1.
            // sendToTarget only enqueues it on that handler's looper, so this method returns
            // without waiting for it to be handled.
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = byteCommand;
            msg.sendToTarget();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取hud亮度等级
     *
     * @param onGetDataListener listener
     * @param sendByteData      指令数据
     */
    public boolean getLightLevel(OnAbsGetDataListener onGetDataListener,
                                 SendByteData sendByteData) {
        try {
            byte[] byteCommand = CommandBuilder.buildLightLevelFrame();
            if (byteCommand == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(byteCommand);
            }
            BluetoothChatService.recevieDataListener = onGetDataListener;
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = byteCommand;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
        }
        return false;
    }

    /**
     * 获取速率rate
     *
     * @param onGetDataListener listener
     * @param sendByteData      指令
     */
    public boolean getSpeedRate(OnAbsGetDataListener onGetDataListener,
                                SendByteData sendByteData) {
        try {
            byte[] byteCommand = CommandBuilder.buildSpeedRateFrame();
            if (byteCommand == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(byteCommand);
            }
            BluetoothChatService.recevieDataListener = onGetDataListener;
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = byteCommand;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
        }
        return false;
    }

    /**
     * 获取TPMS信息
     *
     * @param mod               模式
     * @param onGetDataListener listener
     * @param sendByteData      指令
     */
    public boolean getTPMSInfo(int mod, OnAbsGetDataListener onGetDataListener,
                               SendByteData sendByteData) {
        try {
            // mod goes to buildTPMSInfoFrame unchanged, with no range check here.
            byte[] byteCommand = CommandBuilder.buildTPMSInfoFrame(mod);
            if (byteCommand == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(byteCommand);
            }
            BluetoothChatService.recevieDataListener = onGetDataListener;
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = byteCommand;
            msg.sendToTarget();
            return true;
        } catch (UnsupportedEncodingException e) {
            L.e(e);
        }
        return false;
    }
    /**
     * 获取OBD信息
     *
     * @param obdInfo 指令
     * @param onGetDataListener listener
     * @param sendByteData      指令数据
     */
    public boolean getOBDInfo(String obdInfo, OnAbsGetDataListener onGetDataListener,
                               SendByteData sendByteData) {
        try {
            // obdInfo is not checked here. Whatever buildOBDInfoFrame does with it, a null result
            // or any exception leads to false.
            byte[] byteCommand = CommandBuilder.buildOBDInfoFrame(obdInfo);
            if (byteCommand == null) {
                return false;
            }
            if (sendByteData != null) {
                sendByteData.byteData(byteCommand);
            }
            BluetoothChatService.recevieDataListener = onGetDataListener;
            Message msg = dataHandler.obtainMessage(1);
            msg.obj = byteCommand;
            msg.sendToTarget();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the payload {0x0e, 0x00}, which getWriteData wraps into 22 bytes: 4 header, 4 length
     * (14), 4 seconds, 2 payload, 4 token and 4 signature.
     */
    public byte[] getDeviceInfoByte() {
        byte[] byte3 = new byte[2];
        for (int i = 0; i < byte3.length; i++) {
            if (i == 0) {
                byte3[i] = 0x0e;
            } else if (i == 1) {
                byte3[i] = 0x00;
            }
        }
        return ToolUtil.getWriteData(byte3);
    }
}
