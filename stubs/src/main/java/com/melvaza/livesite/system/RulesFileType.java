// Stand-in for the host's site-runtime API (not the real product): the kinds of rule file. A rule's
// name is its file's area-relative path without the extension ("rules/vip" for <area>/rules/vip.segment).
package com.melvaza.livesite.system;

import com.melvaza.cssdk.filesys.CSVPath;

public enum RulesFileType {
    SEGMENT(".segment");

    private final String extension;

    RulesFileType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public String getRuleName(String ruleVpath) {
        String rel = new CSVPath(ruleVpath).getAreaRelativePath().toString();
        rel = rel.startsWith("/") ? rel.substring(1) : rel;
        return rel.endsWith(extension) ? rel.substring(0, rel.length() - extension.length()) : rel;
    }
}
