// Stand-in for the host's site runtime API (not the real product): per-session files of the editor:
// one folder per session below the root (system property livesite.workdir, default "work" in the
// working directory). Objects and page working copies are stored with Java serialization.
package com.melvaza.livesite.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.model.util.TempPage;

public class WorkingDirectory {
    private static final WorkingDirectory INSTANCE = new WorkingDirectory();

    public static WorkingDirectory getInstance() {
        return INSTANCE;
    }

    public File getRoot() {
        return new File(System.getProperty("livesite.workdir", "work"));
    }

    private File file(String session, String name) {
        return new File(new File(getRoot(), encode(session)), encode(name));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public void writeObject(String session, String name, Object value) throws IOException {
        File f = file(session, name);
        f.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(value);
        }
    }

    /** The stored object; an IOException when there is none. */
    public Object readObject(String session, String name) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(session, name)))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public boolean fileExists(String session, String name) {
        return file(session, name).isFile();
    }

    public void deleteFile(String session, String name) throws IOException {
        File f = file(session, name);
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    private static String tempName(CSVPath page) {
        return page + ".tmp";
    }

    public boolean tempExists(String session, CSVPath page) {
        return fileExists(session, tempName(page));
    }

    /** The session's working copy of the page; an IOException when there is none. */
    public TempPage readTempPage(CSClient client, CSVPath page, String siteVPath) throws IOException {
        return (TempPage) readObject(client.getContext().getSessionString(), tempName(page));
    }

    public void writeTempPage(CSClient client, TempPage tempPage, CSVPath page, boolean unused) throws IOException {
        writeObject(client.getContext().getSessionString(), tempName(page), tempPage);
    }

    public void deleteTempPage(String session, CSVPath page) {
        file(session, tempName(page)).delete();
    }
}
