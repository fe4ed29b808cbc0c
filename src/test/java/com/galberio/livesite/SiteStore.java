/*
 * Builds a throwaway content store in a folder for tests. The constructor sets system properties
 * to the folder, and tests make the store before they take a context. The `areas` method makes
 * area directories, and `owner` writes a workarea's owner into a properties file beside it. The
 * `file` method writes content and extended attributes through the client as user "author". The
 * static `names` and `context` methods help with assertions and with getting a context for a user.
 */
package com.galberio.livesite;

import java.io.File;
import java.util.List;
import java.util.Properties;

import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.util.NodeHelper;

/** A content store in a folder for the site-layer tests; the settings point the stand-ins at it. */
public class SiteStore {
    public final File root;

    /**
     * System properties are JVM-wide and are not cleared here, so each new store replaces the root
     * set by the one before.
     */
    public SiteStore(File root) {
        this.root = root;
        System.setProperty("cssdk.store.root", root.getPath());
        System.setProperty("livesite.workdir", new File(root, ".work").getPath());
    }

    /** Creates the workareas and staging areas (and their branches). */
    public SiteStore areas(String... vpaths) {
        for (String v : vpaths) {
            // mkdirs also makes missing parent folders, and its result is ignored, so listing an
            // area that already exists is harmless.
            new File(root, v).mkdirs();
        }
        return this;
    }

    public SiteStore owner(String workarea, String user) throws Exception {
        // The regex swaps the last path segment for a hidden attributes folder. For example,
        // "/default/main/WORKAREA/mine" becomes
        // "/default/main/WORKAREA/.mine.cs/state.properties".
        File state = new File(root, workarea.replaceAll("([^/]+)$", ".$1.cs/state.properties"));
        state.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("owner", user);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(state)) {
            p.store(out, null);
        }
        return this;
    }

    /** Writes the file (folders made as needed) with the attributes given as "name=value". */
    public CSSimpleFile file(String vpath, String content, String... attributes) throws Exception {
        CSClient client = new CSClient("author");
        CSVPath path = new CSVPath(vpath);
        // The area is resolved from the vpath itself, so the vpath must lie inside an area created
        // with areas.
        CSSimpleFile file = NodeHelper.createFile(client.getWorkarea(path, false), path.getAreaRelativePath());
        NodeHelper.writeFileData(file, content);
        for (String a : attributes) {
            // The split is at the first '=', so a value may itself hold '='. An attribute with no
            // '=' gives -1 here and makes substring throw.
            int eq = a.indexOf('=');
            NodeHelper.setStringEA(file, a.substring(0, eq), a.substring(eq + 1));
        }
        return file;
    }

    /** The names of file-list items, space-separated. */
    public static String names(List<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            // Each item must be a FileListItem or the cast throws. Names are joined in list order
            // with single spaces.
            sb.append(sb.length() == 0 ? "" : " ").append(((FileListItem) o).getName());
        }
        return sb.toString();
    }

    public static LiveSiteContextUPS context(String user) {
        // Each call builds a new client for the given user, which lets tests act as a second user
        // such as "bob".
        return LiveSiteContextUPS.getInstance(new CSClient(user));
    }
}
