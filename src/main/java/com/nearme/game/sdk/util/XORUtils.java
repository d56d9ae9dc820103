package com.nearme.game.sdk.util;

import android.text.TextUtils;

public class XORUtils {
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
    public byte[] encrypt(byte[] dataStr) {
        if (dataStr == null) {
            return null;
        }
        int n = 0x12;
        int len = dataStr.length;
        for (int i = 0; i < len; i++)
        {
            dataStr[i] = (byte) (n ^ dataStr[i]);
            n = dataStr[i];
        }
        return dataStr;
    }

    public byte[] decrypt(byte[] dataStr){
        for (int i = dataStr.length - 1; i > 0; i--)
        {
            dataStr[i] = (byte) (dataStr[i] ^ dataStr[i - 1]);
        }
        dataStr[0] = (byte) (dataStr[0] ^ 0x12);
        return dataStr;
    }
}
