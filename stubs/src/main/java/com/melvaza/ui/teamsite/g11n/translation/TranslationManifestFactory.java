// Stand-in for the host's translation API (not the real product): reads a manifest file (UTF-8).
// A line "unit [label]" starts a unit (the label, e.g. its source vpath, is not kept); each
// following "<locale>=<target vpath>" line adds a target to it. Blank lines and "#" lines are skipped.
package com.melvaza.ui.teamsite.g11n.translation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.melvaza.cssdk.filesys.CSVPath;

public class TranslationManifestFactory {

    public static TranslationManifest getInstance(File file) throws InstantiationFailureException {
        TranslationManifest manifest = new TranslationManifest();
        TranslationUnit unit = null;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                } else if (line.equals("unit") || line.startsWith("unit ")) {
                    unit = new TranslationUnit();
                    manifest.getTranslationUnits().add(unit);
                } else if (unit != null && eq > 0) {
                    unit.getTargets().put(line.substring(0, eq).trim(), new CSVPath(line.substring(eq + 1).trim()));
                } else {
                    throw new IOException("Not a unit or target line: " + line);
                }
            }
        } catch (IOException e) {
            throw new InstantiationFailureException("Cannot read translation manifest " + file, e);
        }
        return manifest;
    }
}
