/*
 * Static helpers for the Bluetooth code: unit conversion with cached display metrics, time and
 * string formatting, big-endian packing, bitmap shrinking, and two frame wrappers. getWriteData
 * builds header, length, Unix seconds, payload, a 4-byte token from getToken1 and a 4-byte
 * signature. Token and signature both come from MD5 over the frame prefix followed by a 16-byte
 * key. getOldWriteData builds header, payload and a CRC-16 over the payload.
 */
package com.example.bletohud.bleDevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ToolUtil {
    /**
     * These are read lazily from the first Context passed in. 0 means not yet read, so once set
     * they are never re-read.
     */
    private static float sDensity;
    private static int sScreenWidth;
    private static int sScreenHeight;

    private static final int ONE_HOUR = 3600 * 1000;
    private static final int ONE_MIN = 60 * 1000;
    private static final int ONE_SECOND = 1000;

    /**
     * Rounds by adding 0.5 before the int cast. For example, 10 dp at density 2.75 gives 27.5 +
     * 0.5, truncated to 28 px.
     */
    public static int dp2px(Context context, int dp) {
        if (sDensity == 0) {
            sDensity = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * sDensity + 0.5f);
    }

    public static int px2dp(Context context, int px) {
        if (sDensity == 0) {
            sDensity = context.getResources().getDisplayMetrics().density;
        }
        return (int) (px / sDensity + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        if (sScreenWidth == 0) {
            sScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        return sScreenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (sScreenHeight == 0) {
            sScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        return sScreenHeight;
    }

    /**
     * Formats milliseconds as [hh:]mm:ss and leaves the hour out when it is zero. For example,
     * 3,725,000 ms is 1 h, 2 min, 5 s, giving "01:02:05", while 65,000 ms gives "01:05". Hours of
     * 100 or more print all their digits.
     */
    public static String formatTime(long time) {
        StringBuilder strTime = new StringBuilder();
        int hour = (int) (time / ONE_HOUR);
        int min = (int) ((time % ONE_HOUR) / ONE_MIN);
        int second = (int) ((time % ONE_MIN) / ONE_SECOND);
        if (hour != 0) {
            if (hour < 10) {
                strTime.append("0").append(hour).append(":");
            } else {
                strTime.append(hour).append(":");
            }
        }
        if (min == 0) {
            strTime.append("00:");
        } else if (min < 10) {
            strTime.append("0").append(min).append(":");
        } else {
            strTime.append(min).append(":");
        }
        if (second == 0) {
            strTime.append("00");
        } else if (second < 10) {
            strTime.append("0").append(second);
        } else {
            strTime.append(second);
        }
        return strTime.toString();
    }

    /**
     * Counts null, blank, and the literal text "null" after trimming (case-sensitive) as empty, so
     * " null " returns true.
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.trim().equals("") || str.trim().equals("null"));
    }


    /**
     * int到byte[] 由高位到低位
     * @param i 需要转换为byte数组的整行值。
     * @return byte数组
     */
    public static byte[] intToByteArray32(int i) {
        // Packs most significant byte first, e.g. 14 becomes 00 00 00 0E. byteArrayToInt reverses
        // it.
        byte[] result = new byte[4];
        result[0] = (byte)((i >> 24) & 0xFF);
        result[1] = (byte)((i >> 16) & 0xFF);
        result[2] = (byte)((i >> 8) & 0xFF);
        result[3] = (byte)(i & 0xFF);
        return result;
    }

    /**
     * int到byte[] 由高位到低位
     * @param i 需要转换为byte数组的整行值。
     * @return byte数组
     */
    public static byte[] intToByteArray16(int i) {
        // Keeps only the low 16 bits, high byte first. For example, 0x12345 gives 23 45 and the
        // top 1 is dropped.
        byte[] result = new byte[2];
        result[0] = (byte)((i >> 8) & 0xFF);
        result[1] = (byte)(i & 0xFF);
        return result;
    }


    //老固件
    public static byte[] getOldWriteData(byte[] param3) {
        // The frame is payload length + 6 bytes: four header bytes, the payload, then two CRC
        // bytes.
        byte[] byteJson = new byte[param3.length + 6];
        // Bitwise reflected CRC-16 over the payload only, starting at 0xFFFF. Whenever the low bit
        // is 1, the value is shifted right and XORed with 0xA001. The header is not covered.
        int crc = 0xFFFF;
        int i = 0;
        int j = 0;
        while (i < param3.length) {
            crc = crc ^ (param3[i] & 0xFF);
            for (j = 0; j < 8; ++j) {
                if ((crc & 1) == 1) {
                    crc = crc >> 1 ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }

            ++i;
        }

        byte[] byteCRC = intToByteArray16(crc);
        byte[] byterHead = {(byte) 0xA5, (byte) 0x5A, (byte) 0x37, (byte) 0xC5};
        i = 0;

        while (i < byterHead.length) {
            byteJson[i] = byterHead[i];
            ++i;
        }

        j = 4;
        // Copies the payload into positions 4 through length - 3, leaving the last two bytes for
        // the CRC, high byte first.
        while (j < byteJson.length - 2) {
            byteJson[j] = param3[j - 4];
            ++j;
        }

        byteJson[byteJson.length - 2] = byteCRC[0];
        byteJson[byteJson.length - 1] = byteCRC[1];

        return byteJson;
    }

    public static byte[] getWriteData(byte[] params) {
        // For n payload bytes the frame is n + 20 long. Bytes 0–3 are the header, 4–7 the length n
        // + 12 big-endian, 8–11 the Unix seconds, and 12 to n + 11 the payload. Bytes n + 12 to n
        // + 15 hold the token and the last 4 the signature. A 2-byte payload gives 22 bytes with
        // length 00 00 00 0E.
        byte[] byteJson = new byte[params.length + 20];
        int len = params.length + 12;
        byte[] byteLen = intToByteArray32(len);
        // The same second goes into the header and into getToken1, so the token matches the
        // frame's timestamp.
        int second = (int) (System.currentTimeMillis() / 1000);
        byte[] byteSecond = intToByteArray32(second);

        byte[] byteHead = {(byte) 0xA5, (byte) 0x5A, (byte) 0x37, (byte) 0xC3};
        // Signing buffer of n + 28 bytes: the first n + 12 frame bytes, then the 16-byte signing
        // key. The token and signature are not part of it.
        byte[] byteSignHead = new byte[len + 16];
        byteJson[0] = byteHead[0];
        byteJson[1] = byteHead[1];
        byteJson[2] = byteHead[2];
        byteJson[3] = byteHead[3];
        byteSignHead[0] = byteHead[0];
        byteSignHead[1] = byteHead[1];
        byteSignHead[2] = byteHead[2];
        byteSignHead[3] = byteHead[3];

        for (int i = 4; i < 8; ++i) {
            byteJson[i] = byteLen[i - 4];
            byteSignHead[i] = byteJson[i];
        }

        for (int i = 8; i < 12; ++i) {
            byteJson[i] = byteSecond[i - 8];
            byteSignHead[i] = byteJson[i];
        }

        for (int i = 12; i < byteJson.length - 8; ++i) {
            byteJson[i] = params[i - 12];
            byteSignHead[i] = byteJson[i];
        }

        // 签名密钥 (placeholder)
        byte[] byteSign = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        // Fills the last 16 bytes, directly after the payload copy that ends at index n + 11.
        for (int i = byteSignHead.length - byteSign.length; i < byteSignHead.length; ++i) {
            byteSignHead[i] = byteSign[i - (byteSignHead.length - byteSign.length)];
        }

        // Token密钥 (placeholder)
        byte[] tokenKey = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        byte[] token = getToken1(params, tokenKey, second);
        for (int i = byteJson.length - 8; i < byteJson.length - 4; ++i) {
            byteJson[i] = token[i - (byteJson.length - 8)];
        }

        // The MD5 string is cut into four 8-character slices. Each slice goes through
        // AesUtil.parseHexStr2Byte and byteArrayToInt, and the four ints are summed with ordinary
        // int wrap-around. The sum is stored big-endian as the last 4 bytes. The string must have
        // at least 32 characters or substring throws.
        String signStr = Md5Util.getMD5String(byteSignHead);
        int signInt = 0;
        for (int i = 0; i < 4; ++i) {
            String subSign = signStr.substring(i * 8, i * 8 + 8);
            byte[] byteSignInt = AesUtil.parseHexStr2Byte(subSign);
            signInt += byteArrayToInt(byteSignInt);
        }
        byte[] byteSignIntArr = intToByteArray32(signInt);
        for (int i = byteJson.length - 4; i < byteJson.length; ++i) {
            byteJson[i] = byteSignIntArr[i - (byteJson.length - 4)];
        }

        return byteJson;
    }

    /**
     * Reads bs[0..3] big-endian, so 00 00 01 02 gives 258. Fewer than 4 bytes throws
     * ArrayIndexOutOfBoundsException, and any bytes after the fourth are ignored.
     */
    public static int byteArrayToInt(byte[] bs) {
        int sum = 0;
        for (int i = 0; i < 4; ++i) {
            int byteInt = bs[i] & 0xFF;
            sum += byteInt << ((3 - i) * 8);
        }

        return sum;
    }

    /**
     * Scales by the smaller of 320/width and 160/height to fit 320×160 with the aspect ratio kept.
     * For example, 640×480 gives factors 0.5 and 0.333, so about 213×160. Smaller images are
     * enlarged the same way.
     */
    public static Bitmap getNewBitmap(Bitmap bitmap) {
        Bitmap newbitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = 1.0F * 320 / width;
        float scaleHeight = 1.0F * 160 / height;
        float scale;
        if (scaleWidth > scaleHeight) {
            scale = scaleHeight;
        } else {
            scale = scaleWidth;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        newbitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbitmap;
    }

    // 将Bitmap转换成字节数组
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        // Starts at JPEG quality 100 and recompresses at lower quality, in steps of 5, while the
        // output is too large. The integer division means 9216 bytes or more repeats, while 9215
        // bytes stops the loop.
        int n = 100;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        while (bos.toByteArray().length / 1024 > 8) {
            bos.reset();
            if (n > 0) {
                bm.compress(Bitmap.CompressFormat.JPEG, n, bos);
                n -= 5;
            } else
                break;
        }
        return bos.toByteArray();
    }

    /**
     * 计算数据的签名Token
     *
     * @param params data
     * @param tokenKey Token密钥
     * @param second the seconds that the frame's header carries
     * @return token
     */
    public static byte[] getToken1(byte[] params, byte[] tokenKey, int second) {
        // Rebuilds getWriteData's signing layout with tokenKey as the 16-byte tail: header, length
        // n + 12, the given second and the payload. It then reduces the MD5 of that buffer to one
        // int by summing its four 8-character slices.
        byte[] byteJson = new byte[params.length + 20];
        int len = params.length + 12;
        byte[] byteLen = intToByteArray32(len);
        byte[] byteSecond = intToByteArray32(second);

        byte[] byteHead = {(byte) 0xA5, (byte) 0x5A, (byte) 0x37, (byte) 0xC3};
        byte[] byteSignHead = new byte[len + 16];
        byteSignHead[0] = byteHead[0];
        byteSignHead[1] = byteHead[1];
        byteSignHead[2] = byteHead[2];
        byteSignHead[3] = byteHead[3];

        for (int i = 4; i < 8; ++i) {
            byteJson[i] = byteLen[i - 4];
            byteSignHead[i] = byteJson[i];
        }

        for (int i = 8; i < 12; ++i) {
            byteJson[i] = byteSecond[i - 8];
            byteSignHead[i] = byteJson[i];
        }

        for (int i = 12; i < byteJson.length - 8; ++i) {
            byteJson[i] = params[i - 12];
            byteSignHead[i] = byteJson[i];
        }

        for (int i = byteSignHead.length - 16; i < byteSignHead.length; ++i) {
            byteSignHead[i] = tokenKey[i - (byteSignHead.length - 16)];
        }

        String signStr = Md5Util.getMD5String(byteSignHead);
        int signInt = 0;
        for (int i = 0; i < 4; ++i) {
            String subSign = signStr.substring(i * 8, i * 8 + 8);
            byte[] byteSignInt = AesUtil.parseHexStr2Byte(subSign);
            signInt += byteArrayToInt(byteSignInt);
        }
        return intToByteArray32(signInt);
    }
}
