// Stand-in for the host's globalization API (not the real product): how far a rendition's
// translation has come (attribute G11N/TranslationStatus).
package com.melvaza.ui.teamsite.g11n.ea;

public enum TranslationStatus {
    UNTRANSLATED, IN_TRANSLATION, TRANSLATED
}
