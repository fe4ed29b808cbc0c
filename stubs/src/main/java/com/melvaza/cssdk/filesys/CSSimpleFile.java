// Stand-in for the host's content-server API (not the real product): a file with content,
// extended attributes, revisions and a lock. Beside the file, the folder .<name>.cs holds
// attributes.properties, state.properties (revision, owner, lock) and a copy of each revision.
package com.melvaza.cssdk.filesys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public class CSSimpleFile extends CSFile {
    public CSSimpleFile(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 1;
    }

    public InputStream getInputStream(boolean unused) throws CSException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new CSException("Cannot read " + vpath, e);
        }
    }

    /** The new content is stored, as the next revision, when the stream is closed. */
    public OutputStream getOutputStream(boolean unused) throws CSException {
        checkWritable();
        return new ByteArrayOutputStream() {
            private boolean closed;

            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    commit(toByteArray());
                }
            }
        };
    }

    private void commit(byte[] content) throws IOException {
        Files.write(file.toPath(), content);
        Properties state;
        try {
            state = load("state.properties");
        } catch (CSException e) {
            throw new IOException(e);
        }
        int revision = Integer.parseInt(state.getProperty("revision", "0")) + 1;
        state.setProperty("revision", Integer.toString(revision));
        save("state.properties", state);
        Files.write(new File(sidecar(), Integer.toString(revision)).toPath(), content);
    }

    private void checkWritable() throws CSException {
        if (!isWritable()) {
            throw new CSException(vpath + " cannot be changed by " + client.getCurrentUser());
        }
    }

    /** Null when the file has no attribute of this name. */
    public CSExtendedAttribute getExtendedAttribute(String name) throws CSException {
        String value = load("attributes.properties").getProperty(name);
        return value == null ? null : new CSExtendedAttribute(name, value);
    }

    /** Adds or replaces the given attributes; the others stay. A null value removes one. */
    public void setExtendedAttributes(CSExtendedAttribute[] eas) throws CSException {
        Properties attributes = load("attributes.properties");
        for (CSExtendedAttribute ea : eas) {
            if (ea.getValue() == null) {
                attributes.remove(ea.getName());
            } else {
                attributes.setProperty(ea.getName(), ea.getValue());
            }
        }
        store("attributes.properties", attributes);
    }

    public void deleteExtendedAttributes(String[] names) throws CSException {
        Properties attributes = load("attributes.properties");
        for (String name : names) {
            attributes.remove(name);
        }
        store("attributes.properties", attributes);
    }

    /** The number of times the content was written; 0 for a file that was never written through the store. */
    public int getRevisionNumber() throws CSException {
        return Integer.parseInt(load("state.properties").getProperty("revision", "0"));
    }

    /** The content of an older revision; the spec ends with the revision number. */
    public CSFile getFileRevision(String spec) throws CSException {
        String number = spec.substring(spec.lastIndexOf('/') + 1);
        File copy = new File(sidecar(), number);
        if (!copy.isFile()) {
            throw new CSException("No revision " + number + " of " + vpath);
        }
        return new CSSimpleFile(client, new CSVPath(vpath + ";" + number), copy) {
            public boolean isWritable() {
                return false;
            }
        };
    }

    public CSUser getOwner() throws CSException {
        return new CSUser(load("state.properties").getProperty("owner", "unknown"));
    }

    void setOwner(CSUser owner) throws CSException {
        Properties state = load("state.properties");
        state.setProperty("owner", owner.getName());
        store("state.properties", state);
    }

    public boolean isLocked() throws CSException {
        return getLockOwner() != null;
    }

    public CSUser getLockOwner() throws CSException {
        String owner = load("state.properties").getProperty("lockOwner");
        return owner == null ? null : new CSUser(owner);
    }

    public void lock(String comment) throws CSException {
        checkWritable();
        Properties state = load("state.properties");
        state.setProperty("lockOwner", client.getCurrentUser().getName());
        state.setProperty("lockComment", comment == null ? "" : comment);
        store("state.properties", state);
    }

    public void unlock() throws CSException {
        checkWritable();
        Properties state = load("state.properties");
        state.remove("lockOwner");
        state.remove("lockComment");
        store("state.properties", state);
    }

    /** False in STAGING and while another user holds the lock. */
    public boolean isWritable() throws CSException {
        CSUser owner = getLockOwner();
        return super.isWritable() && (owner == null || owner.equals(client.getCurrentUser()));
    }

    private void store(String name, Properties p) throws CSException {
        try {
            save(name, p);
        } catch (IOException e) {
            throw new CSException("Cannot write " + name + " of " + vpath, e);
        }
    }

    private void save(String name, Properties p) throws IOException {
        sidecar().mkdirs();
        try (Writer out = new OutputStreamWriter(new java.io.FileOutputStream(new File(sidecar(), name)), "UTF-8")) {
            p.store(out, null);
        }
    }
}
