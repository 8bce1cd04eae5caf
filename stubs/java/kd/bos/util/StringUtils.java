package kd.bos.util;

/**
 * Stand-in for the platform's string helpers, which are not served: hands on to commons-lang3.
 */
public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }
}
