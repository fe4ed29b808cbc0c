/*
 * Manages site definitions, each kept as a default.site file in its own folder under an area's
 * sites folder, covering lookup, loading, validation, creation, update, re-identification and
 * listing of their pages. Store-wide listings go through the five-argument getSites, which walks
 * stores, branches and workareas and hands each workarea to the per-area getSites; that method
 * scans one sites folder and feeds each qualifying site to a SitePacker. loadSite turns a
 * default.site file into a Site named after its folder, and saveSiteFile writes the Id,
 * MasterSiteId, Type and Private attributes before the serialized Site element. Site families are
 * resolved from the MasterSiteId attribute and globalization rendition files, and results come
 * back as BeanLists, packers, maps or JSON.
 */
package com.galberio.livesite.business;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.access.CSExpiredSessionException;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.common.query.CSAndConstraint;
import com.melvaza.cssdk.common.query.CSAttributeCase;
import com.melvaza.cssdk.common.query.CSComparisonConstraint;
import com.melvaza.cssdk.common.query.CSConstraint;
import com.melvaza.cssdk.common.query.CSDataType;
import com.melvaza.cssdk.common.query.CSInfoType;
import com.melvaza.cssdk.common.query.CSMatchesConstraint;
import com.melvaza.cssdk.common.query.CSNotConstraint;
import com.melvaza.cssdk.common.query.CSOperator;
import com.melvaza.cssdk.common.query.CSOrderAttribute;
import com.melvaza.cssdk.common.query.CSOrderBy;
import com.melvaza.cssdk.common.query.CSQuery;
import com.melvaza.cssdk.common.query.CSSelector;
import com.melvaza.cssdk.common.query.CSSelectorAttribute;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessTask;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.business.packer.impl.MasterSitePacker;
import com.melvaza.livesite.business.packer.impl.SiteObjectPacker;
import com.melvaza.livesite.business.tasks.CreateSiteManifest;
import com.melvaza.livesite.business.tasks.CreateSiteTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.portlet.MyWorkareaBean;
import com.melvaza.livesite.iw.portlet.SitePagesBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.SiteHost;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.SiteByIdFilter;
import com.melvaza.livesite.web.site.form.SiteForm;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.ea.Localizable;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;
import org.dom4j.DocumentHelper;
import org.w3c.dom.DOMException;

/**
 * Relies on members inherited from BaseBusiness: mLiveSiteContext, mLogger, getBranches,
 * hasWorkAreaOverride and getId. Every store access goes through the CSClient of that context.
 * BusinessException is unchecked, since several methods here throw it without declaring it.
 */
public class BusinessSite  extends BaseBusiness
{
    /**
     * Hands the context to the base class. The instance keeps no fields of its own; the class
     * holds only static constants.
     */
    public BusinessSite(LiveSiteContextUPS context)
    {
        super(context);
    }

    /**
     * Finds the site with the given id among the site folders of the area containing vpath. The
     * area's sites folder is resolved and loaded, SiteByIdFilter collects matching nodes, and the
     * first match is loaded as a Site. A missing sites folder or no match raises
     * BusinessException, and any CSException is rethrown as one naming both id and vpath.
     * getMasterSite uses this to go from a localized site to its master.
     */
    public Site getSiteById(String id, String vpath) throws BusinessException
    {
        try
        {
            // Checked before the store is touched, so a vpath that VPathHelper cannot map to a
            // sites folder fails with its own message.
            String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(vpath);
            if( sitesDirVPath == null )
            {
                throw new BusinessException("Unable to get sites dir for area vpath: " + vpath);
            }

            // Get sites dir.
            CSFile sitesDir = mLiveSiteContext.getCSClient().getFile(new CSVPath(sitesDirVPath));
            if(sitesDir == null)
            {
                throw new BusinessException("Unable to load sites dir: " + sitesDirVPath);
            }

            // Filter file by ID
            CSNode siteFile[] = new SiteByIdFilter(id).findMatchingNodes(sitesDir);

            if(siteFile.length == 0)
            {
                throw new BusinessException("Can't find site with id: " + id);
            }

            // Only element 0 is loaded, so when several site files carry the same id, the filter's
            // first match wins. The cast expects the filter to return site files.
            return loadSite((CSSimpleFile) siteFile[0]);
        }
        catch(CSException e)
        {
            throw new BusinessException("Error loading site id=" + id + ", vpath=" + vpath);
        }
    }

    /**
     * Loads the site containing vpath. Any vpath inside a site folder, such as a page, the folder
     * itself or its default.site, is reduced by getSiteVPath to the folder, and default.site is
     * appended. For example, a page under sites/foo resolves to sites/foo/default.site. A null
     * vpath, a missing file and any other failure all surface as BusinessException with code -1.
     */
    public Site getSite(String vpath) throws BusinessException
    {
        if (mLogger.isDebugEnabled()) mLogger.debug("vpath: " + vpath);

        if (vpath == null)
            throw new BusinessException(-1, "Failed to get site for null vpath");

        try
        {
            // vpath is reassigned here, so error messages raised from this point show the site
            // file vpath rather than the caller's argument.
            vpath = VPathHelper.getInstance().getSiteVPath(vpath) + "/" + "default.site";
            if (mLogger.isDebugEnabled()) mLogger.debug("site vpath: " + vpath);

            CSSimpleFile file = loadSiteFile(vpath);
            if (file == null)
                throw new BusinessException(-1, "Failed to get site vpath(" + vpath + ")");

            return loadSite(file);
        }
        catch (Exception e)
        {
            // The broad catch also rewraps the BusinessException thrown for a missing file, so
            // callers get one uniform error with the original as its cause.
            throw new BusinessException(-1, "Failed to get site vpath(" + vpath + ")", e);
        }
    }

    /**
     * Get a Site file reference (if exists) from a site.vpath
     *
     * @param siteFileVPath
     * @return
     * @throws CSInvalidVPathException
     * @throws CSException
     */
    protected CSSimpleFile loadSiteFile(String siteFileVPath) throws CSInvalidVPathException, CSException
    {
        CSVPath vpath = new CSVPath(siteFileVPath);

        // The lookup result is cast as it is. getSite and reIdSite treat a null result as a
        // missing site file.
        return (CSSimpleFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(vpath);
    }

    /**
     * Load a Site pojo from a CSSimpleFile
     *
     * @param file
     * @return
     * @throws CSObjectNotFoundException
     * @throws CSExpiredSessionException
     * @throws CSException
     */
    public Site loadSite(CSSimpleFile file)
        throws CSObjectNotFoundException, CSExpiredSessionException, CSException
    {
        // Get vpath from parent.
        CSVPath parent = file.getParent().getVPath();
        // The site's name comes from its folder, not from the file. For .../sites/foo/default.site
        // the parent is .../sites/foo, so the name is foo and the path is that folder's vpath. The
        // file's content is handed to Site to parse.
        Site s = new Site(parent.getName(), NodeHelper.readFileData(file));
        s.setPath(parent.toString());
        return s;
    }

    /**
     * Compute the PAGE_LINK EA and return array of LabelValueBeans
     *
     * @param currentVPath
     * @return
     * @throws BusinessException
     */
    public BeanList getPageLinks(String currentVPath) throws BusinessException
    {
        // getCurrentSite falls back to the first site of the store when currentVPath is not inside
        // a readable site. The links can therefore come from a different site than the caller's
        // page.
        BeanList list =  getPages( getCurrentSite( currentVPath ), true );

        for( Iterator i = list.iterator(); i.hasNext(); )
        {
            LabelValueBean lvb = (LabelValueBean)i.next();

            // Replace value with a link to the page file
            lvb.setValue("$PAGE_LINK[" + lvb.getValue() + "]");
        }

        return list;
    }

    /**
     * Return the pages of the site containing the given vpath as LabelValueBeans
     *
     * @param currentVPath
     * @return
     * @throws BusinessException
     */
    public BeanList getPages(String currentVPath) throws BusinessException
    {
        // Unlike getPageLinks, this resolves the site strictly from currentVPath through getSite.
        // It fails instead of falling back to another site.
        return getPages( getSite(VPathHelper.getInstance().getSiteVPath(currentVPath)), true );
    }


    public BeanList getPageLinksByQuery(String currentVPath) throws BusinessException
    {
        return getPageLinksByQuery(getCurrentSite(currentVPath),true);
    }

    /**
     * Lists the site's pages through a store query rather than a recursive walk. getPagesQuery
     * selects simple files matching .page$ in the site folder. Each hit becomes a bean labelled
     * with its page name and valued $PAGE_LINK[name] or $PAGE_LINK[full vpath], depending on
     * getShortName. No writability filter and no sort are applied here, unlike getPages. A
     * CSException becomes BusinessException -1.
     */
    public BeanList getPageLinksByQuery(Site site, boolean getShortName)
    {
        mLogger.debug("getPageLinksByQuery: site=" + site);
        BeanList list = new BeanList();
        try
        {
            CSQuery query = getPagesQuery();

            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));
            CSIterator iter = pagesDir.getFiles(query.toString(),0,-1, true);
            // A null iterator is treated as an empty result.
            while(iter!=null && iter.hasNext()) {
                CSNode node = (CSNode)iter.next();
                if (mLogger.isDebugEnabled()) mLogger.debug("getPageLinksByQuery: processing node list with node= " + node + " node.getKind()=" + node.getKind());
                String vPath = node.getVPath().toString();
                String pageName  = VPathHelper.getInstance().getPageName(vPath);
                String value = getShortName ? pageName    : vPath;
                value = "$PAGE_LINK[" + value + "]";
                LabelValueBean lvb = new LabelValueBean(pageName, value);
                list.add(lvb);
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "getPageLinksByQuery: Failed to get Page", e);
        }
        return list;
    }

    /**
     * Builds the query shared by both query-based page listings. It selects vpath and name, keeps
     * entries whose name matches .page$ and whose kind equals 1, the simple-file kind tested
     * throughout this class, and orders by vpath. Callers pass its toString form to
     * CSDir.getFiles.
     */
    CSQuery getPagesQuery() {
        CSSelector attrSelector = new CSSelector(null);
        CSSelectorAttribute attrVpath = new CSSelectorAttribute("vpath", null, null, -1);
        CSSelectorAttribute attrName = new CSSelectorAttribute("name", null, null,-1);
        attrSelector.addAttribute(attrVpath);
        attrSelector.addAttribute(attrName);

        CSMatchesConstraint nameConstraint = new CSMatchesConstraint("name", ".page$",CSAttributeCase.DEFAULT);
        CSConstraint simplefileKindConstraint = new CSComparisonConstraint("kind", CSInfoType.STANDARD, null, null,
                null, CSOperator.EQUALS, String.valueOf(1));
        CSAndConstraint constraint = new CSAndConstraint(new CSConstraint[]{nameConstraint, simplefileKindConstraint});
        CSOrderAttribute orderAttr = new CSOrderAttribute("vpath", null, null, null,null,true);
        CSOrderBy orderBy = new CSOrderBy(new CSOrderAttribute[]{orderAttr});

        return new CSQuery(attrSelector, constraint, orderBy);
    }

    /**
     * @param currentVPath
     * @return
     * @throws BusinessException
     */
    public BeanList getPagesByQuery(String currentVPath) throws BusinessException
    {
        return getPagesByQuery(getSite(VPathHelper.getInstance().getSiteVPath(currentVPath)),true);
    }

    /**
     * Same traversal as getPageLinksByQuery, except that values are the plain page name or vpath
     * without the $PAGE_LINK wrapper.
     */
    public BeanList getPagesByQuery(Site site, boolean getShortName)
    {
        mLogger.debug("getPagesByQuery: site=" + site);
        BeanList list = new BeanList();
        try
        {
            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));
            CSQuery query = getPagesQuery();

            CSIterator iter = pagesDir.getFiles(query.toString(),0,-1, true);

            while(iter!=null && iter.hasNext()) {
                CSNode node = (CSNode)iter.next();
                if (mLogger.isDebugEnabled()) mLogger.debug("getPagesByQuery: processing node list with node= " + node + " node.getKind()=" + node.getKind());
                String vPath = node.getVPath().toString();
                String pageName  = VPathHelper.getInstance().getPageName(vPath);
                String value = getShortName ? pageName : vPath;
                LabelValueBean lvb = new LabelValueBean(pageName, value);
                list.add(lvb);
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "getPagesByQuery: Failed to get Page", e);
        }
        return list;
    }

    /**
     * Walks the site folder recursively through addPages and sorts the collected beans in
     * BeanList's natural order. Kind-3 children are skipped at the top level, just as addPages
     * skips them further down. Every exception, including lookup failures not absorbed inside
     * addPages, becomes BusinessException -1.
     */
    public BeanList getPages(Site site, boolean getShortName)
    {
        mLogger.debug(site);
        try
        {
            // getSiteVPath maps the site's vpath to its folder, which is the root of the walk. A
            // result that is not a directory fails the cast and lands in the catch.
            CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(VPathHelper.getInstance().getSiteVPath(site.getVPath())));
            BeanList list = new BeanList();

            // Skip nodes of kind 3
            CSNode[] nodes = pagesDir.getChildren();
            for (int i = 0; i < nodes.length; i++)
                if (nodes[i].getKind() != 3)
                    addPages(list, nodes[i], getShortName);

            // Sort the entries by name
            Collections.sort( list );

            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "Failed to get Page", e);
        }
    }

    /**
     * Builds a query for page files that take part in localization. A page must match .*\.page, be
     * of kind 1 and not be marked G11N/Localizable FALSE. When master is given, it must also not
     * carry a G11N/Locale that compares unequal to master.toString(). Only vpath is selected, and
     * no order is set.
     */
    public CSQuery getPageLocalizationQuery(Locale master)
    {
        CSSelector attrSelector = new CSSelector(null);
        attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));

        List constraints = new ArrayList();
        constraints.add(new CSMatchesConstraint("name", ".*\\.page", CSAttributeCase.DEFAULT));
        constraints.add(new CSComparisonConstraint("kind", null,null, null, null, CSOperator.EQUALS, Integer.toString(1)));

        // Negating a NOT_EQUALS comparison drops pages whose G11N/Locale differs from the master.
        // For example, with master en_US, a page tagged fr_FR is excluded.
        if (master != null)
            constraints.add(new CSNotConstraint(new CSComparisonConstraint("G11N/Locale", CSInfoType.EXTENDED, CSDataType.STRING, null, null, CSOperator.NOT_EQUALS, master.toString())));

        // Pages explicitly marked non-localizable are dropped whether or not a master locale was
        // given.
        constraints.add(new CSNotConstraint(new CSComparisonConstraint("G11N/Localizable", CSInfoType.EXTENDED, CSDataType.STRING, null, null, CSOperator.EQUALS, Localizable.FALSE.toString())));

        // The list holds three or four constraints depending on master, so it is turned into an
        // array only after all have been added.
        CSAndConstraint constraint = new CSAndConstraint((CSConstraint[])constraints.toArray(new CSConstraint[constraints.size()]));

        return new CSQuery(attrSelector, constraint, null);
    }

    /***
     * Reecursively get nodes under the specified node
     *
     * @param list
     * @param n
     * @param getShortName
     * @throws com.melvaza.cssdk.common.CSException
     */
    private void addPages(BeanList list, CSNode n, boolean getShortName) throws CSException
    {
        // Starts from an empty array so that a node whose children cannot be read is still judged
        // itself. A permission failure only logs a warning, any other failure logs its message,
        // and the walk goes on. Recursion is depth-first, so a folder's pages are added before the
        // folder itself is checked.
        CSNode[] nodes = new CSNode[0];
        try
        {
            nodes = n.getChildren();
        }
        catch(CSAuthorizationException cse)
        {
            mLogger.warn("Access Permission denied for VPATH:"+n.getVPath());
        }
        catch(Exception e)
        {
            mLogger.error(e.getMessage());
        }


        // Skip nodes of kind 3
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getKind() != 3)
                addPages(list, nodes[i], getShortName);

        // Only include writable and simple files
        CSFile f = (CSFile)n;
        // Checked after the recursion, so folders still have their contents walked even though
        // they are never added themselves. Only kind 1 passes, and a read-only page is left out.
        if (!f.isWritable() || f.getKind() != 1)
            return;

        String vPath = f.getVPath().toString();
        // isPage decides from the vpath alone which simple files count as pages.
        if (VPathHelper.getInstance().isPage(vPath) == false)
            return;

        String pageName = VPathHelper.getInstance().getPageName(vPath);
        // With getShortName the value becomes the page name as well, so label and value match.
        // Otherwise the value keeps the full vpath.
        if (getShortName )
        {
            vPath = pageName;
        }

        list.add(new LabelValueBean(pageName, vPath));
    }
    /**
     * Create the "sites" directory in the workarea if it does not exist yet.
     *
     * @param area
     * @return
     * @throws BusinessException
     */
    protected CSDir createSitesDir(CSVPath area) throws BusinessException
    {
        // Looks for sites directly under the area root of the given vpath. Only when that is
        // missing or not a directory does it try to create one, and only if the node at the given
        // vpath reports kind 10 and both it and its root directory are writable. When nothing
        // exists and those checks fail, null is returned. A CSException becomes BusinessException
        // -1 naming the area.
        try
        {
            // Create sites workarea directory(ies)(if required)
            CSFile sitesDir = (CSFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(area.getArea().concat("sites"));

            // If not a directory, then convert to directory
            if (sitesDir == null || !(sitesDir instanceof CSDir))
            {
                CSArea w = (CSArea) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(area);
                if( w != null && w.getKind() == 10 && w.isWritable() && w.getRootDir().isWritable())
                {
                    // Create sites directory
                    sitesDir = ((CSWorkarea)w).createDirectory(new CSAreaRelativePath("sites"));
                }
            }

            return (CSDir)sitesDir;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to create site directory in workarea: " + area.toString());
        }
    }

    /**
     * @param site
     * @param isUpdate
     * @return
     * @throws BusinessException
     */
    public HashMap validateSite(Site site, boolean isUpdate, boolean isDirectoryChanged) throws BusinessException
    {
        // Collects validation problems into a map keyed by integer code instead of throwing: 50
        // for a name clash, 60 for a directory clash, 70 with a comma-separated list of reused
        // host names, and 110 with directory:aliasName for a reserved-alias clash. An empty map
        // means the site passed. Every comparison ignores case.
        HashMap errors = new HashMap();
        StringBuffer addresses = new StringBuffer();

        // Host name and site name validation
        List sites = loadAllWorkareaSites(site.getVPath());

        for (Iterator iter = sites.iterator(); iter.hasNext();)
        {
            Site existingSite = (Site)iter.next();
            mLogger.debug("site (validation): " + existingSite.getName());

            // If same site, then continue to next one
            if (isUpdate && site.getName().equalsIgnoreCase(existingSite.getName()))
                continue;

            // Same site name - not already the same site
            if (site.getName().equalsIgnoreCase(existingSite.getName()))
                errors.put(new Integer(50), null);

            // site Directory already exits in this workarea - not already the same site
            if (site.getDirectory().equalsIgnoreCase(existingSite.getDirectory()))
                errors.put(new Integer(60), null);

            // Get list of reused host names/addresses for other sites
            for (Iterator newHosts = site.getHosts().iterator(); newHosts.hasNext();)
            {
                SiteHost newHost = (SiteHost)newHosts.next();

                for (Iterator existingHosts = existingSite.getHosts().iterator(); existingHosts.hasNext();)
                {
                    SiteHost existingHost = (SiteHost)existingHosts.next();

                    // Add host if matches existing host in another site
                    if (newHost.getHostName().equalsIgnoreCase(existingHost.getHostName()))
                        addresses.append(",").append(newHost.getHostName());
                }
            }
        }

        // Add errors to error message - Reused host name(s)
        if (addresses.length() > 0)
            errors.put(new Integer(70), addresses.substring(1));

        // If it is a new site or if the site directory has been changed
        if (isDirectoryChanged || isUpdate == false)
        {
            // The alias check runs only for new sites or a changed directory. Reserved aliases
            // come from MetadataBuilder for the site's area, and only terms of type site whose
            // alias equals the directory, ignoring case, are reported.
            MetadataBuilder metadataBuilder = new MetadataBuilder(LiveSiteContext.getInstance(mLiveSiteContext
                    .getCSClient()));
            String wa = VPathHelper.getInstance().getAreaVPath(site.getVPath());

            // Site reserved directory check
            Set aliases = metadataBuilder.buildSiteMapAliasInfo(null, wa);

            // For each alias
            for (Iterator iter = aliases.iterator(); iter.hasNext();)
            {
                ReservedAliasTerm rat = (ReservedAliasTerm)iter.next();

                // If this alias conflicts with a sub folder in new site
                if (rat.getType().equals("site")
                        && site.getDirectory().equalsIgnoreCase(rat.getAlias()))
                    errors.put(new Integer(110), site.getDirectory() + ":"
                            + rat.getName());
            }

            return errors;
        }

        return errors;
    }

    /**
     * Defaults isMobile to false.
     */
    public DefaultTaskStatus insertSite(Site site, String currentVPath , String dupVPath, String[] pages, boolean createLocale)
            throws BusinessException
    {
        return insertSite(site, currentVPath, dupVPath, pages, createLocale, false);
    }


    /**
     * Creates the folder sites/<name> in the area of currentVPath, then either copies an existing
     * site asynchronously or builds a fresh site synchronously. When dupVPath is non-empty,
     * createSiteFromSite submits a background task and its status is returned. Otherwise the site
     * file, pages, site map, taxonomy and fixed-layout folder are created in place, and the method
     * returns null. Code 50 means the folder already holds a default.site; other store or I/O
     * failures become code -1.
     */
    public DefaultTaskStatus insertSite(Site site, String currentVPath , String dupVPath, String[] pages, boolean createLocale, boolean isMobile)
            throws BusinessException
    {
        boolean isComplete = false;
        CSDir siteDir = null;
        DefaultTaskStatus taskStatus = null;

        // Site dir
        CSVPath siteDirPath = new CSVPath(currentVPath).getArea().concat("sites").concat(site.getName());

        // Next operation is a composite operation...suppress notification
        mLiveSiteContext.setCompositeOperation("iw.livesite.create.site");

        CSClient client = mLiveSiteContext.getCSClient();

        try
        {
            // The check looks for default.site rather than the folder, so a folder without a site
            // file does not block creation.
            if (client.getFile(siteDirPath.concat("default.site")) != null)
                throw new BusinessException(50, "Site with that name already exists");

            // Create directory
            siteDir = NodeHelper.createDir(client, siteDirPath);

            site.setAdminServer(TeamsiteConfig.getAdminServer());
            site.setDeploymentTargetName("LiveSiteRuntime");
            site.setPath(siteDirPath.toString());
            site.setBranch(siteDirPath.getBranch().toString());
            // A fresh site is its own master, so MasterSiteId equals the new Id.
            site.setId(UniqueIDGenerator.newStringID10());
            site.setMasterSiteId(site.getId());

            // add viewport for mobile layout
            site.addMetaTag("viewport", "width=device-width, initial-scale=1.0, maximum-scale=1.0");
            if (dupVPath != null && dupVPath.length() > 0) {
                // Setting isComplete before the copy task is submitted makes the synchronous block
                // below skip. The copied site's file and pages are not created in this method.
                isComplete = true;
                taskStatus = createSiteFromSite(site, siteDir, (CSDir)client.getRoot().lookupByVPath(new CSVPath(dupVPath)),createLocale, pages);
            }
        }
        catch (CSException csex)
        {
            throw new BusinessException(-1, "failed to insert site", csex);
        } catch (IOException ioex)
        {
            throw new BusinessException(-1, "failed to insert site", ioex);
        }

        // Runs only for a fresh site whose folder was created.
        if (!isComplete && siteDir != null)
        {
            try
            {
                // Throwing an exception will bypass this statement so ensure that it is always executed
                mLiveSiteContext.clearCompositeOperation();

                // The branch's master locale decides how default.site is created. With a master
                // locale, the site takes that locale and the file is made through the
                // globalization helper as a master file. Without one, it is a plain child file of
                // the folder.
                Locale master = mLiveSiteContext.getBusinessBranchConfig().getMasterLocale(client.getBranch(siteDirPath.getBranch(), true));
                GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
                CSSimpleFile siteFile = null;

                if (master != null)
                {
                    // set the locale ID
                    site.setLocale(master.toString());
                    siteFile = g11nHelper.createMasterFile(siteDir.getVPath().concat("default.site"));
                }
                else {
                    siteFile = siteDir.createChildSimpleFile("default.site");
                }

                // Lock the site file ASAP
                siteFile.lock("create");

                // Create pages
                Set pageSet = new HashSet(pages.length);
                pageSet.addAll(Arrays.asList(pages));
                // Pages are created from the in-memory Site and the new folder before the site
                // file content is written.
                mLiveSiteContext.getBusinessPage().createPages(site, siteDir, pageSet, isMobile);

                // Save site dom
                saveSiteFile(site,siteFile);

                if (isMobile) {
                    // Set site as mobile
                    NodeHelper.setStringEA(siteFile,
                                           "TeamSite/LiveSite/IsMobile",
                                           String.valueOf(isMobile));
                }

                // Site map - requires site file to be created first
                mLiveSiteContext.getBusinessSiteMap().populateSiteMap(siteDir, site.getId(), g11nHelper, master);

                // create taxonomy.xml
                String area = siteDir.getArea().getVPath().toString();
                // Taxonomy and the fixed-layout folder belong to the area, not the site, so both
                // use the area vpath of the new folder.
                mLiveSiteContext.getBusinessTaxonomy().insertTaxonomy(area);

                // Updating fixed pages folder for pageTypes if it doesn't exist
                mLiveSiteContext.getBusinessPageTypes().insertFixedLayoutFolder(area);

                isComplete = true;

            }
            catch (BusinessException e)
            {
                // Business errors from the helpers keep their own codes; every other exception
                // becomes code -1.
                throw e;
            }
            catch (Exception e)
            {
                throw new BusinessException(-1, "failed to insert site", e);
            }
        }

        // Null for the synchronous path, and the task's status snapshot for a copy.
        return taskStatus;

    }

    /**
     * Fills a CreateSiteManifest with the source site, its folder, the new site, its folder, the
     * pages to copy and whether a localized rendition is wanted. It then merges the source's
     * settings into the new Site and submits a CreateSiteTask through BusinessTask. The returned
     * status is a snapshot taken right after submission.
     */
    protected DefaultTaskStatus createSiteFromSite(Site site, CSDir siteDir, CSDir origSiteDir, boolean isLocale, String[] pages) throws BusinessException, IOException, CSException
    {

        Site origSite = getSite(origSiteDir.getVPath().toString());
        CreateSiteManifest csm = new CreateSiteManifest();
        csm.setOriginalSite(origSite);
        csm.setOriginalSiteDir(origSiteDir);
        csm.setNewSite(site);
        csm.setNewSiteDir(siteDir);
        csm.addPages(pages);
        csm.setCreateLocalizedRendition(isLocale);
        // Merging happens before the duplicate-locale check, so the locale compared below is the
        // new site's locale after the merge.
        site.merge(origSite,isLocale);

        // For a localized copy, each existing rendition of the source site is checked, and one
        // with the same locale raises code 55. Example: the new locale string fr_FR becomes Locale
        // fr/FR and clashes with a child site whose locale string is fr_FR.
        if (isLocale)
        {
            Locale l = LocaleUtils.toLocale(csm.getNewSite().getLocale());
            SitePacker sp = getChildSites(origSiteDir.getVPath().toString());

            for (Iterator sitesIterator=sp.getPackage().iterator(); sitesIterator.hasNext(); ) {
                Site  s = (Site)sitesIterator.next();

                if (LocaleUtils.toLocale(s.getLocale()).equals(l))
                    throw new BusinessException(55, "duplicate localized site " + s);
            }
        }
        CreateSiteTask sc = new CreateSiteTask(new DefaultTaskStatus(), LiveSiteContext.getInstance(mLiveSiteContext.getCSClient()), csm);

        BusinessTask bt = mLiveSiteContext.getBusinessTask();
        bt.submitTask(sc);
        return sc.getStatusSnapshot();
    }

    /**
     * Same name and kind constraints as getPageLocalizationQuery, without the locale filters. Only
     * vpath is selected, and no order is set.
     */
    protected CSQuery getPageQuery() {
        CSSelector attrSelector = new CSSelector(null);
        attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null, -1));

        CSAndConstraint constraint = new CSAndConstraint(
                new CSConstraint[ ] {
                        new CSMatchesConstraint("name", ".*\\.page", CSAttributeCase.DEFAULT),
                        new CSComparisonConstraint("kind", null, null, null, null, CSOperator.EQUALS,Integer.toString(1)) } );
        return new CSQuery(attrSelector, constraint, null);
    }

    /**
     * Update the site file with the values from the form
     * @param form
     * @throws BusinessException
     */
    public void updateSite(SiteForm form) throws BusinessException
    {
        try
        {
            // The copy constructor starts from the stored site, and the form's site values are
            // applied on top of the copy.
            Site old = getSite(form.getVpath());
            Site newSite = new Site(old);

            newSite.setValues(form.getSite());
            newSite.setAdminServer(TeamsiteConfig.getAdminServer());

            // The file to overwrite is derived again from the form vpath. Any exception, including
            // one from a missing file, becomes code -1.
            CSVPath siteFileVPath = new CSVPath(VPathHelper.getInstance().getSiteVPath(form.getVpath())).concat("default.site");
            CSSimpleFile file = (CSSimpleFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(siteFileVPath);
            saveSiteFile(newSite, file);

            // Dependency service - update indexing information
            mLiveSiteContext.getBusinessDependencyService().registerDependency(newSite, newSite, file);
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to execute external store", e);
        }
    }

    /**
     * @param site
     */
    public void saveSiteFile(Site site, CSSimpleFile file) throws BusinessException{
        // Persists a Site in a fixed order. The branch is set from the file's vpath, dependencies
        // are registered, the Private, Type, Id and MasterSiteId attributes are written, and
        // finally the Site element is serialized as a new document into the file. DOM and store
        // failures become code -1; other runtime failures pass through unchanged.
        try
        {
            site.setBranch(file.getVPath().getBranch().toString());

            // Dependency service - update indexing information
            mLiveSiteContext.getBusinessDependencyService().registerDependency( site, site, file );

            // Required EAs
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Private", Boolean.toString(site.getIsPrivate()));
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type", "site");

            // getMasterSite and getSiteMaps read these attributes back without parsing the file
            // content.
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Id", site.getId());
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/MasterSiteId", site.getMasterSiteId());

            // Write modified DOM to file
            NodeHelper.writeFileData(file, Dom4jUtils.toString(DocumentHelper.createDocument(site.toElement())));
        }
        catch (DOMException e)
        {
            throw new BusinessException(-1, "Unable to write site DOM", e);
        } catch (CSException e)
        {
            throw new BusinessException(-1, "failed to execute external store", e);
        }
    }

    public boolean isSiteAvailable(String currentStore) throws BusinessException {

        // onlyFirst makes the search across stores stop at the first site found. A null isMobile
        // accepts both mobile and regular sites.
        BeanList sites = getSites(currentStore,false,false,true,null);
        if (sites != null && sites.getLength() > 0){
            return true;
        }
        return false;
    }
    
    /**
     * Determines if a regular (i.e. non-mobile) site is available 
     * in the specified store area.
     * @param currentStore   the store nodename (e.g. "staging") in which to search for a regular site
     * return  boolean whether a regular site is found in the specified store of type. 
     * 
     */
    public boolean isRegularSiteAvailable(String currentStore) throws BusinessException {
        // Boolean false restricts the search to sites whose IsMobile attribute is missing, empty
        // or does not parse as true.
        BeanList sites = getSites(currentStore,false,false,true,Boolean.valueOf(false));
        if (sites != null && sites.getLength() > 0){
            return true;
        }
        return false;
    }
    
    /**
     * Determines if a mobile site is available 
     * in the specified store area.
     * @param currentStore   the store nodename (e.g. "staging") in which to search for a mobile site
     * return  boolean whether a mobile site is found in the specified store of type. 
     * 
     */
    public boolean isMobileSiteAvailable(String currentStore) throws BusinessException {
        // Boolean true keeps only sites whose IsMobile attribute parses as true, so both true and
        // TRUE qualify.
        BeanList sites = getSites(currentStore,false,false,true,Boolean.valueOf(true));
        if (sites != null && sites.getLength() > 0){
            return true;
        }
        return false;
    }

    /**
     * Load all of the writable sites
     * @param currentStore
     * @return List of Site objects
     * @throws BusinessException
     */
    public List loadAllWritableSites(String currentStore) throws BusinessException {
        // Writability is tested on each site folder. A store name that matches no store leaves the
        // store order unchanged.
        return loadSites( getSites( currentStore, false, true, false ) );
    }
    /**
     * Load all writable sites in the workarea of the given vpath
     *
     * @param vpath
     * @return
     * @throws BusinessException
     */
    public List loadAllWorkareaSites(String vpath) throws BusinessException
    {
        // Scans only the workarea containing vpath, writable sites only, through a
        // LabelValuePacker. Its beans are then loaded as Site objects. validateSite relies on this
        // scope.
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(vpath),true,false,lvp);
        return loadSites((BeanList)lvp.getPackage());
    }

    /**
     * Return the vpaths of the directories in the sites folder of the given area
     *
     * @param vpath
     * @return
     * @throws BusinessException
     */
    public List getWorkareaSitePaths(String vpath) throws BusinessException {
        // Queries the sites folder for kind-2 entries and returns their CSVPath objects, not
        // strings. Unlike getSites, it does not check each folder for a default.site. A missing
        // sites folder fails on the null and, like any other failure, becomes code -1.
        try{
            List sites = new ArrayList();
            String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(vpath);

            CSDir sitesDir = (CSDir)mLiveSiteContext.getCSClient().getFile(new CSVPath(sitesDirVPath));

            CSSelector attrSelector = new CSSelector(null);
            attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null,-1));

            CSComparisonConstraint dirConstraint = new CSComparisonConstraint("kind", null, null, null, CSAttributeCase.DEFAULT, CSOperator.EQUALS,Integer.toString(2));

            CSQuery query = new CSQuery(attrSelector, dirConstraint, null);

            CSIterator i = sitesDir.getFiles(query.toString(),0,-1);
            while (i.hasNext())
            {
                sites.add(((CSFile)i.next()).getVPath());
            }

            return sites;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to get site listing " + vpath, e);
        }
    }

    /**
     * Load all available sites
     * @param currentStore
     * @return
     * @throws BusinessException
     */
    public List loadAllAvailableSites(String currentStore) throws BusinessException
    {
        // Covers every workarea visible to the user, writable or not.
        return loadSites(getSites(currentStore,false,false,false));
    }

    /**
     * Maps a collection of site ids to site map vpaths. Every writable site found by getSites is
     * visited, the Id attribute of its default.site is read, and its site map vpath is added when
     * that id is in siteIds. The result is a list of strings in the sorted order of the site list.
     */
    public List getSiteMaps(Collection siteIds) throws BusinessException
    {
        try
        {
            // With a null store, no store is moved to the front. Because null equals neither name
            // in the admin-store check, the admin and read-only stores are skipped.
            BeanList beanList = getSites(null,false,true,false);
            List siteMaps = new ArrayList();

            for( Iterator i = beanList.iterator(); i.hasNext(); )
            {
                LabelValueBean site = (LabelValueBean)i.next();

                // Get EA of site
                String id = null;
                CSVPath siteVpath = new CSVPath(VPathHelper.getInstance().getSiteFileVPath(site.getValue()));
                CSSimpleFile file = (CSSimpleFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(siteVpath);

                id = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id");

                if (id != null && siteIds.contains(id))
                {
                    siteMaps.add(VPathHelper.getInstance().getSiteMapVPath(site.getValue()));
                }
            }

            return siteMaps;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to get sites map", e);
        }
    }

    /**
     * Load each site in list of Site beans
     *
     * @param siteBeans
     * @return
     */
    protected List loadSites(List siteBeans) throws BusinessException
    {
        // Turns site beans into Site objects by calling getSite on each bean's value.
        // BusinessException is unchecked, so the RuntimeException catch covers getSite failures:
        // the failing site is logged and left out, and the result may be shorter than the input.
        List sites = new ArrayList(siteBeans.size());
        for (Iterator it=siteBeans.iterator(); it.hasNext(); )
        {
            LabelValueBean bean = (LabelValueBean)it.next();
            String siteVPath = bean.getValue();

            try
            {
                Site site = getSite(siteVPath);
                sites.add(site);
            }
            catch (RuntimeException e)
            {
                mLogger.error("Error loading site: " + siteVPath, e);

                // Continue on to next site
            }
        }

        return sites;
    }

    /**
     * Get list of writable site beans for specified store/workarea
     *
     * @param currentStore
     * @return
     * @throws BusinessException
     */
    public BeanList getWritableSites(String currentStore) throws BusinessException
    {
        // Same search as loadAllWritableSites, but the Site objects are not loaded.
        return getSites(currentStore, false, true, false);
    }

    /**
     * Get list of available site beans
     *
     * @param currentStore
     * @return
     * @throws BusinessException
     */
    public BeanList getAvailableSites(String currentStore) throws BusinessException
    {
        return getSites(currentStore, false, false, false);
    }
    

    /**
     * Return all available regular (non-mobile) sites
     *
     * @param currentStore
     * @return BeanList of available regular sites
     * @throws BusinessException
     */
    public BeanList getAvailableRegularSites(String currentStore) throws BusinessException
    {
         return getSites(currentStore, false, false, false, Boolean.valueOf(false));
    }

    public BeanList getAvailableMobileSites(String currentStore) throws BusinessException {
		return getSites(currentStore, false, false, false, Boolean.valueOf(true));
	}
    
    /**
     * Determines if at least one site is available
     *
     * @param currentStore
     * @return true if a site is available
     * @throws BusinessException
     */
    public boolean hasAvailableSite(String currentStore) throws BusinessException
    {
        // onlyFirst stops the search at the first site found, so the length is zero or positive
        // depending only on whether any site exists.
        if (getSites(currentStore, false, false, true).getLength() > 0)
            return true;
        return false;
    }

    public BeanList getEditableSites(String workareaVPath) throws BusinessException
    {
        // Limits the scan to the single workarea of workareaVPath and to writable site folders,
        // mobile and regular alike. The result is not sorted; it follows the order in which the
        // sites folder lists its children.
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(workareaVPath),true,false,null, lvp);
        return (BeanList)lvp.getPackage();
    }
    
    /**
     * Retrieve all regular sites specified by the vpath
     * @param workareaVPath
     * @return a BeanList of all regular sites.
     * @throws BusinessException
     */
    public BeanList getEditableRegularSites(String workareaVPath) throws BusinessException
    {
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(workareaVPath),true,false,Boolean.valueOf(false), lvp);
        return (BeanList)lvp.getPackage();
    }
    
    /**
     * Retrieve all mobile sites specified by the vpath
     * @param workareaVPath
     * @return a BeanList of all mobile sites.
     * @throws BusinessException
     */
    public BeanList getEditableMobileSites(String workareaVPath) throws BusinessException
    {
        LabelValuePacker lvp = new LabelValuePacker();
        getSites(VPathHelper.getInstance().getAreaVPath(workareaVPath),true,false,Boolean.valueOf(true), lvp);
        return (BeanList)lvp.getPackage();
    }

    /**
     * Return the sites of all workareas in all stores
     *
     * @return
     * @throws BusinessException
     */
    public BeanList getAllSites() throws BusinessException
    {
        // Collects the sites of every workarea of every branch in every store, then sorts the
        // combined list. No user, ownership, writability or store-name filter applies, so the
        // admin and read-only stores are included here.
        BeanList list = new BeanList();

        try
        {
            CSStore[] stores = mLiveSiteContext.getCSClient().getRoot().getStores();
            for (int i = 0; i < stores.length; i++)
            {
                CSStore store = stores[i];
                mLogger.debug("store: " + store.getName());

                List branches = getBranches(store);

                for (Iterator iter = branches.iterator(); iter.hasNext();)
                {
                    CSBranch branch = (CSBranch)iter.next();
                    mLogger.debug("branch: " + branch.getName());

                    CSWorkarea[] workareas = branch.getWorkareas();
                    for (int k = 0; k < workareas.length; k++)
                    {
                        CSWorkarea workarea = workareas[k];
                        mLogger.debug("workarea: " + workarea.getName());

                        LabelValuePacker lvp = new LabelValuePacker();
                        // Each workarea is scanned with no writability limit, no first-only stop
                        // and no mobile filter.
                        getSites(workarea.getVPath().toString(), false, false, lvp);
                        BeanList sites = (BeanList)lvp.getPackage();
                        list.addAll(sites);
                    }
                }
            }

            Collections.sort( list );

            return list;

        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to get sites", e);
        }
    }

    /**
     * A null isMobile means no mobile filter.
     */
    public BeanList getSites(String currentStore, boolean onlyOwned, boolean onlyWritable, boolean onlyFirst) throws BusinessException
    {
        return getSites(currentStore,onlyOwned, onlyWritable,onlyFirst,null);
    }
    /**
     * Load the sites of the available work areas
     *
     * @param currentStore the store searched first
     * @param onlyOwned indicates if only work areas owned by the user are searched
     * @param onlyWritable indicates if only writable sites are returned
     * @param onlyFirst indicates if only the first site found is returned
     * @param isMobile null for all sites, otherwise only mobile or only regular sites
     * @return BeanList with labelvalue or pojos of sites
     * @throws BusinessException
     */
    public BeanList getSites(String currentStore, boolean onlyOwned, boolean onlyWritable, boolean onlyFirst, Boolean isMobile) throws BusinessException
    {
        // Walks stores, then the branches from getBranches, then workareas. Each workarea goes to
        // the per-area getSites with a fresh LabelValuePacker, and its beans are appended. With
        // onlyFirst, the method returns as soon as one workarea yields a site, without sorting;
        // otherwise the whole list is sorted at the end. Any exception becomes code -1.
        try
        {
            mLogger.debug("params: " + currentStore + ", " + onlyOwned + ", " + onlyWritable + ", " + onlyFirst + ", " + isMobile);

            // Get list of stores
            CSStore[] stores = mLiveSiteContext.getCSClient().getRoot().getStores();
            BeanList list = new BeanList();

            for (int i = 0; i < stores.length; i++)
            {
                // Called on each pass, but after the first call the current store already sits at
                // index 0, so later calls leave the array as it is. The swap happens before
                // stores[0] is read, so the current store is visited first.
                reorderStores(currentStore, stores);

                // Example: with current store s1, the admin and read-only stores are skipped. When
                // the current store is one of those two, every store is visited, including both of
                // them.
                CSStore store = stores[i];
                // Ignore "admin" and "read-only" stores, unless one is the current store
                if (!"livesite".equals(currentStore) && !"iwadmin".equals(currentStore))
                    if (store.getName().equals("livesite") || store.getName().equals("iwadmin"))
                        continue;

                mLogger.debug("store: " + store.getName());

                List branches = getBranches(store);

                for (Iterator iter = branches.iterator(); iter.hasNext();)
                {
                    CSBranch branch = (CSBranch)iter.next();
                    mLogger.debug("branch: " + branch.getName());

                    // onlyOwned is checked first, then hasWorkAreaOverride. The workareas visited
                    // are those owned by the user, every workarea of the branch, or those
                    // available to the user, in that order of precedence.
                    CSWorkarea[] workareas  = null;

                    if(onlyOwned)
                    {
                        workareas = branch.getWorkareasOwnedByUser(null, false);
                    }
                    else if(hasWorkAreaOverride(branch))
                    {
                        workareas = branch.getWorkareas();
                    }
                    else
                    {
                        workareas = branch.getWorkareasForUser(null, false);
                    }

                    for (int k = 0; k < workareas.length; k++)
                    {
                        CSWorkarea workarea = workareas[k];
                        mLogger.debug("workarea: " + workarea.getName());

                        LabelValuePacker lvp = new LabelValuePacker();
                        getSites(workarea.getVPath().toString(), onlyWritable, onlyFirst,isMobile, lvp);
                        BeanList sites = (BeanList)lvp.getPackage();
                        list.addAll(sites);

                        // If only the first site should be returned
                        if (onlyFirst && list.getLength() > 0)
                        {
                            // Earlier workareas added nothing, so the list holds only what this
                            // workarea's scan added, and that scan stopped after its first
                            // accepted site.
                            mLogger.debug("Returning site: " + ((LabelValueBean)list.get(0)).getValue());
                            return list;
                        }
                    }
                }
            }

            Collections.sort( list );

            return list;
        }
        catch( Exception ex )
        {
            throw new BusinessException(-1, "Could not get sites", ex );
        }
    }


    /**
     * Return list of beans of all available work areas according to business permission
     *
     * @param branchPermission
     */
    public BeanList getAvailableWorkAreas(String branchPermission)  {
        // Lists workareas as beans labelled store : branch : area, with the workarea vpath as
        // value, sorted. The admin and read-only stores are always skipped here. Unlike getSites,
        // the current user is passed explicitly to getWorkareasForUser.
        try
        {
            BeanList list = new BeanList();

            CSClient client = mLiveSiteContext.getCSClient();

            CSStore[] stores = client.getRoot().getStores();

            for (int i = 0; i < stores.length; i++)
            {
                CSStore store = stores[i];

                // Ignore "admin" stores
                if (store.getName().equals("livesite") || store.getName().equals("iwadmin"))
                    continue;

                mLogger.debug("store: " + store.getName());

                List branches = getBranches(store);

                for (Iterator iter = branches.iterator(); iter.hasNext();)
                {
                    CSBranch branch = (CSBranch)iter.next();
                    mLogger.debug("branch: " + branch.getName());

                    CSWorkarea[] workareas  = hasWorkAreaOverride(branch)?branch.getWorkareas():branch.getWorkareasForUser(client.getCurrentUser(), false);

                    for (int k = 0; k < workareas.length; k++)
                    {
                        CSWorkarea workarea = workareas[k];
                        mLogger.debug("workarea: " + workarea.getName());

                        // A null branchPermission keeps every listed workarea; otherwise the
                        // context must grant that permission on the workarea.
                        if (branchPermission == null || mLiveSiteContext.isPermitted(branchPermission, workarea))
                        {
                            CSVPath vpath = workarea.getVPath();
                            String label = vpath.getStoreName() + " : " + vpath.getBranchName() + " : " + vpath.getAreaName();
                            // Example: store s1, branch b1 and workarea wa1 give the label s1 : b1
                            // : wa1, with wa1's vpath as value.
                            list.add(new LabelValueBean(label, vpath.toString()));
                        }
                    }
                }
            }

            Collections.sort( list );

            return list;

        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to get sites", e);
        }


    }

    /**
     * Reorder stores with passed in store <em>first</em>
     *
     * @param currentStore
     * @param stores
     * @throws CSException
     */
    private void reorderStores(String currentStore, CSStore[] stores) throws CSException
    {
        // Get position of store
        int pos = -1;
        // Stops at the first name match. A store name that is absent, or null, leaves pos at -1
        // and the array unchanged.
        for( int i = 0; i < stores.length && pos == -1; i++)
        {
            if( stores[i].getName().equals(currentStore) )
                pos = i;
        }

        // If isn't first element..Reorder list!!!
        if (pos > 0)
        {
            // Put current store in first position
            CSStore tmp = stores[0];
            // A swap, not a shift: for stores a, b, c with current store c, the order becomes c,
            // b, a. The caller's array is changed in place.
            stores[0] = stores[pos];
            stores[pos] = tmp;
        }
    }

    /**
     * A null isMobile keeps sites of both kinds.
     */
    public void getSites(String workareaVPath, boolean onlyWritable, boolean onlyFirst, SitePacker packer) throws BusinessException
    {
        getSites(workareaVPath, onlyWritable, onlyFirst, null, packer);
    }

    /**
     * Add the sites found in the specified area to the packer.
     *
     * @param workareaVPath
     * @param onlyWritable
     * @param onlyFirst
     * @param isMobile
     * @param packer
     */
    public void getSites(String workareaVPath, boolean onlyWritable, boolean onlyFirst, Boolean isMobile, SitePacker packer) throws BusinessException
    {
        // Scans one area's sites folder. Each readable child folder whose default.site exists,
        // checked through siteExists and again as a kind-1 node, is loaded with loadSite. It is
        // then filtered by writability and by the IsMobile attribute and handed to the packer,
        // which the caller owns. A missing, unreadable or non-folder sites folder adds nothing.
        // Any exception ends the scan of the remaining folders and is only logged.
        mLogger.debug("params: " + workareaVPath + ", " + onlyWritable + ", " + onlyFirst);
        // Declared outside the try so the catch can name the last site file that was reached.
        String siteFileVPath = null;
        try
        {
            String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(workareaVPath);
            CSNode sitesDirNode = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(sitesDirVPath));
            if ((sitesDirNode == null || sitesDirNode.getKind() != 2 ||
                    !sitesDirNode.isReadable())) {
                return;
        	}

        	CSDir sitesDir = (CSDir) sitesDirNode;

            mLogger.debug("sites: " + sitesDir.getVPath());

            CSNode[] children = sitesDir.getChildren();

            for (int i = 0; i < children.length; i++)
            {
                // Get dir
                CSNode child = children[i];
                // Only readable folders are candidates; plain files in the sites folder are
                // ignored.
                if(child.getKind() != 2 || !child.isReadable())
                    continue;

                siteFileVPath = child.getVPath().concat("default.site").toString();

                // Check site dir exists too
                String siteDirVPath = VPathHelper.getInstance().getSiteVPath(siteFileVPath);
                // siteExists also requires VPathHelper to recognise the folder as a site folder,
                // not just the presence of default.site.
                if (siteExists(siteDirVPath) == false)
                    continue;

                CSNode siteFile = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteFileVPath));
                if (siteFile == null || siteFile.getKind() != 1)
                    continue;

                CSDir siteDir = (CSDir)child;
                mLogger.debug("site: " + siteDir.getName());

                // Check site folder if only writable sites desired
                if (onlyWritable == false || (onlyWritable && siteDir.isReadable() && siteDir.isWritable()))
                {
                    // Writability is tested on the folder, not on default.site. With onlyWritable
                    // false, every readable site passes.
                    Site site = loadSite((CSSimpleFile)siteFile);
                    mLogger.debug("found site: " + site.getVPath());

                    boolean isMobileSite = false;
                    // Boolean.parseBoolean ignores case, so TRUE counts as mobile, while yes, 1 or
                    // a missing or empty value count as regular.
                    String isMobileTemp = NodeHelper.getStringEA((CSSimpleFile)siteFile, "TeamSite/LiveSite/IsMobile");
                    if (isMobileTemp != null && !isMobileTemp.isEmpty()) {
                        isMobileSite = Boolean.parseBoolean(isMobileTemp);
                    }

                    // If null, then we want to get all sites regardless of their type
                    if (isMobile == null) {
                        packer.addSite(site);
                    } else if (isMobile && isMobileSite) { // Mobile site
                        packer.addSite(site);
                    } else if (!isMobile && !isMobileSite){ // Regular site
                        packer.addSite(site);
                    }

                    // With onlyFirst, the scan ends once the packer holds anything. This need not
                    // be the first folder, because the mobile filter may have rejected earlier
                    // ones.
                    if (onlyFirst && !packer.getPackage().isEmpty()) {
                        mLogger.debug("returning site: " + site.getVPath());
                        // Return first site found
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Unable to load sites: file not readable
            mLogger.error("Corrupt or unreadable default.site file: " + siteFileVPath, e);
        }
    }

    /**
     * @param workareaVPath
     * @return
     * @throws com.melvaza.livesite.common.business.BusinessException
     */
    public SitePacker getMasterSites(String workareaVPath) throws BusinessException
    {
        // Passes every site of the area, mobile or regular, writable or not, to a
        // MasterSitePacker, which decides what its package keeps.
        SitePacker packer = new MasterSitePacker();
        getSites(workareaVPath, false, false, packer);
        return packer;
    }

    /**
     * Give a master site populate a packer with child site objects in same workarea as master
     *
     * @param masterSiteVpath
     * @return SitePacker -- The sitepacker hold a list of child Site objects
     */
    public SitePacker getChildSites(String masterSiteVpath) throws BusinessException
    {
        // Reduces masterSiteVpath to its site folder and then to default.site. GlobalizationHelper
        // then lists that file's rendition files within its workarea, and each is loaded as a Site
        // into a SiteObjectPacker. getSiteFamilyLocales and getSiteFamilySites add the master site
        // themselves ahead of these. Any failure becomes code -1 naming the master vpath.
        try
        {
            // site file
            String siteFileVpath = VPathHelper.getInstance().getSiteFileVPath(
                VPathHelper.getInstance().getSiteVPath(masterSiteVpath));
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
            CSVPath siteFileCSVpath = new CSVPath(siteFileVpath);
            CSWorkarea area = client.getWorkarea(siteFileCSVpath.getArea(), true);
            SitePacker packer = new SiteObjectPacker();

            // default site file
            for (Iterator it = g11nHelper.getRenditionFiles((CSSimpleFile)client.getFile(new CSVPath(siteFileVpath)), area).iterator();
            		it.hasNext(); ) {
                CSSimpleFile file = (CSSimpleFile)it.next();
                // loadSite names each rendition after its own folder.
                packer.addSite(loadSite(file));
            }

            return packer;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "Error loading child sites for master: " + masterSiteVpath, e);
        }
    }

    /**
     * Determines if the given site vpath is in fact a master site.
     * @param vpath
     * @return true if the site file is of the master locale
     */
    public boolean isMasterSite(String vpath)
    {
        // A null from getSiteFileVPath answers false without touching the store. Otherwise
        // G11NUtilities decides from the site file, and failures become code -1.
        try
        {
            // Test to determine if this is a master site
            String siteVpath = VPathHelper.getInstance().getSiteFileVPath(vpath);
            if (siteVpath == null) return false;

            CSClient client = mLiveSiteContext.getCSClient();
            return G11NUtilities.isFileOfMasterLocale(client, (CSSimpleFile)client.getFile(new CSVPath(siteVpath)));
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to check for master site file " + vpath, e);
        }
    }

    /**
     * Return the site vpath of the master site the give vpath is in
     * @param vpath
     * @return
     * @throws com.melvaza.livesite.common.business.BusinessException
     */
    public SitePacker getMasterSite(String vpath) throws BusinessException
    {
        // Returns a MasterSitePacker that holds the master of the site containing vpath. When
        // vpath is outside any site, the packer holds whatever the first-site scan of its area
        // provides, which may be nothing.
        try
        {
            SitePacker packer = new MasterSitePacker();

            // If given vpath is inside site folder..
            if (VPathHelper.getInstance().isInSite(vpath))
            {
                // Site file vpath
                String siteVpath = VPathHelper.getInstance().getSiteVPath(vpath);
                String siteFileVpath = VPathHelper.getInstance().getSiteFileVPath(siteVpath);
                CSSimpleFile siteFile = (CSSimpleFile)mLiveSiteContext.getCSClient().getFile(new CSVPath(siteFileVpath));

                // Get master site file vpath
                Site site = null;
                // Three cases. With no MasterSiteId attribute, the file's own content decides
                // whether it is the master. With an attribute equal to the file's own id, this
                // site is the master. With a different id, the master is searched by id among the
                // sites of the same area. Example: a site with Id 200 and MasterSiteId 100 loads
                // the site whose id is 100.
                String masterSiteId = NodeHelper.getStringEA(siteFile,"TeamSite/LiveSite/MasterSiteId");
                if (masterSiteId == null)
                {
                    // Not an existing asset
                    // See if this is master site file
                    site = loadSite(siteFile);
                    if (site.isMasterSite() == false)
                    {
                        masterSiteId = site.getMasterSiteId();
                        site = getSiteById(masterSiteId,siteFileVpath);
                    }
                }
                else
                {
                    // getId, from the base class, gives this file's own id for the comparison with
                    // MasterSiteId.
                    String siteId = getId(siteFile);

                    if (masterSiteId.equals(siteId)) {
                        site = loadSite(siteFile);
                    }
                    else
                    {
                        site = getSiteById(masterSiteId,siteFileVpath);
                    }
                }

                packer.addSite(site);
            }
            else
            {
                String workareaVPath = VPathHelper.getInstance().getAreaVPath(vpath);
                // onlyFirst is true, so the area scan ends as soon as the packer holds a site.
                getSites(workareaVPath, false, true, packer);
            }
            return packer;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to find a Master Site for vpath: " + vpath, e);
        }
    }// public SitePacker getMasterSite(String vpath) throws BusinessException

    public LabelValueBean getSiteLocale(String assetVpath)
    {
        // Label and value start as null and stay null for a vpath outside any site, instead of
        // raising an error. Inside a site, the label is the locale name and the value the locale
        // id.
        LabelValueBean lvbean = new LabelValueBean(null,null);
        String siteVpath = VPathHelper.getInstance().getSiteVPath(assetVpath);
        if (siteVpath != null) {
            Site site = getSite(siteVpath);
            // Site locale name as label and site locale id as value
            lvbean.setLabel(site.getLocaleName());
            lvbean.setValue(site.getLocale());
        }
        return lvbean;
    }

    /**
     * Get site most probable site working on i.e site in preview or the site from first usable store.
     *
     * @param currentVPath
     * @return
     * @throws BusinessException
     */
    public Site getCurrentSite(String currentVPath) throws BusinessException
    {
        // See if this is a site node
        try
        {
            // Resolution order: first, the site containing currentVPath, when its default.site
            // exists and currentVPath itself is readable. Next, the first site found by searching
            // currentVPath's store first. Otherwise, code 100. A CSException while checking the
            // first case raises code 100 at once, without trying the fallback.
            String siteVPath = VPathHelper.getInstance().getSiteFileVPath(currentVPath);
            if (siteVPath != null) {
                if (NodeHelper.fileExists(siteVPath, mLiveSiteContext.getCSClient()))
                {
                    // Make sure user can access the workArea
                    CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(currentVPath));
                    if (node != null && node.isReadable())
                        return getSite(siteVPath);
                    else
                        mLogger.debug("Site is not readable. The first available site in store is taken into consideration");
                }
            }
        }
        catch (CSException e)
        {
            mLogger.debug("Site is inaccessible. The first available site in store is taken into consideration." + e.getMessage());
            throw new BusinessException(100, "Unable to get current site.", e);
        }


        // Current site not found: Just get first site in store
        String store = VPathHelper.getInstance().getStoreName(currentVPath);
        BeanList sites = getSites(store, false, false, true);
        if (sites != null && sites.getLength() > 0) {
            LabelValueBean first = (LabelValueBean)sites.get(0);
            // The bean value is the site vpath, which getSite resolves back to its default.site.
            return getSite(first.getValue());
        }

        throw new BusinessException(100, "There are no available sites.  Please create a site.");
    }

    /**
     * Determines if site can be created in the current workarea (vpath)
     *
     * @param vPath
     * @return
     * @throws BusinessException
     */
    public boolean canCreateSite(String vPath) throws BusinessException {

        // The checks run only for a vpath in a workarea, outside the non-test branches of the admin
        // store. Every other vpath returns false.
        if (!((VPathHelper.getInstance().isInTestBranch(vPath) == false
                && VPathHelper.getInstance().isInAdminStore(vPath))
                || VPathHelper.getInstance().isInWorkarea(vPath) == false))
        {
            // Creation is allowed in two ways. One is an existing sites folder that is a readable,
            // writable directory. The other is a workarea whose node and root directory are both
            // readable and writable, so the sites folder can be made there. Anything else,
            // including a null workarea lookup, falls through to false.
            try
            {
                // Is there an existing "sites" folder
                String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(vPath);
                CSNode sitesDir = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(sitesDirVPath));
                if (sitesDir != null && sitesDir.getKind() == 2
                        && sitesDir.isReadable() && ((CSDir)sitesDir).isWritable())
                {
                    return true;
                }
                else
                {
                    // Will have to create "sites" directory
                    // So have to have write priviledge inside the workarea
                    String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
                    // The cast relies on the outer check, which already limited vPath to
                    // workareas.
                    CSWorkarea workarea = (CSWorkarea)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(areaVPath));
                    if ( workarea != null && workarea.isReadable() && workarea.isWritable()
                            && workarea.getRootDir().isReadable() && workarea.getRootDir().isWritable())
                    {
                        return true;
                    } // Inside a valid workarea
                } // "sites" folder does not exist in workarea so try to create it
            }
            catch (CSException e)
            {
                throw new BusinessException(-1, "failed to check Site creation", e);
            }
        } // Valid vpath for a site

        return false;
    }

    /**
     * Populate the site work area bean lists with modified sites
     *
     * @param areas
     * @return
     * @throws BusinessException
     */
    public MyWorkareaBean[] getWorkareaBeans(CSArea[] areas) throws BusinessException
    {
        // Builds one bean per area, in input order. Each holds the area, its expanded state from
        // the session's workarea preferences, and the folder nodes of its writable sites sorted by
        // name with SITE_NAME_ORDER. Business errors pass through; store errors become code -1.
        try
        {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            Map areaStates = prefs.getMyWorkareasPreference();

            MyWorkareaBean[] areaBeans = new MyWorkareaBean[areas.length];

            for (int i = 0; i < areas.length; i++)
            {
                CSArea area = areas[i];
                String areaVPath = area.getVPath().toString();

                MyWorkareaBean areaBean = new MyWorkareaBean();
                areaBean.setArea(area);
                // Default to expanded (true) unless there is a preference stored for closed (false)
                if (Boolean.FALSE.equals(areaStates.get(areaVPath)))
                    areaBean.setExpanded(false);
                else
                    areaBean.setExpanded(true);

                LabelValuePacker lvp = new LabelValuePacker();
                getSites(areaVPath, true, false, lvp);
                BeanList sites = (BeanList)lvp.getPackage();

                for (Iterator it = sites.iterator(); it.hasNext(); )
                {
                    LabelValueBean lvBean = (LabelValueBean)it.next();
                    String siteVPath = lvBean.getValue();
                    // Each bean value is a site vpath, so the lookup yields the site folder node
                    // that SITE_NAME_ORDER casts to CSDir.
                    CSNode siteDir = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteVPath));
                    areaBean.getSiteDirs().add(siteDir);
                }
                // The comparator wraps a CSException in an unchecked BusinessException, which the
                // catch below passes through as it is.
                Collections.sort(areaBean.getSiteDirs(), SITE_NAME_ORDER);

                areaBeans[i] = areaBean;
            }

            return areaBeans;
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to load site dir.", e);
        }
    }

    /**
     * Organize the modified files in the work areas into site pages beans
     *
     * @param files
     * @return
     * @throws BusinessException
     */
    public SitePagesBean[] getSitePagesBeans(CSFile[] files) throws BusinessException
    {
        // Groups modified files by the site folder that contains them. Files inside a site share
        // one SitePagesBean keyed by the site folder vpath, and files outside any site go to a
        // general bean. CSHole entries are skipped. The returned array lists the site beans in
        // their natural sort order, with the general bean last whether or not it holds files.
        try
        {
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            Map siteStates = prefs.getMyWorksInProgressPreference();

            // Put into beans of sites folders
            Map myPagesBeans = new HashMap();
            SitePagesBean generalBean = new SitePagesBean();

            for (int i = 0; i < files.length; i++)
            {
                CSFile file = files[i];

                if (file instanceof CSHole)
                    continue;

                String vpath = file.getVPath().toString();
                String siteDirVPath = VPathHelper.getInstance().getSiteVPath(vpath);

                SitePagesBean bean;
                if (siteDirVPath != null)
                {
                    bean = (SitePagesBean)myPagesBeans.get(siteDirVPath);
                    if (bean == null)
                    {
                        bean = new SitePagesBean();
                        // When the modified file is the site folder itself, it becomes the bean's
                        // folder. A file at that vpath that is not a folder is routed to the
                        // general bean instead, and the map keeps that choice for later files with
                        // the same key.
                        if (siteDirVPath.equals(vpath))
                            // Sites folder - group
                            if (file instanceof CSDir)
                                bean.setSiteDir((CSDir)file);
                            else
                                bean = generalBean;
                        else
                        {
                            // For any other file inside the site, the folder is looked up so the
                            // bean still carries its site.
                            CSDir dir = (CSDir)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(siteDirVPath));
                            bean.setSiteDir(dir);
                        }

                        // Expanded only if there is a preference stored for expanded
                        bean.setExpanded(Boolean.TRUE.equals(siteStates.get(siteDirVPath)));

                        // The bean is created once per site folder; later files with the same
                        // siteDirVPath reuse it through the map.
                        myPagesBeans.put(siteDirVPath, bean);
                    }
                }
                else
                    // File in store somewhere
                    bean = generalBean;

                bean.getModifiedFiles().add(file);
            }

            // Puts into an array
            List beansList = new ArrayList(myPagesBeans.values());
            // The general bean is appended after sorting, so it always ends the list.
            Collections.sort(beansList);
            beansList.add(generalBean);
            // The list is one longer than the given array, so toArray allocates a new array of the
            // list's full length, and the general bean is kept.
            SitePagesBean[] sitePagesBeans = (SitePagesBean[])beansList.toArray(new SitePagesBean[myPagesBeans.size()]);

            return sitePagesBeans;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to calculate site resources.", e);
        }
    }

    /**
     * @param siteVPath
     * @return
     */
    public boolean siteExists(String siteVPath)
    {
        // True only when VPathHelper recognises siteVPath as a site folder and its default.site
        // exists. Store errors become code -1.
        try
        {
            //Ensure this is a site dir
            if( !VPathHelper.getInstance().isSiteDir(siteVPath) )
            {
                return false;
            }

            return NodeHelper.fileExists(VPathHelper.getInstance().getSiteFileVPath(siteVPath), mLiveSiteContext.getCSClient());
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "error checking for site file");
        }
    }

    /**
     * Return a map of site pojos with id as the key.
     *
     * @param workareaVpath
     * @return Map
     */
    public Map getEditableSitesById(String workareaVpath) {
        // Loads the writable sites of one workarea and keys them by id.
        BeanList lvBeans = getEditableSites(workareaVpath);
        List sites = loadSites(lvBeans);
        return  organizeSitesById(sites);
    }

    /**
     * Return a map of all writable sites in the current context, by id
     *
     * @return
     */
    public Map getWritableSitesById() {
        // A null store means no store is preferred, and the admin and read-only stores are
        // skipped.
        List writableSites =  loadAllWritableSites(null);
        return organizeSitesById(writableSites);
    }
    /**
     * Uses HashMap.put, so map order is unrelated to list order, and a repeated id keeps only the
     * site that came last.
     */
    protected Map organizeSitesById(List sites) {
        Map sitesById = new HashMap();
        for( Iterator i = sites.iterator(); i.hasNext(); )
        {
            Site site = (Site)i.next();
            sitesById.put(site.getId(), site);
        }

        return sitesById;
    }
    /**
     * Return a map with all of the available sites in current context by id.
     *
     * @return
     */
    public Map getAvailableSitesById() {
        // Every visible site, writable or not, keyed by id.
        return organizeSitesById(loadSites(getAvailableSites(null)));
    }

    /**
     * Return a set of reserved alias terms; one for each site.
     *
     * @param workareaVpath
     * @return
     */
    public Set getAllSiteAliasConstraints(String workareaVpath)
    {
        // Builds one ReservedAliasTerm per site of the area, with the site directory as alias, the
        // site name as name and siteName as type. Sites of both kinds are included, writable or
        // not.
        Set siteAliasConstraints = new HashSet();

        SiteObjectPacker sitePacker = new SiteObjectPacker();
        getSites(workareaVpath, false, false, sitePacker);
        List sites = sitePacker.getPackage();
        for( Iterator iter = sites.iterator(); iter.hasNext(); )
        {
            Site site = (Site)iter.next();

            ReservedAliasTerm nodeAlias = new ReservedAliasTerm(site.getDirectory(), site.getName(), "siteName");
            siteAliasConstraints.add(nodeAlias);
        }
        return siteAliasConstraints;
    }

    /**
     * Replace the ids in  given site with new ones
     * @param siteFileVpath
     * @param helper
     * @throws BusinessException
     */
    public void reIdSite(String siteFileVpath, ReIdHelper helper) {

        // Loads the site from its file, lets the helper assign new ids, and saves it back through
        // saveSiteFile, which also rewrites the Id and MasterSiteId attributes. A missing file, an
        // invalid path and store failures all become code -1.
        try {


            CSSimpleFile siteFile = this.loadSiteFile(siteFileVpath);
            if (siteFile == null) {
                throw new BusinessException(-1, "Invalid site file vpath: " + siteFileVpath);
            }
            Site site = this.loadSite(siteFile);


            site.reId(helper);
            this.saveSiteFile(site, siteFile);


        } catch (CSInvalidVPathException e) {
            throw new BusinessException(-1, "Invalid site file vpath: " + siteFileVpath, e);
        } catch (CSObjectNotFoundException e) {
            throw new BusinessException(-1, "Invalid site file vpath: " + siteFileVpath, e);
        } catch (CSException e) {
            throw new BusinessException(-1, "Error assigning new ID to site: " + siteFileVpath, e);
        }
    }

    public String getSiteFamilies(String path) throws Exception{

        // Serializes to JSON, with JSON_CONFIG_SITES, the master sites of path's workarea under
        // allSites and the name of the master site containing path under defaultSite. A separate
        // BusinessSite on the same context does the lookups. When getMasterSite finds nothing,
        // get(0) throws IndexOutOfBoundsException.
        BusinessSite bizSite = new BusinessSite(mLiveSiteContext);
        String workareaVPath = new VPathHelper().getAreaVPath(path);
        SitePacker masterSites = bizSite.getMasterSites(workareaVPath);
        String selectedSiteName = bizSite.getMasterSite(path).getPackage().get(0).getName();
        Map sitesDataModel = new HashMap();
        sitesDataModel.put("allSites", masterSites.getPackage());
        sitesDataModel.put("defaultSite", selectedSiteName);
        String sitesJSON = JsonUtils.toJson(sitesDataModel, JSON_CONFIG_SITES);
        return sitesJSON;
    }
    public String getSiteFamilyLocales(String path, boolean setSelectedLocale) throws Exception{

        // Builds a JSON model whose allLocalesByContext lists the master site first, followed by
        // its renditions from getChildSites. When setSelectedLocale is true, the model also
        // carries selectedLocale, the locale id of the site containing path.
        BusinessSite bizSite = new BusinessSite(mLiveSiteContext);
        String siteVpath = bizSite.getMasterSite(path).getPackage().get(0).getVPath();
        SiteObjectPacker allLocales = new SiteObjectPacker();

        // getCurrentSite turns the master's vpath back into a Site. If that site is not readable,
        // it falls back to the first site of the store.
        Site masterSite = bizSite.getCurrentSite(siteVpath);
        allLocales.addSite(masterSite);
        SitePacker childSites = bizSite.getChildSites(siteVpath);
        for (int i = 0; i < childSites.getPackage().size(); i++)
        {
            allLocales.addSite(childSites.getPackage().get(i));
        }
        Map localesDataModel = new HashMap();
        localesDataModel.put("allLocalesByContext", allLocales.getPackage());

        if(setSelectedLocale){
            String selectedLocale = bizSite.getSiteLocale(path).getValue();
            localesDataModel.put("selectedLocale", selectedLocale);
        }

        String localesJSON = JsonUtils.toJson(localesDataModel,JSON_CONFIG_SITE_LOCALES);
        return localesJSON;
    }

    /**
     * Return the site and its child sites
     * @param site
     * @return the site family for the given site.
     */
    public List getSiteFamilySites(Site site) throws BusinessException
    {
        // Three cases. A master site gives itself plus its renditions, and a legacy site stands
        // alone. Any other site is treated as a rendition, so its master is found through
        // getMasterSite and the family is that master plus its renditions. In each case the
        // master, or the legacy site, comes first.
        List familySites = new ArrayList();
        if (site.isMasterSite()) {
            final String siteVpath = site.getPath();
            familySites.add(site);
            final SitePacker childSites = getChildSites(siteVpath);
            familySites.addAll(childSites.getPackage());
        }
        else if (site.isLegacySite()){
            familySites.add(site);
        }
        else
        {
            final String siteVpath = site.getPath();
            final SitePacker masterSite = getMasterSite(siteVpath);
            // An empty master package makes get(0) throw before any child site is loaded.
            familySites.add(masterSite.getPackage().get(0));
            final SitePacker childSites = getChildSites(masterSite.getPackage().get(0).getPath());
            familySites.addAll(childSites.getPackage());
        }
        return familySites;
    }

    /**
     * Re-save the sites, site maps and pages under the sites folder to refresh their dependencies
     *
     * @param root
     */
    public void updateSiteAssetDependencies(CSDir root) {

        // Refreshes dependency data under root's sites folder. For each site folder it re-saves
        // default.site, re-saves the site map after aligning its id with the site id, and re-saves
        // every page, removing the DependentURIs attribute after each save. Pages are also stamped
        // with the current association version. A failing page or site is logged and the loop
        // moves on; only setup failures raise an error.
        try {

            CSClient client =  mLiveSiteContext.getCSClient();
            //Locate the sites directory
            String sitesDirVPath = VPathHelper.getInstance().getSitesDirVPath(root.getVPath().toString());
            CSDir sitesDir = (CSDir)mLiveSiteContext.getCSClient().getFile(new CSVPath(sitesDirVPath));
            if( sitesDir != null ){

                CSSelector attrSelector = new CSSelector(null);
                attrSelector.addAttribute(new CSSelectorAttribute("vpath", null, null,-1));
                CSComparisonConstraint dirConstraint = new CSComparisonConstraint("kind", null, null, null, null, CSOperator.EQUALS, Integer.toString(2));

                CSQuery query = new CSQuery(attrSelector, dirConstraint, null);

                CSIterator sites = sitesDir.getFiles(query.toString(), 0,-1);

                AssociationVersion  associationVersion = AssociationVersion.getInstance();
                // getTotalSize only feeds the log messages; the loop itself runs on hasNext.
                if(sites.getTotalSize() == 0){
                    mLogger.info("no sites under sites folder " + sitesDir.getVPath());
                }else{
                    mLogger.info("processing " + sites.getTotalSize() + " sites under " + sitesDir.getVPath());
                }
                while(sites.hasNext()){
                    try {
                        CSDir siteDir = (CSDir)sites.next();
                        CSVPath siteDirPath = siteDir.getVPath();
                        String[] depEA = {"TeamSite/LiveSite/DependentURIs"};
                        // The site is loaded through the context's BusinessSite rather than this
                        // instance, and getSite reduces the default.site vpath to its folder
                        // first.
                        Site site = mLiveSiteContext.getBusinessSite().getSite(siteDirPath.concat("default.site").toString());
                        CSSimpleFile siteFile =  (CSSimpleFile)client.getFile(siteDirPath.concat("default.site"));
                        mLogger.info("processing " + siteFile.getVPath() );
                        mLiveSiteContext.getBusinessSite().saveSiteFile(site,siteFile);
                        siteFile.deleteExtendedAttributes(depEA);

                        CSSimpleFile  siteMapFile = (CSSimpleFile)client.getFile(siteDirPath.concat("default.sitemap"));
                        mLogger.info("processing " + siteMapFile.getVPath());
                        SiteMapXml siteMap = mLiveSiteContext.getBusinessSiteMap().getSiteMapXml(siteDirPath.concat("default.sitemap").toString());
                        // Check that siteMap id matches site
                        String siteId36 = UniqueIDGenerator.convert10to36(site.getId());
                        if(!siteMap.getId().equals(siteId36)) {
                            mLogger.warn("SiteMap id: " + siteMap.getId() + " does not match site id: " + siteId36+ " for siteMap vpath: " + siteMapFile.getVPath());
                            mLogger.warn( "Updated SiteMap id: " + siteId36);
                            siteMap.setId(UniqueIDGenerator.convert10to36(site.getId()));
                        }
                        mLiveSiteContext.getBusinessSiteMap().updateSiteMapXml(siteMap);
                        siteMapFile.deleteExtendedAttributes(depEA);

                        BusinessPage bp = mLiveSiteContext.getBusinessPage();
                        // Pages are matched by the name pattern .*\.page within the site folder.
                        CSIterator pages = siteDir.getFiles(4, null, 4, ".*\\.page", 0, Integer.MAX_VALUE,true);
                        if (pages.getTotalSize() == 0){
                            mLogger.info("no pages under site folder " + siteDir.getVPath());
                        }else{
                            mLogger.info("processing " + pages.getTotalSize() + " pages under " + siteDir.getVPath() );
                        }
                        while (pages.hasNext()){
                            CSSimpleFile  pageFile = null;
                            try
                            {
                                pageFile = (CSSimpleFile)pages.next();
                                // Any lock on the page is released before the page is updated.
                                if(pageFile.isLocked())
                                {
                                    pageFile.unlock();
                                }
                                mLogger.info("processing " + pageFile.getVPath());
                                Page p = bp.getPage(pageFile.getVPath().toString() );
                                bp.updatePage(p,site,false);
                                pageFile.deleteExtendedAttributes(depEA);
                                associationVersion.setAssociationVersion(pageFile);
                            }
                            catch (Exception e){
                                mLogger.error("Site Asset - Failed file : " + pageFile.getVPath() + ", " , e);
                            }
                        }
                    }catch (Exception e){
                        mLogger.error("Site Asset - Failed  : , " + e);
                    }
                }

            }else{
                mLogger.info("no sites skipping " + sitesDirVPath);
            }
        }
        catch (BusinessException e) {
            // Business errors keep their own code; other failures while locating the sites folder
            // or starting the query become code -1.
            throw e;
        }catch (Exception e) {
            throw new BusinessException(-1, "failed to update asset deps", e);
        }

    }

    /**
     * Shared comparator that getWorkareaBeans uses to sort site folder nodes by name.
     */
    protected static final BusinessSiteComparator SITE_NAME_ORDER = new BusinessSiteComparator();
    static class BusinessSiteComparator implements Comparator
    {
        /**
         * Compares CSDir names with String.compareTo, so ordering is case-sensitive by character
         * code: Beta sorts before alpha. A CSException from getName becomes an unchecked
         * BusinessException.
         */
        public int compare(Object o1, Object o2)
        {
            try
            {
                CSDir dir1 = (CSDir)o1;
                CSDir dir2 = (CSDir)o2;
                return dir1.getName().compareTo(dir2.getName());
            }
            catch (CSException e)
            {
                throw new BusinessException(-1, "Unable to access site dir", e);
            }
        }
    }


    /**
     * JSON settings for getSiteFamilies and getSiteFamilyLocales, built once in the static block
     * below.
     */
    private static final  JsonConfig JSON_CONFIG_SITES;
    private static final  JsonConfig JSON_CONFIG_SITE_LOCALES;

    static {
    	// Each config allows the keys its data model uses, and the site lists are serialized with
    	// SiteObjectPacker.CONFIG.
    	JSON_CONFIG_SITES = new JsonConfig();
        JSON_CONFIG_SITES.allow("defaultSite.*");
        JSON_CONFIG_SITES.allow("allSites", SiteObjectPacker.CONFIG);

        JSON_CONFIG_SITE_LOCALES = new JsonConfig();
        JSON_CONFIG_SITE_LOCALES.allow("selectedLocale.*");
        JSON_CONFIG_SITE_LOCALES.allow("allLocalesByContext", SiteObjectPacker.CONFIG);
    }
}
