/*
 * Builds a 12-character string from the 52 ASCII letters, upper and lower case, which gives 52^12
 * possible values.
 */
package com.garnolio.icommunityqrcode.utility;

import java.util.Random;

public class RandomGeneration {
    private static final int RANDOM_STRING_LENGTH = 12;
    private static final String CHAR_LIST = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String generateRandomString() {

        StringBuffer randStr = new StringBuffer();
        for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
            int number = getRandomNumber();
            char ch = CHAR_LIST.charAt(number);
            randStr.append(ch);
        }
        return randStr.toString();

    }

    private static int getRandomNumber() {
        // A new java.util.Random is created for every character; nextInt(52) returns 0 to 51,
        // always a valid index into CHAR_LIST.
        return new Random().nextInt(CHAR_LIST.length());
    }
}
