// Stand-in for the host's globalization API (not the real product): the values of a file's
// G11N/Localizable attribute.
package com.melvaza.ui.teamsite.g11n.ea;

public enum Localizable {
    TRUE, FALSE;

    public String toString() {
        return name().toLowerCase();
    }
}
