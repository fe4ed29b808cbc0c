// Stand-in for the host's site runtime API (not the real product): content, extended attributes and
// lookups on content-store nodes. Content is UTF-8 text; an object attribute holds the Base64 of the
// object's Java serialization.
package com.melvaza.livesite.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;

public class NodeHelper {
    public static String readFileData(CSSimpleFile file) throws CSException {
        try (InputStream in = file.getInputStream(true)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CSException("Cannot read " + file.getVPath(), e);
        }
    }

    /** The content of the given revision; 0 or less is the current content. */
    public static String readFileData(CSSimpleFile file, long version) throws CSException {
        return readFileData(version <= 0 ? file : (CSSimpleFile) file.getFileRevision(Long.toString(version)));
    }

    public static void writeFileData(CSSimpleFile file, String data) throws CSException {
        try (OutputStream out = file.getOutputStream(true)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CSException("Cannot write " + file.getVPath(), e);
        }
    }

    /** Null when the file has no such attribute. */
    public static String getStringEA(CSSimpleFile file, String name) throws CSException {
        CSExtendedAttribute attribute = file.getExtendedAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    /** A null value removes the attribute. */
    public static void setStringEA(CSSimpleFile file, String name, String value) throws CSException {
        file.setExtendedAttributes(new CSExtendedAttribute[] { new CSExtendedAttribute(name, value) });
    }

    public static void setObjectEA(CSSimpleFile file, String name, Object value) throws CSException {
        if (value == null) {
            setStringEA(file, name, null);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            setStringEA(file, name, Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (IOException e) {
            throw new CSException("Cannot store attribute " + name + " of " + file.getVPath(), e);
        }
    }

    /** The object setObjectEA stored, or null. */
    public static Object getObjectEA(CSSimpleFile file, String name) throws CSException {
        String value = getStringEA(file, name);
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new CSException("Cannot read attribute " + name + " of " + file.getVPath(), e);
        }
    }

    /** The directory at the vpath, creating it and any missing parents in its workarea. */
    public static CSDir createDir(CSClient client, CSVPath vpath) throws CSException {
        CSWorkarea area = client.getWorkarea(vpath, true);
        if (area == null) {
            throw new CSException("Not in a workarea: " + vpath);
        }
        return area.createDirectory(vpath.getAreaRelativePath());
    }

    /** The file at the path, with its parent directories created; an existing file is returned as it is. */
    public static CSSimpleFile createFile(CSWorkarea area, CSAreaRelativePath path) throws CSException {
        CSFile existing = area.getFile(path);
        if (existing instanceof CSSimpleFile) {
            return (CSSimpleFile) existing;
        }
        CSVPath vpath = area.getVPath().concat(path.toString());
        CSDir parent = area.createDirectory(vpath.getParentPath().getAreaRelativePath());
        return parent.createChildSimpleFile(vpath.getName());
    }

    /** True when the file is absent or may be written. */
    public static boolean canWriteFile(CSWorkarea area, CSAreaRelativePath path) throws CSException {
        CSFile file = area.getFile(path);
        return file == null || file.isWritable();
    }

    public static boolean fileExists(String vpath, CSClient client) throws CSException {
        CSNode node = client.getRoot().lookupByVPath(new CSVPath(vpath));
        return node != null && !(node instanceof CSHole);
    }

    public static boolean fileLocked(String vpath, CSClient client) throws CSException {
        CSNode node = client.getRoot().lookupByVPath(new CSVPath(vpath));
        return node instanceof CSSimpleFile && ((CSSimpleFile) node).isLocked();
    }

    /** A directory itself, an area's root directory, a file's parent directory; null stays null. */
    public static CSDir getDir(CSNode node) throws CSException {
        if (node instanceof CSDir) {
            return (CSDir) node;
        }
        if (node instanceof CSArea) {
            return ((CSArea) node).getRootDir();
        }
        return node == null ? null : node.getParent();
    }

    /** This store removes files outright, so a node never moves: it is returned as it is. */
    public static CSNode getMovedNode(CSNode node, CSClient client) throws CSException {
        return node;
    }
}
