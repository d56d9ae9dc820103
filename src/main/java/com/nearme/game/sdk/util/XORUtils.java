/*
 * Provides two XOR transforms: a static single-key transform that DeviceUtil uses on package
 * names, and an instance pair that chains each byte to the previous one and changes the array in
 * place.
 */
package com.nearme.game.sdk.util;

import android.text.TextUtils;

public class XORUtils {
    /**
     * XOR with a fixed key undoes itself, so the same call encodes and decodes; e.g. byte 0x41
     * with key 8 becomes 0x49 and back. Null or empty input returns "".
     */
    public static String encrypt(String unEncryptStr, int key) {
        if (TextUtils.isEmpty(unEncryptStr)) {
            return "";
        }
        byte[] strBytes = unEncryptStr.getBytes();
        int length = strBytes.length;
        for (int i = 0; i < length; i++) {
            strBytes[i] = (byte) (strBytes[i] ^ key);
        }
        return new String(strBytes);
    }

    // Chained XOR: each byte is XORed with the previous encrypted byte, starting from 0x12.
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        // Example: {0x01, 0x02} becomes {0x13, 0x11}, since 0x12^0x01=0x13 and 0x13^0x02=0x11.
        int previous = 0x12;
        int len = data.length;
        for (int i = 0; i < len; i++)
        {
            data[i] = (byte) (previous ^ data[i]);
            previous = data[i];
        }
        return data;
    }

    public byte[] decrypt(byte[] data){
        // Runs backwards so each data[i-1] is still encrypted when used: {0x13, 0x11} gives 0x02,
        // then 0x01. It expects a non-empty array.
        for (int i = data.length - 1; i > 0; i--)
        {
            data[i] = (byte) (data[i] ^ data[i - 1]);
        }
        data[0] = (byte) (data[0] ^ 0x12);
        return data;
    }
}
