/*
 * Generates random UUID strings, with or without dashes, and tests strings for being null or
 * empty.
 */
package is.leap.android.core.util;

import java.util.UUID;

public class StringUtils {

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getRandomUUIDWithoutDash() {
        // Removing the four dashes leaves only the 32 hex digits.
        return getRandomUUID().replace("-", "");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullAndNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
