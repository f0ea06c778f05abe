package is.leap.android.core;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexUtils {
    /**
     * If regex is null or does not compile, currentValue is trimmed and compared exactly with
     * expectedValue; expectedValue itself is not trimmed. With a valid regex, expectedValue is not
     * used. Logging happens only for a non-null invalid pattern, or for a failed regex match.
     */
    public static boolean matchesWithFallback(String expectedValue, String regex, String currentValue) {
        if(isInvalidRegex(regex)) {
            boolean matched = currentValue != null && currentValue.trim().equals(expectedValue);
            if (regex != null) {
                String message = "Invalid Regex Pattern: " + regex;
                Logger.logLeapContextDebug(message);
                ContextFilter.logMessage(message);

                message = "Trying to match non regex value: " + expectedValue + " ,with current value: " + currentValue + " :matching: " + matched;
                Logger.logLeapContextDebug(message);
                ContextFilter.logMessage(message);
            }
            return matched;
        }

        boolean matched = matches(regex, currentValue);
        if(!matched) {
            String message = "Regex Pattern: " + regex + " ,with current value: " + currentValue + " :matching: " + matched;
            Logger.logLeapContextDebug(message);
            ContextFilter.logMessage(message);
        }
        return matched;
    }

    /**
     * Uses matches(), so the whole value must match: "ab" matches "ab" but not "abc". Null
     * arguments and bad patterns give false. The pattern is compiled again on every call.
     */
    public static boolean matches(String regex, String refValue) {
        if (regex == null || refValue == null) {
            return false;
        }

        Pattern p;
        try {
            p = Pattern.compile(regex);
        }
        catch (PatternSyntaxException e) {
            return false;
        }

        Matcher m = p.matcher(refValue);
        return m.matches();
    }

    /**
     * Needs non-null, non-empty data and a non-null lookupKey, otherwise returns null. An invalid
     * regex falls back to an exact lookup by lookupKey. A valid regex returns the first key it fully
     * matches, and that order follows the map's iteration order.
     */
    public static Set<String> findMatchingValue(Map<String, Set<String>> data, String lookupKey, String regex) {
        if (data == null || data.isEmpty() || lookupKey == null) {
            return null;
        }

        if(isInvalidRegex(regex)) {
            if(regex != null) {
                String message = "Invalid Regex: " + regex + " for: " + lookupKey;
                Logger.logLeapContextDebug(message);
                ContextFilter.logMessage(message);
            }
            return data.get(lookupKey);
        }

        for (Map.Entry<String, Set<String>> entry : data.entrySet()) {
            String key = entry.getKey();
            if (matches(regex, key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * A null regex counts as invalid.
     */
    public static boolean isInvalidRegex(String regex) {
        if(regex == null) return true;
        try {
            Pattern.compile(regex);
            return false;
        }
        catch (PatternSyntaxException e) {
            return true;
        }
    }
}
