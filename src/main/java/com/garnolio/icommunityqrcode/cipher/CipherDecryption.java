package com.garnolio.icommunityqrcode.cipher;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Undoes the QR payload encoding: Base64 text of the UTF-8 payload encrypted with AES
 * (ECB, PKCS5 padding) under the community's key.
 */
public class CipherDecryption {

    static final byte[] KEY = "iCommunityGateQR".getBytes();

    public byte[] decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
    }
}
