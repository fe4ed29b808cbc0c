// Stand-in for the host's content-server API (not the real product): a directory of an area.
package com.melvaza.cssdk.filesys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.query.CSQuery;

public class CSDir extends CSFile {
    public CSDir(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 2;
    }

    public CSNode[] getChildren() throws CSException {
        return listChildren();
    }

    public CSArea getArea() throws CSException {
        return (CSArea) lookup(client, vpath.getArea());
    }

    /** Creates an empty file owned by the current user (with any missing folders of a name such as
     *  "news/today.page"); a taken name is refused. */
    public CSSimpleFile createChildSimpleFile(String name) throws CSException {
        if (!isWritable()) {
            throw new CSException(vpath + " cannot be changed");
        }
        File child = new File(file, name);
        try {
            child.getParentFile().mkdirs();
            if (!child.createNewFile()) {
                throw new CSObjectAlreadyExistsException(vpath.concat(name) + " already exists");
            }
        } catch (IOException e) {
            throw new CSException("Cannot create " + vpath.concat(name), e);
        }
        CSSimpleFile created = new CSSimpleFile(client, vpath.concat(name), child);
        created.setOwner(client.getCurrentUser());
        return created;
    }

    /** The nodes below this directory (all levels, or the children only) that the query selects. */
    public CSIterator getFiles(String query, int start, int count, boolean recursive) throws CSException {
        CSQuery q = CSQuery.parse(query);
        List<CSNode> found = new ArrayList<CSNode>();
        collect(this, recursive, found);
        List<CSNode> selected = new ArrayList<CSNode>();
        for (CSNode n : found) {
            if (q.matches(n)) {
                selected.add(n);
            }
        }
        q.sort(selected);
        return page(selected, start, count);
    }

    public CSIterator getFiles(String query, int start, int count) throws CSException {
        return getFiles(query, start, count, false);
    }

    /** The simple files below this directory whose whole name matches the pattern, in vpath order. */
    public CSIterator getFiles(int kinds, Object unused, int depth, String namePattern, int start, int count, boolean recursive) throws CSException {
        List<CSNode> found = new ArrayList<CSNode>();
        collect(this, recursive, found);
        List<CSNode> selected = new ArrayList<CSNode>();
        for (CSNode n : found) {
            if (n.getKind() == 1 && n.getName().matches(namePattern)) {
                selected.add(n);
            }
        }
        return page(selected, start, count);
    }

    private static void collect(CSNode dir, boolean recursive, List<CSNode> into) throws CSException {
        for (CSNode child : dir.getChildren()) {
            into.add(child);
            if (recursive && child.getKind() == 2) {
                collect(child, true, into);
            }
        }
    }

    private static CSIterator page(List<CSNode> nodes, int start, int count) {
        int from = Math.min(Math.max(start, 0), nodes.size());
        int to = count < 0 ? nodes.size() : (int) Math.min((long) from + count, nodes.size());
        return new CSIterator(new ArrayList<CSNode>(nodes.subList(from, to)));
    }
}
