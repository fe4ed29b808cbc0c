// Stand-in for the host's site runtime API (not the real product): text helpers.
package com.melvaza.livesite.common.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /** Replaces every occurrence of the literal text, ignoring case. */
    public static String replaceAllIgnoreCase(String text, String find, String replacement) {
        if (text == null || find == null || find.length() == 0) {
            return text;
        }
        return Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE).matcher(text)
                .replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }
}
