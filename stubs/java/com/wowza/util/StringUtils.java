// Stand-in for the streaming server's API, which the server provides at run time: only what this project calls.
package com.wowza.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
