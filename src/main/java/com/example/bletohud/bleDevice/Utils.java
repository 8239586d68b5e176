/*
 * Builds the set-time command in two frame formats. The old one sends the local hour, minute and
 * second in the CRC frame. The new one sends the current Unix second in the signed frame and logs
 * it as hex.
 */
package com.example.bletohud.bleDevice;

import android.util.Log;

import java.util.Calendar;

public class Utils {

    private static final String TAG = "123";

    //老固件
    public static byte[] getOldDateByte() {
        // 8-byte payload: a big-endian length field of 8 that counts its own 4 bytes, then 0x0a,
        // hour (0–23), minute and second. Wrapping makes it a 14-byte frame.
        byte[] byteTime = new byte[8];
        byte[] byteHead = ToolUtil.intToByteArray32(byteTime.length);
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        byte byteHour = (byte) hour;
        byte byteMin = (byte) min;
        byte byteSecond = (byte) second;
        for (int i = 0; i < byteTime.length; ++i) {
            if (i < 4) {
                byteTime[i] = byteHead[i];
            } else if (i == 4) {
                byteTime[i] = (byte) 0x0a;
            } else if (i == 5) {
                byteTime[i] = byteHour;
            } else if (i == 6) {
                byteTime[i] = byteMin;
            } else if (i == 7) {
                byteTime[i] = byteSecond;
            }
        }

        return ToolUtil.getOldWriteData(byteTime);
    }

    public static byte[] getNewDateByte() {
        // 5-byte payload: 0x0a, then the Unix seconds big-endian, which getWriteData wraps into 25
        // bytes. The frame header timestamp comes from a separate clock read, so the two can
        // differ by one second.
        byte[] byte4 = new byte[5];
        int second = (int) (System.currentTimeMillis() / 1000);
        byte[] byteSecond = ToolUtil.intToByteArray32(second);

        for (int i = 0; i < byte4.length; ++i) {
            if (i == 0) {
                byte4[i] = (byte) 0x0a;
            } else {
                byte4[i] = byteSecond[i - 1];
            }
        }
        byte[] param = ToolUtil.getWriteData(byte4);
        Log.i(TAG, "getDateByte:" + AesUtil.parseByte2HexStr(param));

        return param;
    }
}
