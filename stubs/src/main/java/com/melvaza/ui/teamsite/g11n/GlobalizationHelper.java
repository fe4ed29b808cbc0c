// Stand-in for the host's globalization API (not the real product): master files and their
// renditions (translated copies) in one workarea. Attributes: G11N/Locale (locale id),
// G11N/TranslationStatus, G11N/Parent (on a rendition: its master's area-relative path) and
// G11N/Renditions (on a master: the renditions' area-relative paths, separated by ";").
package com.melvaza.ui.teamsite.g11n;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

public class GlobalizationHelper {
    public static final String EA_LOCALE = "G11N/Locale";
    public static final String EA_LOCALIZABLE = "G11N/Localizable";
    public static final String EA_STATUS = "G11N/TranslationStatus";
    public static final String EA_PARENT = "G11N/Parent";
    public static final String EA_RENDITIONS = "G11N/Renditions";

    private final CSClient client;

    private GlobalizationHelper(CSClient client) {
        this.client = client;
    }

    public static GlobalizationHelper getInstance(CSClient client) {
        return new GlobalizationHelper(client);
    }

    /** Creates the file (with its folders) as a master of the branch's master locale. */
    public CSSimpleFile createMasterFile(CSVPath vpath) throws CSException {
        return createMasterFile(vpath, new BusinessBranchConfig(LiveSiteContext.getInstance(client))
                .getMasterLocale(client.getBranch(vpath, false)));
    }

    public CSSimpleFile createMasterFile(CSVPath vpath, Locale locale) throws CSException {
        CSSimpleFile file = NodeHelper.createFile(client.getWorkarea(vpath, false), vpath.getAreaRelativePath());
        NodeHelper.setStringEA(file, EA_LOCALE, locale == null ? null : locale.toString());
        return file;
    }

    /** Copies the master to the target as its rendition in the given locale. */
    public CSSimpleFile createLocalizedFile(CSVPath master, Locale locale, CSVPath target) throws CSException {
        CSSimpleFile masterFile = (CSSimpleFile) client.getFile(master);
        CSSimpleFile file = NodeHelper.createFile(client.getWorkarea(target, false), target.getAreaRelativePath());
        NodeHelper.writeFileData(file, NodeHelper.readFileData(masterFile));
        file.setExtendedAttributes(G11NUtilities.getEAsForNewlyRenditionedFiles(locale));
        addLink(masterFile, file);
        return file;
    }

    /** Records the file as a rendition of the master (both in one workarea). */
    public void addLink(CSSimpleFile master, CSSimpleFile rendition) throws CSException {
        Set<String> links = links(master);
        links.add(rendition.getVPath().getAreaRelativePath().toString());
        setLinks(master, links);
        NodeHelper.setStringEA(rendition, EA_PARENT, master.getVPath().getAreaRelativePath().toString());
    }

    public void removeLink(CSSimpleFile parent, String linkType, CSSimpleFile rendition) throws CSException {
        if (parent != null) {
            Set<String> links = links(parent);
            links.remove(rendition.getVPath().getAreaRelativePath().toString());
            setLinks(parent, links);
        }
        NodeHelper.setStringEA(rendition, EA_PARENT, null);
    }

    /** The master of a rendition, or null. */
    public CSSimpleFile getParentFile(CSSimpleFile file) throws CSException {
        String parent = NodeHelper.getStringEA(file, EA_PARENT);
        CSFile f = parent == null ? null : client.getFile(file.getVPath().getArea().concat(parent));
        return f instanceof CSSimpleFile ? (CSSimpleFile) f : null;
    }

    /** The master's renditions present in the area, the master left out. */
    public List getRenditionFiles(CSSimpleFile master, CSWorkarea area) throws CSException {
        List<CSSimpleFile> result = new ArrayList<CSSimpleFile>();
        String masterPath = master.getVPath().getAreaRelativePath().toString();
        for (String path : links(master)) {
            CSFile f = area.getFile(new com.melvaza.cssdk.filesys.CSAreaRelativePath(path));
            if (f instanceof CSSimpleFile && !path.equals(masterPath)
                    && masterPath.equals(NodeHelper.getStringEA((CSSimpleFile) f, EA_PARENT))) {
                result.add((CSSimpleFile) f);
            }
        }
        return result;
    }

    public Locale getLocaleOfFile(CSSimpleFile file) throws CSException {
        String locale = NodeHelper.getStringEA(file, EA_LOCALE);
        return locale == null ? null : LocaleUtils.toLocale(locale);
    }

    public void setTranslationStatus(CSSimpleFile file, TranslationStatus status) throws CSException {
        NodeHelper.setStringEA(file, EA_STATUS, status == null ? null : status.name());
    }

    /** Null for a file without a status. */
    public static TranslationStatus getTranslationStatusOfFile(CSSimpleFile file) throws CSException {
        String status = NodeHelper.getStringEA(file, EA_STATUS);
        return status == null ? null : TranslationStatus.valueOf(status);
    }

    private static Set<String> links(CSSimpleFile master) throws CSException {
        Set<String> links = new LinkedHashSet<String>();
        String value = NodeHelper.getStringEA(master, EA_RENDITIONS);
        for (String s : value == null ? new String[0] : value.split(";")) {
            if (s.length() > 0) {
                links.add(s);
            }
        }
        return links;
    }

    private static void setLinks(CSSimpleFile master, Set<String> links) throws CSException {
        NodeHelper.setStringEA(master, EA_RENDITIONS, links.isEmpty() ? null : String.join(";", links));
    }
}
