// Stand-in for the host's site-runtime API (not the real product): segment rules of an area. A rule
// file <area>/<rule name>.segment may give a label and description: <segment><label/><description/>.
package com.melvaza.livesite.business;

import java.util.Map;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.NodeHelper;

public class BusinessRules {
    private final LiveSiteContext context;

    public BusinessRules(LiveSiteContext context) {
        this.context = context;
    }

    /** Gives the site map's segments (values SiteSegment) the label and description of their rule files. */
    public void loadSegmentsForSiteMap(Map<?, ?> siteSegments, String areaVpath) throws CSException {
        for (Object o : siteSegments.values()) {
            load(((SiteSegment) o).getSegment(), areaVpath);
        }
    }

    /** A segment for the rule with a new id: a site map keeps its segment's id when the rule file moves. */
    public Segment getSegmentByRuleName(String ruleName, String areaVpath) throws CSException {
        Segment segment = new Segment("s" + UniqueIDGenerator.convert10to36(UniqueIDGenerator.newStringID10()), ruleName);
        load(segment, areaVpath);
        return segment;
    }

    private void load(Segment segment, String areaVpath) throws CSException {
        CSNode file = context.getCSClient().getRoot()
                .lookupByVPath(new CSVPath(areaVpath + "/" + segment.getName() + RulesFileType.SEGMENT.getExtension()));
        if (file instanceof CSSimpleFile) {
            Element root = Dom4jUtils.newDocument(NodeHelper.readFileData((CSSimpleFile) file)).getRootElement();
            segment.setLabel(root.elementText("label"));
            segment.setDescription(root.elementText("description"));
        }
    }
}
