// Stand-in for the host's content-server API (not the real product): a user's session on the
// content store. The store is a folder (system property cssdk.store.root, default "store" in the
// working directory); a vpath /<store>/<branch>/.../WORKAREA/<name>/<path> is the file
// <root>/<store>/<branch>/.../WORKAREA/<name>/<path>. Clients of one root share its content.
package com.melvaza.cssdk.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;

public class CSClient {
    private final CSUser user;
    private final File storeRoot;
    private final SessionContext context = new SessionContext();
    private final Root root = new Root();

    public CSClient(String userName) {
        this.user = new CSUser(userName);
        this.storeRoot = new File(System.getProperty("cssdk.store.root", "store"));
    }

    /** The folder that holds the stores. */
    public File getStoreRoot() {
        return storeRoot;
    }

    public SessionContext getContext() {
        return context;
    }

    public Root getRoot() {
        return root;
    }

    public CSUser getCurrentUser() {
        return user;
    }

    /** The file, directory or area root directory at the vpath, or null when there is none. */
    public CSFile getFile(CSVPath vpath) throws CSException {
        CSNode node = root.lookupByVPath(vpath);
        if (node instanceof com.melvaza.cssdk.filesys.CSArea) {
            return ((com.melvaza.cssdk.filesys.CSArea) node).getRootDir();
        }
        return node instanceof CSFile ? (CSFile) node : null;
    }

    /** The workarea that holds the vpath, or null. */
    public CSWorkarea getWorkarea(CSVPath vpath, boolean refresh) throws CSException {
        CSVPath area = vpath.getArea();
        CSNode node = area == null ? null : root.lookupByVPath(area);
        return node instanceof CSWorkarea ? (CSWorkarea) node : null;
    }

    /** The branch that holds the vpath, or null. */
    public CSBranch getBranch(CSVPath vpath, boolean refresh) throws CSException {
        CSVPath branch = vpath.getBranch();
        CSNode node = branch == null ? null : root.lookupByVPath(branch);
        return node instanceof CSBranch ? (CSBranch) node : null;
    }

    public Operation getOperation(String name, boolean create) throws CSException {
        return new Operation(name);
    }

    /** The session's state: its id and the named operation its changes belong to. */
    public static class SessionContext {
        private final String session = UUID.randomUUID().toString();
        private CSCompositeOperationContext operation;

        public String getSessionString() {
            return session;
        }

        public void setCompositeOperationContext(CSCompositeOperationContext operation) {
            this.operation = operation;
        }

        public CSCompositeOperationContext getCompositeOperationContext() {
            return operation;
        }
    }

    /** A named operation, such as "iw.livesite.edit.page". */
    public static class Operation {
        private final String name;

        public Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The top of the store: finds nodes by vpath and lists the stores. */
    public class Root {
        public CSNode lookupByVPath(CSVPath vpath) throws CSException {
            return CSNode.lookup(CSClient.this, vpath);
        }

        public CSStore[] getStores() throws CSException {
            List<CSStore> stores = new ArrayList<CSStore>();
            File[] dirs = storeRoot.listFiles();
            if (dirs != null) {
                java.util.Arrays.sort(dirs);
                for (File d : dirs) {
                    if (d.isDirectory() && !d.getName().startsWith(".")) {
                        stores.add((CSStore) CSNode.lookup(CSClient.this, new CSVPath("/" + d.getName())));
                    }
                }
            }
            return stores.toArray(new CSStore[stores.size()]);
        }
    }
}
