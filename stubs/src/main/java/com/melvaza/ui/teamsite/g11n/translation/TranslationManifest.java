// Stand-in for the host's translation API (not the real product): the translation units of a job.
package com.melvaza.ui.teamsite.g11n.translation;

import java.util.ArrayList;
import java.util.List;

public class TranslationManifest {
    private final List<TranslationUnit> units = new ArrayList<TranslationUnit>();

    public List<TranslationUnit> getTranslationUnits() {
        return units;
    }
}
