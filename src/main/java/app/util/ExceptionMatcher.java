/*
 * Decides whether a URL is excluded from a rule: each entry of the except array is compiled as a
 * regular expression and searched anywhere in the URL; a null array excludes nothing.
 */
package app.util;

import java.util.regex.Pattern;

import org.json.JSONArray;

public final class ExceptionMatcher {
    private ExceptionMatcher() {}

    /**
     * Whether any of the rule's "except" patterns is found in the URL.
     */
    public static boolean matchesAny(JSONArray except, String url) {
        if (except != null) {
            for (int i = 0; i < except.length(); i++) {
                if (Pattern.compile(except.optString(i)).matcher(url).find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
