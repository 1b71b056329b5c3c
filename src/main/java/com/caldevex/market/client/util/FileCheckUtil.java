/*
 * Both methods ignore their argument: getFileCrc returns 0 and verifyCrc returns false.
 */
package com.caldevex.market.client.util;

public class FileCheckUtil {

    public static long getFileCrc(String filepath) {
        return 0l;
    }

    public static boolean verifyCrc(long crc) {
        return false;
    }

}
