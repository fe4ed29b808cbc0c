// Stand-in for the host's content-server API (not the real product): any node of the store.
// Kinds: 1 simple file, 2 directory, 3 hole, 6 branch, 7 store, 10 workarea, 12 staging.
// Names starting with "." are the store's own bookkeeping and never listed.
package com.melvaza.cssdk.filesys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public abstract class CSNode {
    protected final CSClient client;
    protected final CSVPath vpath;
    protected final File file;

    protected CSNode(CSClient client, CSVPath vpath, File file) {
        this.client = client;
        this.vpath = vpath;
        this.file = file;
    }

    /** The node at the vpath, or null when there is none. */
    public static CSNode lookup(CSClient client, CSVPath vpath) {
        CSVPath local = vpath.getPathNoServer();
        if (!local.toString().startsWith("/")) {
            return null;
        }
        File f = new File(client.getStoreRoot(), local.toString().substring(1));
        if (!f.exists() || vpath.getName().startsWith(".")) {
            return null;
        }
        CSVPath area = vpath.getArea();
        if (area != null) {
            if (area.equals(vpath)) {
                return vpath.getAreaName().equals("STAGING") ? new CSStaging(client, vpath, f) : new CSWorkarea(client, vpath, f);
            }
            return f.isDirectory() ? new CSDir(client, vpath, f) : new CSSimpleFile(client, vpath, f);
        }
        if (vpath.getStore() != null && vpath.getStore().equals(vpath)) {
            return new CSStore(client, vpath, f);
        }
        String name = vpath.getName();
        if (vpath.getBranch() != null && f.isDirectory() && !name.equals("WORKAREA") && !name.equals("STAGING")) {
            return new CSBranch(client, vpath, f);
        }
        return null;
    }

    public CSVPath getVPath() {
        return vpath;
    }

    public abstract int getKind();

    public String getName() throws CSException {
        return vpath.getName();
    }

    public boolean isReadable() throws CSException {
        return file.canRead();
    }

    /** Nothing in STAGING can be changed directly. */
    public boolean isWritable() throws CSException {
        return !"STAGING".equals(vpath.getAreaName());
    }

    /** The directory that holds this node: for an item at the top of an area, the area's root directory. */
    public CSDir getParent() throws CSException {
        CSVPath parent = vpath.getParentPath();
        if (parent == null || vpath.getArea() == null || vpath.getArea().equals(vpath)) {
            return null;
        }
        CSNode node = lookup(client, parent);
        return node instanceof CSArea ? ((CSArea) node).getRootDir() : (CSDir) node;
    }

    public CSNode[] getChildren() throws CSException {
        return new CSNode[0];
    }

    /** The listed children of a folder, in name order. */
    protected CSNode[] listChildren() {
        List<CSNode> nodes = new ArrayList<CSNode>();
        String[] names = file.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                CSNode node = name.startsWith(".") ? null : lookup(client, vpath.concat(name));
                if (node != null) {
                    nodes.add(node);
                }
            }
        }
        return nodes.toArray(new CSNode[nodes.size()]);
    }

    /** The local folder that holds this node's attributes, state and older revisions. */
    protected File sidecar() {
        return new File(file.getParentFile(), "." + file.getName() + ".cs");
    }

    /** The named properties file of the sidecar; empty when there is none. */
    protected Properties load(String name) throws CSException {
        Properties p = new Properties();
        File f = new File(sidecar(), name);
        if (f.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
                p.load(in);
            } catch (IOException e) {
                throw new CSException("Cannot read " + f.getName() + " of " + vpath, e);
            }
        }
        return p;
    }

    public String toString() {
        return vpath.toString();
    }

    public boolean equals(Object o) {
        return o instanceof CSNode && ((CSNode) o).vpath.equals(vpath);
    }

    public int hashCode() {
        return vpath.hashCode();
    }
}
