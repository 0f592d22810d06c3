package com.garnolio.icommunityqrcode.cipher;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encodes a QR payload as the community's codes carry it, for the tests. */
public class QrPayloads {

    public static String encrypt(String payload) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherDecryption.KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(payload.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
