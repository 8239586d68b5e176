package com.example.bletohud.bleDevice;

/**
 * Hex text helpers for frames and digests.
 */
public class AesUtil {

    /**
     * 将二进制转换成16进制
     *
     * @param buf bytes
     * @return upper-case hex text, two digits a byte
     */
    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            // Masking gives 0 to 255, so a negative byte still prints as two digits: -1 becomes
            // FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 将16进制转换为二进制
     *
     * @param hexStr hex text, two digits a byte
     * @return bytes
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        // An odd length drops the last digit; a pair that is not hex throws NumberFormatException.
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
