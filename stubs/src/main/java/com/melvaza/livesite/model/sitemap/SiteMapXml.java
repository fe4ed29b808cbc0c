// Stand-in for the host's site-runtime API (not the real product): a site map kept as a dom4j document,
// <site-map id next><segment id [default|rule] enabled priority><node id group label page alias ...>.
// Its id is the base-36 form of the site id; node ids are "<site-map id>-<n>". Nodes sharing a group
// (copies of a story in other segments) are linked: edits reach every node of the group. Methods take
// plain ids or the UI ids of ReadOnlyNodeTreeXml, and the UI documents carry UI ids.
package com.melvaza.livesite.model.sitemap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.util.ReIdHelper;

public class SiteMapXml implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] DETAILS = {"label", "description", "page", "alias", "target"};

    private final Document doc;
    private final String vpath;
    private transient Map<String, SiteSegment> siteSegments;

    public SiteMapXml(Document doc, String vpath) {
        this.doc = doc;
        this.vpath = vpath;
    }

    /** A deep copy of another site map, kept at another vpath. */
    public SiteMapXml(SiteMapXml other, String newVpath) {
        this((Document) other.doc.clone(), newVpath);
    }

    /** An empty site map for a site (base-10 id). */
    public SiteMapXml(String vpath, long siteId) {
        this(DocumentHelper.createDocument(), vpath);
        doc.addElement("site-map").addAttribute("id", UniqueIDGenerator.convert10to36(String.valueOf(siteId)))
                .addAttribute("next", "1");
    }

    public String getId() {
        return root().attributeValue("id");
    }

    public void setId(String id) {
        root().addAttribute("id", id);
    }

    public String getSiteMapId() {
        return getId();
    }

    public String getVPath() {
        return vpath;
    }

    public Document getDocument() {
        return doc;
    }

    // ---- reading, UI documents ----

    /** {@code <segments><site id><segment id default enabled priority child-count><label/><description/>}. */
    public Document getSegmentsForUi() {
        Document ui = DocumentHelper.createDocument();
        Element site = ui.addElement("segments").addElement("site").addAttribute("id", getId());
        for (Element s : segments()) {
            Segment seg = segment(s);
            Element e = site.addElement("segment").addAttribute("id", uiId(s))
                    .addAttribute("default", String.valueOf(isDefault(s)))
                    .addAttribute("enabled", s.attributeValue("enabled"))
                    .addAttribute("priority", s.attributeValue("priority"))
                    .addAttribute("child-count", String.valueOf(s.elements().size()));
            e.addElement("label").setText(isDefault(s) ? "" : seg.getLabel());
            e.addElement("description").setText(isDefault(s) || seg.getDescription() == null ? "" : seg.getDescription());
        }
        return ui;
    }

    public Document getChildrenForUi(String nodeId) {
        return getChildrenForUi(Collections.singletonList(nodeId));
    }

    /** {@code <nodes>} with a node for each id that exists, holding its children. */
    public Document getChildrenForUi(Collection<String> nodeIds) {
        Document ui = DocumentHelper.createDocument();
        Element nodes = ui.addElement("nodes");
        for (String id : nodeIds) {
            Element e = find(id);
            if (e != null) {
                Element parent = uiNode(nodes, e);
                for (Element child : e.elements()) {
                    uiNode(parent, child);
                }
            }
        }
        return ui;
    }

    /** All fields of a node or segment; a node's page also as a vpath below the site folder. */
    public Document getDetailsDocument(String nodeId, String siteDirVpath) {
        Element e = get(nodeId);
        Document ui = DocumentHelper.createDocument();
        Element d = ui.addElement(e.getName()).addAttribute("id", uiId(e));
        if (isSegment(e)) {
            Segment seg = segment(e);
            d.addAttribute("default", String.valueOf(isDefault(e))).addAttribute("enabled", e.attributeValue("enabled"))
                    .addAttribute("priority", e.attributeValue("priority"));
            d.addElement("rule").setText(seg.getName());
            d.addElement("label").setText(seg.getLabel());
            d.addElement("description").setText(seg.getDescription() == null ? "" : seg.getDescription());
            return ui;
        }
        for (String name : DETAILS) {
            if (e.attributeValue(name) != null) {
                d.addElement(name).setText(e.attributeValue(name));
            }
        }
        if (e.attributeValue("page") != null) {
            d.addElement("page-vpath").setText(siteDirVpath + "/" + e.attributeValue("page") + ".page");
        }
        d.addElement("segment").setText(uiId(segmentOf(e)));
        d.addElement("linked").setText(String.valueOf(linked(e).size()));
        return ui;
    }

    public boolean isSegmentId(String id) {
        Element e = find(id);
        return e != null && isSegment(e);
    }

    public SiteMapNode getNodeDetails(String nodeId) {
        Element e = get(nodeId);
        SiteMapNode n = new SiteMapNode();
        n.setId(e.attributeValue("id"));
        n.setLabel(isSegment(e) ? segment(e).getLabel() : e.attributeValue("label"));
        n.setDescription(e.attributeValue("description"));
        n.setPage(e.attributeValue("page"));
        n.setAlias(e.attributeValue("alias"));
        n.setTarget(e.attributeValue("target"));
        return n;
    }

    /** A new list of the children's details. */
    public List<SiteMapNode> getChildrenNodes(String nodeId) {
        List<SiteMapNode> list = new ArrayList<SiteMapNode>();
        for (Element child : get(nodeId).elements()) {
            list.add(getNodeDetails(child.attributeValue("id")));
        }
        return list;
    }

    /** The target exists and the position (-1: last) is one of its child slots. */
    public boolean isDestinationAllowed(String targetId, int position) {
        Element t = find(targetId);
        return t != null && position >= -1 && position <= t.elements().size();
    }

    // ---- linkage ----

    public boolean hasLinkage(String nodeId) {
        Element e = find(nodeId);
        return e != null && !linked(e).isEmpty();
    }

    public Collection<String> getBreakLinkageIds(String nodeId) {
        List<String> ids = new ArrayList<String>();
        for (Element e : linked(get(nodeId))) {
            ids.add(uiId(e));
        }
        return ids;
    }

    public Document getBreakLinkageNodesForUi(String nodeId) {
        return nodesDoc(getBreakLinkageIds(nodeId));
    }

    /** Null when the move leaves linkage intact; else the nodes linked to the target, to decide on. */
    public List<String> getMoveBreakLinkageIds(String nodeId, String targetId, int position) {
        if (!hasLinkage(nodeId) || !hasLinkage(targetId)) {
            return null;
        }
        return new ArrayList<String>(getBreakLinkageIds(targetId));
    }

    public Document getMoveBreakLinkageDoc(String targetId, List<String> ids) {
        Document ui = nodesDoc(ids);
        ui.getRootElement().addAttribute("target", uiId(get(targetId)));
        return ui;
    }

    /** The non-modify nodes leave their group and form a new one. */
    public void breakLinkageBetweenGroups(Collection<String> modify, Collection<String> nonModify, SiteMapOperation op) {
        regroup(leftOut(modify, nonModify), op);
    }

    /** As between groups; the moved node's copies beside the left-out targets stay and leave its group. */
    public void breakLinkageForMove(Collection<String> modify, Collection<String> nonModify, SiteMapOperation.Move op) {
        List<Element> broken = leftOut(modify, nonModify);
        regroup(broken, op);
        Set<Element> segments = new HashSet<Element>();
        for (Element e : broken) {
            segments.add(segmentOf(e));
        }
        List<Element> left = new ArrayList<Element>();
        for (Element e : linked(get(op.nodeId))) {
            if (segments.contains(segmentOf(e))) {
                left.add(e);
            }
        }
        regroup(left, op);
    }

    // ---- edits ----

    public void updateNodeDetails(SiteMapOperation.Update op) {
        for (Element e : withLinked(get(op.nodeId))) {
            setDetails(e, op.details);
            op.touched.add(uiId(e.getParent()));
        }
    }

    /** Moves the node; where a node linked to the target has a copy of the node beside it, that moves too. */
    public void moveNode(SiteMapOperation.Move op) {
        Element n = get(op.nodeId);
        Element t = get(op.targetId);
        List<Element> copies = linked(n);
        move(n, t, op);
        for (Element t2 : linked(t)) {
            for (Element n2 : copies) {
                if (segmentOf(n2) == segmentOf(t2)) {
                    move(n2, t2, op);
                }
            }
        }
    }

    /** Moves the node alone; it and its subtree leave their groups. */
    public void moveNodeBreakingLinkage(SiteMapOperation.Move op) {
        Element n = get(op.nodeId);
        move(n, get(op.targetId), op);
        for (Element e : subtree(n)) {
            if (!linked(e).isEmpty()) {
                e.addAttribute("group", nextId());
            }
        }
    }

    /** Copies the subtree (new ids, new groups) under the target and the nodes linked to it. */
    public void copyNode(SiteMapOperation.Copy op) {
        Element n = get(op.nodeId);
        Map<String, String> groups = new HashMap<String, String>();
        for (Element t : withLinked(get(op.targetId))) {
            insert(t, copyOf(n, groups), op.position, op);
        }
    }

    /** A new node under the target and under each node linked to it; the new nodes form one group. */
    public void createNewNode(SiteMapOperation.Create op) {
        String group = null;
        for (Element t : withLinked(get(op.targetId))) {
            String id = nextId();
            group = group == null ? id : group;
            Element e = DocumentHelper.createElement("node").addAttribute("id", id).addAttribute("group", group);
            setDetails(e, op.details);
            insert(t, e, op.position, op);
        }
    }

    public void deleteNode(SiteMapOperation.Delete op) {
        Element n = get(op.nodeId);
        if (isSegment(n)) {
            throw new IllegalArgumentException("A segment is not a node: " + op.nodeId);
        }
        for (Element e : withLinked(n)) {
            op.touched.add(uiId(e.getParent()));
            e.detach();
        }
    }

    // ---- segments ----

    /** The segments other than the default, by id, in document order; changes are kept by updateSegments(). */
    public Map<String, SiteSegment> getSiteSegments() {
        if (siteSegments == null) {
            siteSegments = new LinkedHashMap<String, SiteSegment>();
            for (Element s : segments()) {
                if (!isDefault(s)) {
                    siteSegments.put(s.attributeValue("id"), new SiteSegment(new Segment(s.attributeValue("id"),
                            s.attributeValue("rule")), null, Boolean.parseBoolean(s.attributeValue("enabled")),
                            Integer.parseInt(s.attributeValue("priority"))));
                }
            }
        }
        return siteSegments;
    }

    /** Adds an enabled segment, last in priority, holding a linked copy of the default segment's tree. */
    public void addSegment(Segment segment) {
        int priority = 0;
        for (SiteSegment ss : getSiteSegments().values()) {
            priority = Math.max(priority, ss.getPriority() + 1);
        }
        Element s = root().addElement("segment").addAttribute("id", segment.getId())
                .addAttribute("rule", segment.getName()).addAttribute("enabled", "true")
                .addAttribute("priority", String.valueOf(priority));
        Element def = find(Segment.DEFAULT.getId());
        if (def != null) {
            for (Element n : def.elements()) {
                s.add(copyOf(n, null));
            }
        }
        getSiteSegments().put(segment.getId(), new SiteSegment(segment, null, true, priority));
    }

    /** Writes the enabled flags and priorities of the getSiteSegments() objects back. */
    public void updateSegments() {
        for (Map.Entry<String, SiteSegment> en : getSiteSegments().entrySet()) {
            Element s = find(en.getKey());
            if (s != null) {
                s.addAttribute("enabled", String.valueOf(en.getValue().isEnabled()));
                s.addAttribute("priority", String.valueOf(en.getValue().getPriority()));
            }
        }
    }

    /** Removes the segments (never the default) whose id or rule name is the key. */
    public boolean deleteSegment(String key) {
        String k = ReadOnlyNodeTreeXml.getNormalId(key);
        boolean changed = false;
        for (Element s : segments()) {
            if (!isDefault(s) && (k.equals(s.attributeValue("id")) || k.equals(s.attributeValue("rule")))) {
                s.detach();
                getSiteSegments().remove(s.attributeValue("id"));
                changed = true;
            }
        }
        return changed;
    }

    /** The ids of the segments other than the default. */
    public List<String> getSegmentIds() {
        return new ArrayList<String>(getSiteSegments().keySet());
    }

    /** Adds the default segment, first, if missing; returns its id. */
    public String addDefaultSegment() {
        if (find(Segment.DEFAULT.getId()) == null) {
            root().elements().add(0, DocumentHelper.createElement("segment").addAttribute("id", Segment.DEFAULT.getId())
                    .addAttribute("default", "true").addAttribute("enabled", "true").addAttribute("priority", "-1"));
        }
        return Segment.DEFAULT.getId();
    }

    public boolean hasPrioritizedSegments() {
        return !getPrioritizedSegments().isEmpty();
    }

    /** The segment that is, or holds, the node. */
    public SiteSegment getNodeSegment(String segmentUiId) {
        Element s = segmentOf(get(segmentUiId));
        return isDefault(s) ? new SiteSegment(Segment.DEFAULT, null, true, -1) : getSiteSegments().get(s.attributeValue("id"));
    }

    /** The enabled segments (Segment objects), by priority. */
    public List<Segment> getPrioritizedSegments() {
        List<SiteSegment> enabled = new ArrayList<SiteSegment>();
        for (SiteSegment ss : getSiteSegments().values()) {
            if (ss.isEnabled()) {
                enabled.add(ss);
            }
        }
        enabled.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        List<Segment> list = new ArrayList<Segment>();
        for (SiteSegment ss : enabled) {
            list.add(ss.getSegment());
        }
        return list;
    }

    /** Takes each listed SiteSegment's enabled flag, and its place in the list as priority. */
    public boolean prioritizeSegments(Collection<?> segments) {
        boolean changed = false;
        int priority = 0;
        for (Object o : segments) {
            SiteSegment in = (SiteSegment) o;
            SiteSegment mine = getSiteSegments().get(ReadOnlyNodeTreeXml.getNormalId(in.getSegment().getId()));
            if (mine != null && (mine.isEnabled() != in.isEnabled() || mine.getPriority() != priority)) {
                mine.setEnabled(in.isEnabled());
                mine.setPriority(priority);
                changed = true;
            }
            priority++;
        }
        updateSegments();
        return changed;
    }

    /** A rule file moved: segments on the old rule name take the new one. */
    public boolean updateSegmentPath(String oldRuleName, String newRuleName) {
        boolean changed = false;
        for (Element s : segments()) {
            if (oldRuleName.equals(s.attributeValue("rule"))) {
                s.addAttribute("rule", newRuleName);
                getSiteSegments().get(s.attributeValue("id")).getSegment().setName(newRuleName);
                changed = true;
            }
        }
        return changed;
    }

    // ---- pages, aliases, ids ----

    public void addPageToNode(String nodeId, String pageRelativePath) {
        Element e = get(nodeId);
        if (isSegment(e)) {
            throw new IllegalArgumentException("A segment links no page: " + nodeId);
        }
        e.addAttribute("page", pageRelativePath);
    }

    public boolean hasNodesLinkedToPage(String pageName) {
        return !pageNodes(pageName).isEmpty();
    }

    public void clearLinksToPage(String pageName) {
        for (Element e : pageNodes(pageName)) {
            e.addAttribute("page", null);
        }
    }

    public void updateLinksToPage(String oldPageName, String newPageName) {
        for (Element e : pageNodes(oldPageName)) {
            e.addAttribute("page", newPageName);
        }
    }

    /** The aliases of the segment's nodes: alias, node label, type "segment", node id. */
    public Set<ReservedAliasTerm> getSegmentAliases(String segmentId) {
        Set<ReservedAliasTerm> terms = new HashSet<ReservedAliasTerm>();
        Element s = find(segmentId);
        if (s != null && isSegment(s)) {
            for (Element e : subtree(s)) {
                if (e != s && e.attributeValue("alias") != null) {
                    terms.add(new ReservedAliasTerm(e.attributeValue("alias"), e.attributeValue("label"), "segment",
                            e.attributeValue("id")));
                }
            }
        }
        return terms;
    }

    /** Each node keeps the id it has now as its master id (one it already has stays). */
    public void applyMasterIds() {
        for (Element e : allNodes()) {
            if (e.attributeValue("master-id") == null) {
                e.addAttribute("master-id", e.attributeValue("id"));
            }
        }
    }

    /** Takes the new id the helper has for this site map's id, in the node and group ids too. */
    public void reId(ReIdHelper helper) {
        String old = getId();
        String id = helper.getNewId(old);
        if (id == null) {
            return;
        }
        setId(id);
        for (Element e : allNodes()) {
            for (String a : new String[] {"id", "group"}) {
                String v = e.attributeValue(a);
                if (v != null && v.startsWith(old + "-")) {
                    e.addAttribute(a, id + v.substring(old.length()));
                }
            }
        }
    }

    public String toString() {
        return vpath + " (" + getId() + ")";
    }

    // ---- helpers ----

    private Element root() {
        return doc.getRootElement();
    }

    private List<Element> segments() {
        return new ArrayList<Element>(root().elements("segment"));
    }

    private static boolean isSegment(Element e) {
        return e.getName().equals("segment");
    }

    private static boolean isDefault(Element s) {
        return Boolean.parseBoolean(s.attributeValue("default"));
    }

    private Segment segment(Element s) {
        return isDefault(s) ? Segment.DEFAULT : getSiteSegments().get(s.attributeValue("id")).getSegment();
    }

    private static String uiId(Element e) {
        return ReadOnlyNodeTreeXml.getUiId(e.getName(), e.attributeValue("id"));
    }

    /** The non-modify nodes whose ids are not among the modify ones. */
    private List<Element> leftOut(Collection<String> modify, Collection<String> nonModify) {
        Set<String> keep = new HashSet<String>();
        for (String id : modify) {
            keep.add(ReadOnlyNodeTreeXml.getNormalId(id));
        }
        List<Element> left = new ArrayList<Element>();
        for (String id : nonModify) {
            if (!keep.contains(ReadOnlyNodeTreeXml.getNormalId(id))) {
                left.add(get(id));
            }
        }
        return left;
    }

    private List<Element> allNodes() {
        List<Element> list = new ArrayList<Element>();
        for (Node n : root().selectNodes("//node")) {
            list.add((Element) n);
        }
        return list;
    }

    /** The segment or node with the id (plain or UI), or null. */
    private Element find(String id) {
        String k = ReadOnlyNodeTreeXml.getNormalId(id);
        if (k == null) {
            return null;
        }
        for (Element s : segments()) {
            if (k.equals(s.attributeValue("id"))) {
                return s;
            }
        }
        for (Element e : allNodes()) {
            if (k.equals(e.attributeValue("id"))) {
                return e;
            }
        }
        return null;
    }

    private Element get(String id) {
        Element e = find(id);
        if (e == null) {
            throw new IllegalArgumentException("No node " + id + " in " + vpath);
        }
        return e;
    }

    private static Element segmentOf(Element e) {
        while (!isSegment(e)) {
            e = e.getParent();
        }
        return e;
    }

    private static List<Element> subtree(Element e) {
        List<Element> list = new ArrayList<Element>();
        list.add(e);
        for (Element child : e.elements()) {
            list.addAll(subtree(child));
        }
        return list;
    }

    /** The other nodes of the node's group. */
    private List<Element> linked(Element e) {
        List<Element> list = new ArrayList<Element>();
        String group = e.attributeValue("group");
        if (group != null) {
            for (Element o : allNodes()) {
                if (o != e && group.equals(o.attributeValue("group"))) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    private List<Element> withLinked(Element e) {
        List<Element> list = linked(e);
        list.add(0, e);
        return list;
    }

    private void regroup(List<Element> nodes, SiteMapOperation op) {
        String group = nextId();
        for (Element e : nodes) {
            e.addAttribute("group", group);
            op.touched.add(uiId(e.getParent()));
        }
    }

    private Document nodesDoc(Collection<String> ids) {
        Document ui = DocumentHelper.createDocument();
        Element nodes = ui.addElement("nodes");
        for (String id : ids) {
            Element e = get(id);
            uiNode(nodes, e).addAttribute("segment", uiId(segmentOf(e)));
        }
        return ui;
    }

    private Element uiNode(Element parent, Element e) {
        Element u = parent.addElement("node").addAttribute("id", uiId(e)).addAttribute("type", e.getName())
                .addAttribute("child-count", String.valueOf(e.elements().size()));
        if (!isSegment(e)) {
            u.addAttribute("linked", String.valueOf(!linked(e).isEmpty()));
            u.addAttribute("page", e.attributeValue("page"));
            u.addAttribute("alias", e.attributeValue("alias"));
        }
        u.addElement("label").setText(isSegment(e) ? segment(e).getLabel() : e.attributeValue("label", ""));
        return u;
    }

    private String nextId() {
        long next = Long.parseLong(root().attributeValue("next", "1"));
        String id;
        do {
            id = getId() + "-" + Long.toString(next++, 36);
        } while (find(id) != null);
        root().addAttribute("next", String.valueOf(next));
        return id;
    }

    private static void setDetails(Element e, SiteMapNode d) {
        String[] values = {d.getLabel(), d.getDescription(), d.getPage(), d.getAlias(), d.getTarget()};
        for (int i = 0; i < DETAILS.length; i++) {
            e.addAttribute(DETAILS[i], values[i] == null || values[i].isEmpty() ? null : values[i]);
        }
    }

    /** A deep copy with new ids; groups kept (null map) or mapped to new ones shared within the map. */
    private Element copyOf(Element n, Map<String, String> groups) {
        Element c = n.createCopy();
        for (Element e : subtree(c)) {
            String id = nextId();
            e.addAttribute("id", id);
            if (groups != null) {
                e.addAttribute("master-id", null);
                e.addAttribute("group", groups.computeIfAbsent(e.attributeValue("group"), g -> id));
            }
        }
        return c;
    }

    private void move(Element n, Element t, SiteMapOperation.Move op) {
        if (isSegment(n)) {
            throw new IllegalArgumentException("A segment cannot be moved: " + uiId(n));
        }
        for (Element p = t; p != null; p = p.getParent()) {
            if (p == n) {
                throw new IllegalArgumentException("Cannot move " + uiId(n) + " below itself");
            }
        }
        op.touched.add(uiId(n.getParent()));
        int position = op.position;
        if (n.getParent() == t && position > t.elements().indexOf(n)) {
            position--;
        }
        n.detach();
        insert(t, n, position, op);
    }

    /** Puts the node at the child position (-1 or past the end: last); drops an alias a sibling has. */
    private void insert(Element parent, Element child, int position, SiteMapOperation op) {
        List<Element> children = parent.elements();
        String alias = child.attributeValue("alias");
        for (Element sibling : children) {
            if (alias != null && alias.equalsIgnoreCase(sibling.attributeValue("alias"))) {
                child.addAttribute("alias", null);
                op.duplicateAliasesRemoved = true;
            }
        }
        if (position < 0 || position >= children.size()) {
            children.add(child);
        } else {
            children.add(position, child);
        }
        op.touched.add(uiId(parent));
    }

    private List<Element> pageNodes(String pageName) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : allNodes()) {
            if (pageName.equals(e.attributeValue("page"))) {
                list.add(e);
            }
        }
        return list;
    }
}
