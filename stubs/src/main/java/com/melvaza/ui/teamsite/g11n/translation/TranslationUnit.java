// Stand-in for the host's translation API (not the real product): one file sent for translation
// and the vpaths its translations go to, by target locale.
package com.melvaza.ui.teamsite.g11n.translation;

import java.util.LinkedHashMap;
import java.util.Map;

import com.melvaza.cssdk.filesys.CSVPath;

public class TranslationUnit {
    private final Map<String, CSVPath> targets = new LinkedHashMap<String, CSVPath>();

    /** Target locale to target vpath, in manifest order. */
    public Map<String, CSVPath> getTargets() {
        return targets;
    }
}
