// Stand-in for the host's site-runtime API (not the real product): old ids mapped to new ones, and
// applied to text where an old id stands as a whole word.
package com.melvaza.livesite.model.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReIdHelper {
    private final Map<String, String> ids = new LinkedHashMap<String, String>();

    public void rememberNewId(String oldId, String newId) {
        if (oldId != null && newId != null && !oldId.equals(newId)) {
            ids.put(oldId, newId);
        }
    }

    /** The new id for an old one, or null when none was remembered. */
    public String getNewId(String oldId) {
        return ids.get(oldId);
    }

    /** The text with every remembered old id that stands as a whole word replaced by its new id. */
    public String reId(String text) {
        if (text == null || ids.isEmpty()) {
            return text;
        }
        StringBuilder alternatives = new StringBuilder();
        for (String old : ids.keySet()) {
            alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(old));
        }
        Matcher m = Pattern.compile("(?<![\\w])(" + alternatives + ")(?![\\w])").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(ids.get(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
