package com.example.bletohud.bleDevice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as upper-case hex text.
 */
public class Md5Util {

    /**
     * @param data bytes to digest
     * @return the 32 hex digits of the MD5 digest of data
     */
    public static String getMD5String(byte[] data) {
        try {
            return AesUtil.parseByte2HexStr(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
