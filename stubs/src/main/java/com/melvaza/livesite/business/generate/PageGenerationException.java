// Stand-in for the host's page-generation API (not the real product): pages that cannot be
// generated, with a code (20: pages with collisions, 6868: destinations that cannot be written).
package com.melvaza.livesite.business.generate;

import java.util.Set;

public class PageGenerationException extends RuntimeException {
    private final int code;
    private final Set pages;

    public PageGenerationException(int code, Set pages) {
        super("Page generation refused (" + code + ") for " + pages);
        this.code = code;
        this.pages = pages;
    }

    public int getCode() {
        return code;
    }

    public Set getPages() {
        return pages;
    }
}
