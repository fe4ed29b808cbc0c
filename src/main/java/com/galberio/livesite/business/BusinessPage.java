/*
 * Loads, edits and persists page and template documents that live as XML files in the content
 * store, working through a per-session temporary copy that also holds undo/redo snapshots. Most
 * edit methods follow one path: getTemplate returns the session's temporary copy when one exists,
 * otherwise parses the stored file and hands the result to writePage; the method then changes the
 * Page model and hands it back to writePage while holding the session monitor. savePage and
 * updatePage write the XML and its extended attributes to the stored file, and updatePage then
 * deletes the temporary copy. Other methods create pages, templates and localized renditions, list
 * templates and work areas, answer permission checks, and render page HTML and script for the
 * editor.
 */
package com.galberio.livesite.business;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.metadata.MetadataBuilder;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageAttributes;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.page.PageEditRequestContext;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.property.PageLinkProperty;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.runtime.page.PageTokenFactory;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.tools.dependency.AssociationVersion;
import com.galberio.livesite.file.TemplateFileListFilter;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Business facade for page and template operations. It is built from a LiveSiteContextUPS and
 * reads the session, the content-store client and the other business helpers from that context for
 * every call. It keeps no state of its own beyond the inherited fields.
 */
@SuppressWarnings("rawtypes")
public class BusinessPage extends BaseBusiness
{
    /**
     * Message key that createLocalizedPages stores against a target path when creating that
     * localized page throws any exception.
     */
    protected static final String LOCALE_ERROR_STANDARD = "livesite.localize.file.error";
    /**
     * Message key stored when the branch offers a locale but the master site has no rendition in
     * that locale.
     */
    protected static final String LOCALE_ERROR_NO_SITE = "livesite.localize.file.error.no.site";
    /**
     * Message key stored when a real file (anything but a CSHole) already sits at the target path
     * of a localized page.
     */
    protected static final String LOCALE_ERROR_NAME_COLLISSION = "livesite.localize.file.error.name.collision";
    
    public BusinessPage(LiveSiteContextUPS liveSiteContext)
    {
        super(liveSiteContext);
    }    
    
    /**
     * Moves a component from its current fixed-layout area slot to another area and position, then
     * writes the page tagged with the "changearea" action. An IOException from writePage comes
     * back as a BusinessException carrying the component and target area ids.
     */
    public void changeComponentArea(String vPath, String componentId, String newAreaId, int newAreaIndex)
    {
        try
        {
            // Every mutating method here synchronizes on the same session object, so two requests
            // in one session cannot both read the temporary page, change it and overwrite each
            // other's change.
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                // Assertions run only when the JVM enables them, so callers must themselves make
                // sure the page uses a fixed layout.
                assert p.hasFixedLayout() : "Only accepts pages that are fixed area";
                PageComponent component = p.getComponent(componentId);
                // The removal is driven by the area id and index still stored in the component's
                // container properties, so it runs before the insert, while those values still
                // describe the old slot.
                p.removeComponentFromArea(component.getContainerProperties().getFixedLayoutAreaId(),
                                          component.getContainerProperties().getFixedLayoutAreaIndex());
                p.insertComponentIntoArea(newAreaId, component, newAreaIndex);
                // Tags this write with an action name and the affected component id; the other
                // editing methods do the same with "rename", "move", "delete", "add" and
                // "copypaste".
                p.setAction("changearea", componentId);
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1,
                                        "failed to change component area, component: " + componentId
                                                + ", newAreaId: " + newAreaId, e);
        }
    }

    /**
     * Changes only the display name of one component; its id and position stay as they are. The
     * page is written with the "rename" action and the component id.
     */
    public void renameComponent(String vPath, String id, String name) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                PageComponent component = p.getComponent(id);
                component.setDisplayName(name);
                p.setAction("rename", id);
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to set rename component " + id, e);
        }
    }

    /**
     * Marks a component's page-edit visibility with the string "visible" and writes the page;
     * hideComponent below is the same with "hidden".
     */
    public void showComponent(String vPath, String id) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                PageComponent component = p.getComponent(id);
                component.getContainerProperties().setPageEditVisibility("visible");
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to show container " + id, e);
        }
    }

    public void hideComponent(String vPath, String id) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                PageComponent component = p.getComponent(id);
                component.getContainerProperties().setPageEditVisibility("hidden");
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to hide container " + id, e);
        }
    }

    /**
     * Tells whether the session's temporary page still matches the stored file. With no temporary
     * copy there is nothing to compare, so the answer is true. Otherwise the checksum that
     * getPage(file, ...) copied from the file's Checksum attribute when the page was first loaded
     * is compared with the attribute's current value; savePage and updatePage rewrite that
     * attribute, so a mismatch means the stored file was saved again after this session started
     * editing. Any failure, including a missing checksum on the page, comes back as a
     * BusinessException.
     */
    public boolean verifyChecksum(String vPath) throws BusinessException
    {
        try
        {
            mLiveSiteContext.getSession();
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSVPath pageVpath = new CSVPath(vPath);
            if (!workDir.tempExists(mLiveSiteContext.getCSClient().getContext().getSessionString(),
                                    pageVpath))
            {
                return true;
            }

            // Because a temporary copy exists, getPage returns that copy here, with the checksum
            // recorded when it was first loaded, not a fresh read of the file.
            Page p = getPage(vPath);
            // Verify page hasn't changed since we started
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(pageVpath);
            String checksum = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Checksum");
            return p.getChecksum().equals(checksum);
        }
        catch (Throwable t)
        {
            throw new BusinessException(-1, "failed verify checksum for " + vPath, t);
        }
    }

    /**
     * Replaces the whole parameter hash of the page object passed in and writes it; the page is
     * not reloaded first, so any change made to the temporary copy after the caller obtained this
     * object is overwritten.
     */
    public void setParameters(Page page, ParameterHash params) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                page.setParameters(params);
                writePage(page);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to set params " + page.getVPath(), e);
        }
    }

    /**
     * Lists the page's own components, leaving out those that come from an applied template, in
     * PageComponent.Z_INDEX_ORDER.
     */
    public BeanList getPageComponents(String vPath) throws BusinessException
    {
        Page page = getPage(vPath);
        BeanList list = new BeanList();
        Iterator it = page.getComponents().iterator();

        while (it.hasNext())
        {
            PageComponent c = (PageComponent) it.next();
            if (!c.isTemplateComponent())
            {
                list.add(c);
            }
        }
        Collections.sort(list, PageComponent.Z_INDEX_ORDER);        
        return list;
    }

    /**
     * Applies freestyle geometry from the editor form to each listed component. A width, width
     * percent, height, top or left value is stored, and its changed flag set, only when it differs
     * from the current value; for example a stored width of 200 with a form width of 250 sets the
     * width to 250 and marks it changed, while a form width of 200 leaves both alone. A flag set
     * earlier is not cleared here when a later value matches. The z-index is copied every time and
     * has no flag.
     */
    public void updateComponentContainerPositions(PageEditForm form) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                String[] ids = form.getComponentIDs();
                Page page = getPage(form.getVpath());
                assert !page.hasFixedLayout() : "Only makes sense for freestyle pages";
                for (int i = 0; i < ids.length; i++)
                {
                    PageComponent pc = page.getComponent(ids[i]);
                    ContainerProperties cp = pc.getContainerProperties();
                    long newWidth = form.getWidth(ids[i]);
                    if (newWidth != cp.getWidth())
                    {
                        cp.setWidth(newWidth);
                        cp.setWidthChanged(true);
                    }
                    double newWidthPercent = form.getWidthPercent(ids[i]);
                    // The width percent is a double compared with exact inequality, so any
                    // difference at all counts as a change.
                    if (newWidthPercent != cp.getWidthPercent())
                    {
                        cp.setWidthPercent(newWidthPercent);
                        cp.setWidthPercentChanged(true);
                    }
                    long newHeight = form.getHeight(ids[i]);
                    if (newHeight != cp.getHeight())
                    {
                        cp.setHeight(form.getHeight(ids[i]));
                        cp.setHeightChanged(true);
                    }
                    long newTop = form.getTop(ids[i]);
                    if (newTop != cp.getTop())
                    {
                        cp.setTop(form.getTop(ids[i]));
                        cp.setTopChanged(true);
                    }
                    long newLeft = form.getLeft(ids[i]);
                    if (newLeft != cp.getLeft())
                    {
                        cp.setLeft(form.getLeft(ids[i]));
                        cp.setLeftChanged(true);
                    }
                    cp.setZIndex(form.getZIndex(ids[i]));
                }
                // The action carries every submitted id joined by commas, for example ids a1 and
                // b2 give "a1,b2".
                page.setAction("move", StringUtils.join(form.getComponentIDs(), ","));
                
                writePage(page);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to update container pos " + form.getVpath(), e);
        }
    }

    /**
     * Empties the page through Page.clear and writes the result to the temporary copy.
     */
    public void clear(String vPath) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                p.clear();
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to clear page " + vPath, e);
        }
    }

    /**
     * Deletes every component named in a comma-separated id list in one write. StringTokenizer
     * skips empty tokens, so "a,,b" and "a,b," both delete a and b. The action records the ids
     * string exactly as passed.
     */
    public void deleteComponents(String vPath, String ids) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = getPage(vPath);
                StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
                while (componentIdTokens.hasMoreElements())
                {
                    String id = componentIdTokens.nextToken();
                    // On a fixed-layout page the component is first taken out of its area slot,
                    // using the area id and index read from the component while it is still on the
                    // page, and only then deleted.
                    if (page.hasFixedLayout())
                    {
                        PageComponent comp = page.getComponent(id);
                        page.removeComponentFromArea(comp.getContainerProperties()
                                                         .getFixedLayoutAreaId(),
                                                     comp.getContainerProperties()
                                                         .getFixedLayoutAreaIndex());
                    }
                    page.deleteComponent(id);
                }
                page.setAction("delete", ids);
                writePage(page);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to delete component " + ids, e);
        }
    }

    /**
     * Removes an applied template, located by its id, from the page. The template's path is
     * reduced to its area-relative form, the form insertPage and applyTemplateToPage give template
     * paths, before it is handed to purgePageTemplate.
     */
    public void deleteTemplate(String vPath, String id) throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page p = getPage(vPath);
                PageTemplate template = p.getPageTemplate(id);
                CSVPath csvPath = new CSVPath(template.getVPath());
                String relativeVPath = csvPath.getAreaRelativePath().toString();
                p.purgePageTemplate(relativeVPath);
                writePage(p);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to delete template " + id, e);
        }
    }

    /**
     * Adds a component at the end of the target area; the -1 index is the value the full overload
     * turns into "append".
     */
    public PageComponent addComponent(String vPath, String compVPath, long zIndex,
                                      String fixedLayoutAreaId) throws BusinessException
    {
        return addComponent(vPath, compVPath, zIndex, fixedLayoutAreaId, -1);
    }

    /**
     * Builds a new PageComponent from the component definition at compVPath and puts it on the
     * page. The definition's path is stored area-relative. On a fixed-layout page the component
     * goes into the named area at the given index, where -1 becomes the current number of
     * components in that area, so an area holding 3 components puts it at index 3; on a freestyle
     * page only the z-index is set. Every Throwable, assertion errors included, is wrapped in a
     * BusinessException.
     */
    public PageComponent addComponent(String vPath, String compVPath, long zIndex,
                                      String fixedLayoutAreaId, int fixedLayoutAreaIndex)
        throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                BusinessComponent componentIfc = new BusinessComponent(mLiveSiteContext);

                Page page = getPage(vPath);
                BaseComponent bc = componentIfc.getBaseComponent(compVPath);
                bc.setVPath(new CSVPath(compVPath).getAreaRelativePath().toString());

                PageComponent pc = new PageComponent(bc);
                ContainerProperties containerProperties = pc.getContainerProperties();
                if (page.hasFixedLayout())
                {
                    Collection components = page.getComponentsInFixedArea(fixedLayoutAreaId);
                    if (fixedLayoutAreaIndex == -1)
                    {
                        fixedLayoutAreaIndex = components.size();
                    }
                    containerProperties.setFixedLayoutAreaId(fixedLayoutAreaId);
                    containerProperties.setFixedLayoutAreaIndex(fixedLayoutAreaIndex);
                    // This checks the indices already in the area; the new component is not yet on
                    // the page at this point.
                    assert page.contiguousComponentIndices(fixedLayoutAreaId) : "Component indices must be contiguous";
                }
                else
                {
                    containerProperties.setZIndex(zIndex);
                }
                // The component receives a freshly generated id, so adding the same definition
                // twice yields two distinct components.
                pc.setId(UniqueIDGenerator.newStringID10());

                // The skin named by the definition's default stylesheet is selected, and the
                // changed flags are cleared so the new component starts with none of them set.
                pc.setSelectedSkin(bc.getDefaultStylesheet().getSkinName());
                pc.clearChanged();
                page.putPageComponent(pc);

                page.setAction("add", pc.getId());
                writePage(page);
                return pc;
            }
        }
        catch (Throwable t)
        {
            throw new BusinessException(-1, "failed to add component " + compVPath, t);
        }
    }

    /**
     * Duplicates each listed component through Page.duplicateComponent, passing the name prefix
     * and the active area, and returns the copies in input order. The copy ids are collected with
     * a trailing comma, which is cut off before they become the "copypaste" action, so copies x
     * and y give "x,y". An ids string with no tokens leaves the buffer empty, the substring call
     * then throws, and the caller gets a BusinessException.
     */
    public List duplicateComponents(String vPath, String ids, String displayNamePrefix,
                                          String activeAreaId) throws BusinessException
    {
        try
        {
            mLiveSiteContext.getSession();
            List allComponents = new ArrayList();
            
            Page page = getPage(vPath);
            StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
            StringBuffer copiedIdsStrBuf = new StringBuffer();

            while (componentIdTokens.hasMoreElements())
            {
                String id = componentIdTokens.nextToken();
                PageComponent pc = page.duplicateComponent(id, displayNamePrefix, activeAreaId);
                allComponents.add(pc);
                copiedIdsStrBuf.append(pc.getId()).append(",");
            }
            String copiedIds = copiedIdsStrBuf.toString();
            copiedIds = copiedIds.substring(0, copiedIds.length() - 1);
            page.setAction("copypaste", copiedIds);
            writePage(page);
            
            return allComponents;
        }
        catch (Throwable t)
        {
            throw new BusinessException(-1, "failed to duplicate component " + ids, t);
        }
    }

    /**
     * Stores new page properties after stripping from them whatever only repeats the site's
     * settings, so the page keeps just its own resources and meta tags. The privacy flag and the
     * site path are set on the page in the same write.
     */
    public void setPageProperties(String pageVpath, boolean isPrivate, PageProperties properties, Site site)
        throws BusinessException
    {
        try
        {
            synchronized (mLiveSiteContext.getSession())
            {
                Page page = getPage(pageVpath);
                page.setIsPrivate(isPrivate);
                properties.setResources(getPageResources(site, properties.getResources()));
                properties.setMetaTags(getPageMetaTags(site, properties.getMetaTags()));
                page.setProperties(properties);

                page.setSiteVPath(site.getVPath());
                writePage(page);
            }
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to set page properties " + pageVpath, e);
        }
    }

    /**
     * Keeps every resource that is not a site resource. A site resource is kept only when it is
     * found in the site's list, using the resources' equals, and its enabled flag differs there;
     * for example a script enabled on the site but disabled on this page is kept, while one
     * enabled in both places is dropped. A site resource missing from the site's list is dropped
     * as well.
     */
    private List getPageResources(Site site, List resources)
    {
        List l = new ArrayList();
        List siteResources = site.getResources();

        // remove enabled site resources if nothing has been changed
        for (Iterator iter = resources.iterator(); iter.hasNext();)
        {
            Resource resource = (Resource) iter.next();
            if (!resource.getIsSiteResource())
            { // only add real page resource objects
                l.add(resource);
            }
            else
            {
                int siteIndex = siteResources.indexOf(resource);
                if (siteIndex >= 0)
                {
                    Resource siteResource = (Resource) siteResources.get(siteIndex);
                    if (resource.getIsEnabled() != siteResource.getIsEnabled())
                    {
                        // only add enable/disable site resource if there is a change
                        l.add(resource);
                    }
                }
            }
        }

        return l;
    }

    /**
     * Keeps only meta tags that have no equal tag in the site's list. A page tag equal to a site
     * tag is dropped even when the page set it on purpose, because equality is all the check looks
     * at.
     */
    private List getPageMetaTags(Site site, List metaTags)
    {
        List l = new ArrayList();
        List siteMetaTags = site.getMetaTags();

        // remove site metatags if they haven't been overridden
        for (Iterator iter = metaTags.iterator(); iter.hasNext();)
        {
            PageMetaTag metaTag = (PageMetaTag) iter.next();
            int siteIndex = siteMetaTags.indexOf(metaTag);
            if (siteIndex < 0)
            { // we can't find metatag in site, therefore it must
                // have been overridden
                l.add(metaTag);
            }
        }

        return l;
    }

    /**
     * Lists the work areas on the site's branch, as returned for the current user, that contain
     * the named page. The page path is built under the sites folder; for example site "home" and
     * page path "about/team" give "sites/home/about/team.page". Each hit becomes a bean whose
     * label is the work-area path and whose value appends "/sites/home/" to it. The list is sorted
     * by the natural ordering of LabelValueBean.
     */
    @SuppressWarnings("unchecked")
    public BeanList getWorkareas(String siteVPath, String pageAreaRelativePath, String siteName)
    throws BusinessException 
    {
        try
        {
            BeanList list = new BeanList();
            CSAreaRelativePath pageARP = new CSAreaRelativePath("sites/" + siteName + "/"
                                                                + pageAreaRelativePath + ".page");
            CSVPath siteBranchVPath = new CSVPath(siteVPath).getBranch();
            CSClient client = mLiveSiteContext.getCSClient();
            CSBranch siteBranch = (CSBranch) client.getRoot().lookupByVPath(siteBranchVPath);
            CSWorkarea[] workareas = siteBranch.getWorkareasForUser(client.getCurrentUser(), true);
            String workareaLabel = "";
            String workareaValue = "";
            for (int i=0; i < workareas.length; i++)
            {
                if (workareas[i].getFile(pageARP) != null)
                {
                    workareaLabel = workareas[i].getVPath().toString();
                    workareaValue = workareaLabel + "/" + "sites" + "/" + siteName + "/";
                    LabelValueBean workarea = new LabelValueBean(workareaLabel, workareaValue);
                    list.add(workarea);
                }
            }
            Collections.sort(list);
            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "Failed to get work areas", e);
        }
    }
    
    
    /**
     * Moves the session's undo/redo position one step and returns the snapshot data. Undo needs a
     * current snapshot above 0 and redo needs it below the maximum; for example position 0 refuses
     * undo, and position 3 of 3 refuses redo. With both flags true only undo is tried, and with
     * neither the copy is rewritten unchanged. The refusal is a BusinessException caught by the
     * handler below and wrapped again with the generic message.
     */
    public Map getUndoRedoDataModel( String vpath, String siteVpath, boolean isUndo, boolean isRedo )
    {
        try
        {
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSClient client = mLiveSiteContext.getCSClient();
            CSVPath pageVpath = new CSVPath(vpath);
            // Get the TempPage from the working directory 
            TempPage tp = workDir.readTempPage(client, pageVpath, siteVpath);
            // And do the undo/redo, if relevant
            if ( isUndo )
            {
                if ( tp.getCurSnapshot() <= 0 )
                {
                    throw new BusinessException("unable to handle undo for " + vpath);
                }
                else
                {
                    tp.undo();
                }
            }
            else if (isRedo)
            {
                if ( tp.getCurSnapshot() >= tp.getMaxSnapshot() )
                {
                    throw new BusinessException("unable to handle undo for " + vpath);
                }
                else
                {
                    tp.redo();
                }
            }
            
            // Update the temp page in the working directory
            workDir.writeTempPage(client, tp, pageVpath, false);

            return tp.getSnapshotData();
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "unable to handle redo undo for " + vpath, e);
        }
    }
    
    /**
     * Loads a page with an explicit site path. Like every short overload here, it delegates to the
     * five-argument getTemplate with version -1, caching on and no segment.
     */
    public Page getPage(String currentVPath, String siteVpath) throws BusinessException
    {
        return getTemplate(currentVPath, siteVpath, -1, false, null);
    }

    /**
     * Derives the site path from the page's own path through VPathHelper before loading.
     */
    public Page getPage(String currentVPath) throws BusinessException
    {
        return getTemplate(currentVPath, VPathHelper.getInstance().getSiteVPath(currentVPath), -1, false, null);
    }

    /**
     * Lets the caller set noCache; when true, the temporary copy is neither read nor created.
     */
    public Page getPage(String currentVPath, String siteVPath, boolean noCache)
        throws BusinessException
    {
        return getTemplate(currentVPath, siteVPath, -1, noCache, null);
    }

    public Page getTemplate(String currentVPath, String siteVPath) throws BusinessException
    {
        return getTemplate(currentVPath, siteVPath, -1, false, null);
    }

    public Page getTemplate(String currentVPath, String siteVPath, long version)
        throws BusinessException
    {
        return getTemplate(currentVPath, siteVPath, version, false, null);
    }

    /**
     * Turns a path relative to the template staging area into a full path by concatenating it onto
     * the staging path, then loads it like any template.
     */
    public Page getTemplateFromPage(String currentVPath, String siteVPath) throws BusinessException
    {
        currentVPath = VPathHelper.getInstance().getTemplateStaging().concat(currentVPath).toString();
        return getTemplate(currentVPath, siteVPath, -1, false, null);
    }

    /**
     * Central loader behind every getPage and getTemplate overload. It resolves the site, returns
     * the session's temporary copy when allowed and present, and otherwise parses the stored file
     * at the requested revision. A page read from the store is handed to writePage unless noCache
     * is set, so later calls in the session find the temporary copy. Every failure becomes a
     * BusinessException naming the path.
     */
    @SuppressWarnings("deprecation")
    public Page getTemplate(String pageVpath, String siteVPath, long version, boolean noCache, String segment)
        throws BusinessException
    {
        try
        {
            // A segment is spliced in just before the ".seg.page" suffix; for example
            // "/s/home.seg.page" with segment "_b" becomes "/s/home_b.seg.page". A path without
            // that suffix is left as it is.
            if(segment != null)
            {
        		int pos = pageVpath.lastIndexOf(".seg.page");
        		if(-1 != pos)
        		{
        			pageVpath = pageVpath.substring(0, pos) + segment + ".seg.page";
        		}
            }
            mLiveSiteContext.getSession();
            Page p = null;
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSClient client = mLiveSiteContext.getCSClient();
            CSVPath vpath = new CSVPath(pageVpath);
            BusinessSite bs = new BusinessSite(mLiveSiteContext);
            // A template opened without a site uses the preview site recorded for it in the user's
            // preferences.
            if(siteVPath == null && VPathHelper.getInstance().isTemplate(pageVpath))
            {
                Preferences prefs = mLiveSiteContext.getSession().getPreferences();
                siteVPath = prefs.getPreviewSiteVPath(pageVpath, true);
            }
            Site s = bs.getCurrentSite(siteVPath != null ? siteVPath : pageVpath);
            // When the temporary copy holds no page for this path, p stays null and the stored
            // file is read below instead.
            if (!noCache
                && workDir.tempExists(client.getContext().getSessionString(), vpath))
            {
                TempPage tempPage = workDir.readTempPage(mLiveSiteContext.getCSClient(), vpath, s.getVPath());
                p = tempPage.getPage(pageVpath);
                if(p != null)
                {
                    p.setSiteVPath(s.getVPath());
                }
            }

            if (p == null)
            {
                CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getFile(
                                                                                          new CSVPath(
                                                                                                      pageVpath));

                // The revision number passes straight to the file read; the overloads above all
                // pass -1.
                p = getPage(file, version, s.getVPath());
                if (!noCache)
                {
                    writePage(p);
                }
            }
            return p;
        }
        catch (Throwable t)
        {
            throw new BusinessException(-1, "Failed to get page " + pageVpath, t);
        }
    }

    /**
     * Builds a Page from a stored file. The XML at the given revision is parsed, then path, site,
     * revision number, name and owner are set from the file. The mobile flag is true only when the
     * IsMobile attribute holds "true" in any case; a missing or empty attribute gives false. The
     * checksum is taken from the Checksum attribute rather than computed from the XML just read,
     * so it reflects what the last save stored. Fixed-layout indices are corrected before the page
     * is returned.
     */
    public Page getPage(CSSimpleFile file, long version, String siteVpath) throws IOException,
        CSException
    {
        String xml = NodeHelper.readFileData(file, version);
        String vpath = file.getVPath().toString();
        Page p = PageConverter.convertXMLToPage(xml);
        
        p.setVPath(vpath);
        p.setSiteVPath(siteVpath);
        p.setVersion(file.getRevisionNumber());
        p.setName(VPathHelper.getInstance().getName(vpath));
        p.setOwner(file.getOwner().getName());
        final String isMobileTemp = NodeHelper.getStringEA(file, "TeamSite/LiveSite/IsMobile");
        final boolean isMobile = isMobileTemp != null && !isMobileTemp.isEmpty() ? Boolean.parseBoolean(isMobileTemp): false;
        p.setIsMobile(isMobile);
        final String checksum = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Checksum" );

        p.correctFixedLayoutIndices();
        
        p.setChecksum(checksum);
        return p;
    }

    /**
     * Checks for a file at exactly the given path; store errors become a BusinessException.
     */
    public boolean pageExists(String vPath) throws BusinessException
    {
        try
        {
            return NodeHelper.fileExists(vPath, mLiveSiteContext.getCSClient());
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to access pages", e);
        }
    }

    /**
     * Maps the path into template staging first, so a template can be checked by its page-side
     * path.
     */
    public boolean templateExists(String vPath) throws BusinessException
    {
        try
        {
            return NodeHelper.fileExists(VPathHelper.getInstance().toTemplateStaging(vPath),
                                         mLiveSiteContext.getCSClient());
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to access templates", e);
        }
    }
    
    /**
     * Follows the store's record of a moved node from the template's staging path. It answers true
     * only when a node was found, its new path is still a template path, and templateExists
     * confirms a file there. getMovedTemplateVPath below runs the same checks and returns that new
     * path or null.
     */
    public boolean templateMoved(String vPath)
    {
        try
        {
            String templateVPath = VPathHelper.getInstance().toTemplateStaging(vPath);
            mLogger.debug("Checking location of:  " + templateVPath); 
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());
            if (node == null || !VPathHelper.getInstance().isTemplate(node.getVPath().toString()) || !templateExists(node.getVPath().toString()))
            {
                return false;
            }
            return true;
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to access templates", e);
        }
    }
    
    public String getMovedTemplateVPath(String oldTemplateVPath)
    {
        try
        {
            String templateVPath = VPathHelper.getInstance().toTemplateStaging(oldTemplateVPath);
            mLogger.debug("Getting location of:  " + templateVPath); 
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(templateVPath));
            node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());
            if (node == null || !VPathHelper.getInstance().isTemplate(node.getVPath().toString()) || !templateExists(node.getVPath().toString()))
            {
                return null;
            }
            return node.getVPath().toString();
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Unable to access templates", e);
        }
    }    

    /**
     * Template paths on a page are stored relative; each one is concatenated onto the template
     * staging path to give a full path.
     */
    public List getPageTemplateVpaths(String vPath) throws BusinessException
    {
        ArrayList list = new ArrayList();
        CSVPath stage = VPathHelper.getInstance().getTemplateStaging();
        Iterator it = getPage(vPath).getPageTemplates().iterator();
        while (it.hasNext())
        {
            PageTemplate pt = (PageTemplate) it.next();
            list.add(stage.concat(pt.getVPath()).toString());

        }
        return list;
    }

    /**
     * Converts each full template path to the area-relative form templates are stored under, then
     * asks the page to break its link to that template.
     */
    protected void breakTemplateLinkage(Page page, String[] vPaths) throws BusinessException
    {
        for (int i = 0; i < vPaths.length; i++)
        {
            page.breakTemplateLinkage(new CSVPath(vPaths[i]).getAreaRelativePath().toString());
        }
    }
    
    public List getPageTemplates(String vPath) throws BusinessException
    {
        return getPage(vPath).getPageTemplates();
    }

    /**
     * Lists templates under the resolved root directory with no mobile or regular filter.
     */
    public BeanList getTemplates(String root, String vPath) throws BusinessException
    {
        try
        {
            CSDir dir = getRootDir(root, vPath);
            return getFileList(dir, new TemplateFileListFilter(this, null));
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to get Category List", e);
        }
    }

    /**
     * A null isMobile behaves like the two-argument overload; true keeps mobile templates only and
     * false keeps regular templates only.
     */
    public BeanList getTemplates(String root, String vPath, Boolean isMobile) throws BusinessException
    {
        try
        {
            CSDir dir = getRootDir(root, vPath);
            if(isMobile == null)
            {
                return getFileList(dir, new TemplateFileListFilter(this, null));
            }
            else if(isMobile)
            {
                return getFileList(dir, new TemplateFileListFilter(this, TemplateFileListFilter.MATCH_MOBILE_TEMPLATES));
            }
            else
            {
                return getFileList(dir, new TemplateFileListFilter(this, TemplateFileListFilter.MATCH_ALL_REGULAR_TEMPLATES));
            }
            
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to get Category List", e);
        }
    }
    
    public BeanList getTemplatesForCreatePage(String root, String vPath) throws BusinessException
    {
        try
        {
            CSDir dir = getRootDir(root, vPath);
            return getFileList(dir, new TemplateFileListFilter(this, TemplateFileListFilter.MATCH_ALL_REGULAR_TEMPLATES));
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to get Category List", e);
        }
    }
    
    public BeanList getMobileTemplatesForCreatePage(String root, String vPath) throws BusinessException
    {
        try
        {
            CSDir dir = getRootDir(root, vPath);
            return getFileList(dir, new TemplateFileListFilter(this, TemplateFileListFilter.MATCH_MOBILE_TEMPLATES));
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to get Category List", e);
        }
    }
    
    /**
     * Passes a fixed-layout canvas path to the filter in place of a match mode.
     */
    public BeanList getTemplates(String root, String vPath, String fixedLayoutCanvasPath)
    throws BusinessException
    {
        try
        {
            CSDir dir = getRootDir(root, vPath);
            return getFileList(dir, new TemplateFileListFilter(this, fixedLayoutCanvasPath));
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Failed to get Category List", e);
        }        
    }
    
    /**
     * Joins the site's path, the page path and the ".page" suffix; for example site path
     * "/a/sites/home" and page "about" give "/a/sites/home/about.page".
     */
    public String getPageVPath(String pageVPath, Site s)
    {
        return s.getPath() + "/" + pageVPath + ".page";
    }

    /**
     * Creates a regular, public, non-mobile, locked page with the default layout and no templates
     * in the named site.
     */
    public Page insertPage(String name, String siteVpath) throws BusinessException
    {
        return insertPage(name, new PageLayoutConfigInfo(true), siteVpath, mLiveSiteContext.getBusinessSite().getSite(siteVpath), false, false, false, null, false, true);
    }

    /**
     * Creates a new page or template file and returns its model. It checks the name is free,
     * applies the templates, creates the file (a localized master or rendition when the site has a
     * locale), saves XML and attributes, and registers dependencies. BusinessExceptions pass
     * through with their codes; an existing file found by the store during creation gives code 10,
     * like the early check, and any other failure gives -1. The composite operation label is
     * cleared in the finally block on every outcome.
     */
    public Page insertPage(String name, PageLayoutConfigInfo info, String vpath, Site site,
                           boolean isTemplate, boolean isPrivate, boolean isMobile, String[] templates, boolean breakLinkage, boolean lock) throws BusinessException
    {
        try
        {
        	String siteVpath = site.getVPath();

            // Update the preview and trigger Usage
            if(isTemplate && info.isFixedLayoutId())
            {
                String falSiteVpath = mLiveSiteContext.getBusinessPageTypes().fixTemplatePreviewSiteVpath(siteVpath, info.getFixedLayoutCanvasPath());
                if( !falSiteVpath.equals(siteVpath))
                {
                    // "copy" it out, so our local variables are consistent... [which is always a problem when calling subroutines]
                    siteVpath = falSiteVpath;
                    site = mLiveSiteContext.getBusinessSite().getSite(siteVpath);
                }
            }

            if (isTemplate)
            {
                mLiveSiteContext.setCompositeOperation("iw.livesite.create.template");
            }
            else
            {
                mLiveSiteContext.setCompositeOperation("iw.livesite.edit.page");
            }
            CSClient client = mLiveSiteContext.getCSClient();
            
            // sanitize vpath to ensure page creation in site
            CSVPath vp = new CSVPath(vpath);
            CSVPath svp = new CSVPath(siteVpath);
            
            // A regular page whose target folder is outside the site's folder is created directly
            // in the site's folder instead; templates keep the folder they were given.
            if(!isTemplate && !svp.contains(vp))
            {
            	vpath = siteVpath;
            }
            
            CSVPath pagePath = new CSVPath(vpath).concat(name + (isTemplate ? ".template" : ".page"));

            // An existing file at the target path stops creation: code 15 when it is locked, code
            // 10 otherwise.
            if (NodeHelper.fileExists(pagePath.toString(), client))
            {
                if(NodeHelper.fileLocked(pagePath.toString(), client))
                {
                    throw new BusinessException(15, pagePath.toString());
                }
                throw new BusinessException(10, pagePath.toString());
            }
            
            // A template without a fixed layout cannot be created for a site whose own layout is
            // fixed; this raises code 43.
            if ( isTemplate 
                 && (!info.isFixedLayoutId()) 
                 && ( site.getPageLayoutConfigInfo().isFixedLayoutId() ))
            {
                throw new BusinessException(43, pagePath.toString());
            }
            
            // For the default case, we want to inherit the page type
            if ( info.isDefaultPageType() && site.getPageLayoutConfigInfo().isFixedLayoutId() )
            {
                PageLayoutConfigInfo.calcLayoutConfigInfo(site.getPageLayoutConfigInfo(), info);
            }

            PageProperties properties = new PageProperties();
            properties.setTitle(name);
            
            properties.setPageLayoutConfigInfo(info);
            
            Page page = new Page(name, isPrivate, properties);
            page.setId(UniqueIDGenerator.newStringID10());
            
            // Each non-empty template path is loaded fresh from the store with noCache, so no
            // temporary copy is read or created for the template. The copy gets an area-relative
            // path and new unique ids, so its component ids differ from those in the template
            // file.
            if (templates != null)
            {
                for (int i = 0; i < templates.length; i++)
                {
                    String templateVPath = templates[i];
                    if (templateVPath != null && templateVPath.length() > 0)
                    {
                        PageTemplate template = new PageTemplate(getTemplate(templateVPath,
                                                                             site.getVPath(), -1, true, null));
                        template.setVPath(new CSVPath(template.getVPath()).getAreaRelativePath().toString());
                        template.assignNewUniqueIDs();
                        if(!breakLinkage)
                        {
                            // If were breaking the link. We're not letting this
                            // be a template component.
                            template.clearChanged();
                        }
                        page.putPageTemplate(template);
                    }
                }
            }
            // Linkage is broken only after every template has been added, using the full paths the
            // caller supplied; the privacy flag is then set again so the caller's choice is the
            // value saved.
            if (breakLinkage && templates != null)
            {
                breakTemplateLinkage(page, templates);
                page.setIsPrivate(isPrivate);
            }

            CSDir pageDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(vpath)));
            GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
            
            CSSimpleFile file = null;
            
            // TODO: need to properly handle copying pages for other sites into this localized site
            if((!isTemplate) && (!StringUtils.isEmpty(site.getLocale())))
            {
                if(site.isMasterLocale())
                {
                    file = g11nHelper.createMasterFile(pageDir.getVPath().concat(page.getName() + ".page"),
                                                            LocaleUtils.toLocale(site.getLocale()));
                }
                else
                {
                    
                    mLogger.warn("need to populate localization fields for " + pageDir.getVPath().concat(page.getName() + ".page").toString());
                    file = (CSSimpleFile) pageDir.createChildSimpleFile(page.getName() + ".page");
                    if (mLiveSiteContext.getBusinessBranchConfig().isGlobalizationEnabled(client.getBranch(new CSVPath(site.getVPath()).getBranch(), true)))
                    {
                        file.setExtendedAttributes(G11NUtilities.getEAsForNewlyRenditionedFiles(LocaleUtils.toLocale(site.getLocale())));
                    }
                }
            }
            else
            {
                file = (CSSimpleFile) pageDir.createChildSimpleFile(page.getName()
                        + (isTemplate ? ".template" : ".page"));
            }
            // The file is locked with the comment "create" only when the caller asks for it and no
            // lock is already held.
            if(lock && !file.isLocked())
            {
                file.lock("create");
            }
            page.setIsMobile(isMobile);
            // The IsMobile attribute is written only for mobile pages; getPage reads a missing
            // attribute as false, so both cases load back correctly.
            if(isMobile) NodeHelper.setStringEA(file, "TeamSite/LiveSite/IsMobile", String.valueOf(isMobile));
            page.getProperties().setPageWidth(800L);
            // savePage sets the page's path and site from the new file, which updatePageAttributes
            // and the preview-site preference below both use.
            savePage(file, page, info, site, isTemplate);
            updatePageAttributes(page, site, file);
            // A new template becomes the current user's preview template for this site, the same
            // preference getTemplate consults when a template is opened without a site.
            if(isTemplate)
            {
                Preferences prefs = mLiveSiteContext.getSession().getPreferences();
                prefs.setPreviewSiteVPath(page.getVPath(), site.getVPath());
                mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
            }
            
            // Save association file after all updates to the page file where completed.
            final AssociationVersion associationVersion = AssociationVersion.getInstance();
            associationVersion.setAssociationVersion(file);
            return page;
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (CSObjectAlreadyExistsException e)
        {
            throw new BusinessException(10,
                                        "Page Already Exists", e);
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to insert page", e);
        }
        finally
        {
            mLiveSiteContext.clearCompositeOperation();
        }
    }
    
    /**
     * Creates localized renditions of a master page in each requested locale that has a child
     * site, and returns a map from each target page path to a message key, where the empty string
     * means no error was recorded. Each locale runs inside its own try, so one failing locale does
     * not stop the rest. A locale with a page already localized skips both branches and is
     * recorded with the empty string.
     */
    public Map createLocalizedPages(String masterPageVpath, List locales) 
    {
        Map ret = new HashMap();
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            BusinessSite bs = mLiveSiteContext.getBusinessSite();
            BusinessDependencyService bds = mLiveSiteContext.getBusinessDependencyService();
            Site masterSite = bs.getSite(masterPageVpath);
            CSVPath masterPath = new CSVPath(masterPageVpath);
            String pageName = VPathHelper.getInstance().getPageName(masterPageVpath);
            GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(mLiveSiteContext.getCSClient());
            ReIdHelper reIdHelper = new ReIdHelper();
            // The availability list is turned into a map keyed by locale, so each child site can
            // find its entry directly.
            List las = getLocaleAvailability(masterPageVpath);
            Map localeAvailability = new HashMap(las.size());
            for(LocaleAvailability la: (List<LocaleAvailability>)las)
            {
                localeAvailability.put(la.getLocale(), la);
            }
            SitePacker sp = bs.getChildSites(masterSite.getVPath());
            for(Site site: sp.getPackage())
            {
                Locale locale = LocaleUtils.toLocale(site.getLocale());
                if(locales.contains(locale))
                {
                    // The target path is the child site's area joined with the page path
                    // PageLinkProperty builds for that site and page name.
                    CSVPath vp = new CSVPath(site.getVPath()).getArea().concat(PageLinkProperty.getPagePath(site, pageName));
                    try
                    {
                
                        // A locale missing from the availability map gives a null entry; the
                        // resulting exception is caught below and recorded with the standard error
                        // key.
                        LocaleAvailability la = (LocaleAvailability)localeAvailability.get(locale);
                        if(la.getType().equals(LocaleAvailability.TYPE.NO_LOCALE_SITE))
                        {
                            ret.put(vp.toString(), LOCALE_ERROR_NO_SITE);
                        }
                        else if(la.getType().equals(LocaleAvailability.TYPE.AVAILABLE))
                        {
                            CSFile vpFile = client.getFile(vp);
                            if(vpFile != null && !(vpFile instanceof CSHole))
                            {
                                ret.put(vp.toString(), LOCALE_ERROR_NAME_COLLISSION);
                            }
                            else
                            {
                                // The rendition is created from the master file and then loaded at
                                // revision 0 with the child site's path.
                                CSSimpleFile f = g11nHelper.createLocalizedFile(masterPath, locale, vp);
                                Page p = getPage(f, 0, site.getVPath());
                                // Site ids inside the page are remapped from the master site to
                                // the child site, both as plain ids and in their convert10to36
                                // forms, before reId rewrites the page.
                                reIdHelper.rememberNewId(masterSite.getId(), site.getId());
                                reIdHelper.rememberNewId(UniqueIDGenerator.convert10to36(masterSite.getId()), 
                                                         UniqueIDGenerator.convert10to36(site.getId()));
                                p.reId(reIdHelper);
                                Map assetCache = new HashMap();
                                DefaultTaskStatus status = new DefaultTaskStatus();
                                // Associated files are localized into assetCache; any error
                                // reported on the task status aborts this locale, which is then
                                // recorded with the standard error key.
                                bds.createLocalizedDependencies(f, locale, g11nHelper, assetCache, new HashSet(), status);
                                if(status.getErrors().size() > 0)
                                {
                                    throw new Exception("There are errors trying to process the associated files for "
                                                        + f.getVPath());
                                }
                                // References are repointed using assetCache before the page is
                                // saved and its attributes and dependencies updated, so the saved
                                // XML already names the localized assets.
                                p.updateReferences(site, assetCache);
                                savePage(f, p, p.getProperties().getPageLayoutConfigInfo(), site, false);
                                updatePageAttributes(p, site, f);
                                
                            }
                        }
                        // keep any error recorded above
                        if(!ret.containsKey(vp.toString()))
                        {
                            ret.put(vp.toString(), "");
                        }
                    }
                    catch(Exception e)
                    {
                        ret.put(vp.toString(), LOCALE_ERROR_STANDARD);
                    }
                }
            }
            return ret;
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to localize pages", e);
        }        
    }

    /**
     * Creates the listed pages plus the site's start, error and login pages as regular, non-mobile
     * pages.
     */
    public int createPages(Site site, CSDir siteDir, Set pages) throws BusinessException, CSException
    {
        return createPages(site, siteDir, pages, false);
    }
    
    /**
     * Adds the site's start, error and login page names to the caller's set, which changes the set
     * it was given; a name already listed is not added twice, and null or empty names are skipped.
     * Only newly created pages are counted. For example pages {"about"}, start "index", error
     * "error", an empty login name and an existing index.page create about and error and return 2.
     */
    public int createPages(Site site, CSDir siteDir, Set pages, boolean isMobile) throws BusinessException, CSException
    {
        int cnt = 0;
        pages.add(site.getStartPage());
        pages.add(site.getErrorPage());
        pages.add(site.getLoginPage());

        for (Iterator iter = pages.iterator(); iter.hasNext();)
        {
            String pagename = (String) iter.next();
            if (StringUtils.isNotEmpty(pagename))
            {
                // does file exist
                CSFile n = mLiveSiteContext.getCSClient().getFile(
                                                                  siteDir.getVPath().concat(
                                                                              pagename
                                                                                      + ".page"));
                if (n != null)
                {
                    // An existing node of kind 1 is left as it is and not counted; any other kind
                    // of node at that path aborts the whole call with a BusinessException.
                    if (n.getKind() == 1)
                    {
                        continue;
                    }
                    else
                    {
                        throw new BusinessException(-1, "unknown file exists for " + n.getVPath());
                    }
                }
                // Each page is created locked, in the site's own folder, with the default layout
                // and no templates.
                insertPage(pagename, new PageLayoutConfigInfo(true), site.getVPath(), site, false, false, isMobile, null, false, true);
                cnt++;
            }
        }
        
        return cnt;
    }

    /**
     * Writes a page's XML and its core extended attributes to an existing file. The page's path is
     * set before conversion so the XML is produced with the file's path. The checksum is computed
     * over exactly the XML written, which is the value getPage later copies into the model and
     * verifyChecksum compares.
     */
    public void savePage(CSSimpleFile file, Page page, PageLayoutConfigInfo info, Site site, boolean isTemplate) throws CSException
    {
        page.setVPath(file.getVPath().toString());
        String pageXML = PageConverter.convertPageToXML(page);
        if (isTemplate)
        {
            // The template and page branches set the same five attributes; only the Type value
            // differs.
            file.setExtendedAttributes(new CSExtendedAttribute[] {
                new CSExtendedAttribute("TeamSite/LiveSite/Id", page.getId()),
                new CSExtendedAttribute("TeamSite/LiveSite/Type", "template"),
                new CSExtendedAttribute("TeamSite/LiveSite/Private",
                                        Boolean.toString(page.getIsPrivate())),
                new CSExtendedAttribute("TeamSite/LiveSite/PageCollisions",
                                        Boolean.toString(page.hasCollisions())),
            	new CSExtendedAttribute("TeamSite/LiveSite/Checksum",
                                        Checksum.getChecksum(pageXML))});
        }
        else
        {
            file.setExtendedAttributes(new CSExtendedAttribute[] {
                new CSExtendedAttribute("TeamSite/LiveSite/Id", page.getId()),
                new CSExtendedAttribute("TeamSite/LiveSite/Type", "page"),
                new CSExtendedAttribute("TeamSite/LiveSite/Private",
                                        Boolean.toString(page.getIsPrivate())),
                new CSExtendedAttribute("TeamSite/LiveSite/PageCollisions",
                                        Boolean.toString(page.hasCollisions())),
                new CSExtendedAttribute("TeamSite/LiveSite/Checksum",
                                        Checksum.getChecksum(pageXML))});
        }

        // A non-fixed page stores the string "none"; getTemplateFixedLayoutCanvasPath turns "none"
        // back into null.
        if ( info.isFixedLayoutId() )
        {
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath", info.getFixedLayoutCanvasPath());
        }
        else
        {
            // Make sure this is set to protect from page converter weirdness... 
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath", "none");
        }
        NodeHelper.writeFileData(file, pageXML);
        // set page vpath & site vpath
        page.setVPath(file.getVPath().toString());
        page.setSiteVPath(site.getVPath());
    }
    
    /**
     * Builds a PageInfo including page components and templates and stores it on the file as the
     * VersionInfo object attribute. Only store errors are wrapped into a BusinessException.
     */
    protected void updateVersionInfoAttribute(Page page, CSSimpleFile file) throws BusinessException
    {
        try
        {
            MetadataBuilder builder = new MetadataBuilder(LiveSiteContextUPS.getLiveSiteContext(mLiveSiteContext));
            builder.setBuildPageComponents(true);
            builder.setBuildPageTemplates(true);
            PageInfo pageInfo = builder.buildPageInfo(page);
            NodeHelper.setObjectEA(file, "TeamSite/LiveSite/VersionInfo", pageInfo);
        }
        catch(CSException e)
        {
            throw new BusinessException(-1, "Unable to set exended attribute for page: " + page.getVPath(), e);
        }
    }

    /**
     * Persists the session's temporary page to the store. The site is taken from the site path
     * recorded in the temporary page, and the experiment model is updated from the temporary page
     * before the save.
     */
    public void updatePage(String vPath, boolean isImport) throws BusinessException
    {
        try
        {
            BusinessSite bs = mLiveSiteContext.getBusinessSite();
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            CSClient client = mLiveSiteContext.getCSClient();
            TempPage tp = workDir.readTempPage(client, new CSVPath(vPath), vPath);
            Page page = tp.getPage(vPath);
            Site site = bs.getSite(tp.getSiteVpath());

            mLiveSiteContext.getBusinessOptimost().updateOptimostExperimentModel(tp, site, vPath);

            updatePage(page, site, isImport);
        }
        catch (BusinessException be)
        {
            throw be;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to update page", e);
        }
    }

    /**
     * Saves a page model to its stored file and ends the session's temporary editing. The file
     * must be unlocked or locked by the current user; a lock held by anyone else raises code 15.
     * After writing attributes and XML, it refreshes page attributes and dependencies, removes
     * deleted components from the experiment data, and deletes the temporary copy, so the next
     * getPage reads the store again.
     */
    public void updatePage(Page page, Site site, boolean isImport) throws BusinessException
    {
        try
        {
            assert page.isStateLegal() : "Can only persist valid pages.";
            mLiveSiteContext.setCompositeOperation("iw.livesite.edit.page");

            CSClient client = mLiveSiteContext.getCSClient();
            CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(page.getVPath()));
            // An existing lock held by the current user is released and taken again with the
            // "edited" comment, so after this step the file is locked with that comment whichever
            // branch ran.
            if (!file.isLocked())
            {
                file.lock("edited");
            }
            else
            {
                CSUser lockOwnerUser = file.getLockOwner();
                CSUser currentUser = client.getCurrentUser();
                if (!currentUser.equals(lockOwnerUser))
                {
                    throw new BusinessException(15,
                                                "file is locked by another user [" + lockOwnerUser
                                                        + "] " + file.getVPath().toString());
                }
                file.unlock();
                file.lock("edited");
            }
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Private", Boolean.toString(page.getIsPrivate()));
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/PageCollisions", Boolean.toString(page.hasCollisions()));
            
            // The checksum attribute is set from the same XML string that is written next, keeping
            // the stored content and its checksum in step.
            String xml = PageConverter.convertPageToXML(page);
            String checkSum = Checksum.getChecksum(xml);
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/Checksum", checkSum);
            NodeHelper.writeFileData(file, xml);
            
            // Imports do not change the preview-site preference; other template saves record this
            // site as the template's preview site.
            if(page.getIsTemplate() && !isImport)
            {
                Preferences prefs = mLiveSiteContext.getSession().getPreferences();
                prefs.setPreviewSiteVPath(page.getVPath(), site.getVPath());
                mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
            }
            
            updatePageAttributes(page, site, file);
            
            mLiveSiteContext.getBusinessOptimost().removeDeletedComponents(page, site);
            
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            String sessionID = client.getContext().getSessionString();
            CSVPath vpath = new CSVPath(page.getVPath());
            // The temporary copy is deleted under the session monitor, the same lock the editing
            // methods hold while they read and write it.
            synchronized (mLiveSiteContext.getSession())
            {
                workDir.deleteTempPage(sessionID, vpath);
            }
        }
        catch (BusinessException be)
        {
            throw be;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to update page", e);
        }
        finally
        {
            mLiveSiteContext.clearCompositeOperation();
        }        
    }
    
    /**
     * Recomputes the page-level attributes and registers dependencies after a save. The
     * VersionInfo attribute is refreshed first. For a page whose calculated attributes name a
     * fixed-layout canvas, the canvas path is stored; otherwise the attribute is set to "none".
     * The IsExternal attribute is written before the dependency service is called, so registration
     * runs after every attribute here is set.
     */
    public void updatePageAttributes(Page page, Site site, CSSimpleFile file) throws CSException
    {
        updateVersionInfoAttribute(page, file);
        PageAttributes attributes = page.calculatePageAttributes();

        if ( attributes.getFixedLayoutCanvasPath() != null )
        {
            String path = attributes.getFixedLayoutCanvasPath();
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath", path);

            // The dependent URI set is fetched for every fixed-layout page, but only a
            // non-template page adds to it here.
            Set uris = page.getDependantURIs(site);
            if ( !page.getIsTemplate() )
            {
                PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();
                // The canvas loader is rooted at the area of the page file itself.
                CsFixedLayoutCanvasLoader fxLoader = 
                    new CsFixedLayoutCanvasLoader(file.getVPath().getArea().toString(), 
                                                  mLiveSiteContext.getCSClient() );
                PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);
                FixedLayoutCanvasInfo canvasInfo = new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(), 
                                                                             info.getFixedLayoutCanvasPath());
                FixedLayoutCanvas canvas = canvasInfo.getCanvas();
                // A canvas without inline CSS adds a dependent CSS file built from the canvas path
                // with ".xml" removed; for example canvas "grids/three.xml" adds
                // "iwov-resources/fixed-layout/grids/three.css".
                if ( !canvas.getInlineCss() )
                {
                    StringBuffer attributeValue = new StringBuffer();
                    attributeValue.append( "iwov-resources").append("/")
                    .append("fixed-layout").append("/")
                    .append(StringUtils.removeEnd(info.getFixedLayoutCanvasPath(), ".xml")).append(".css");
                    uris.add(DependentURI.createFileURI(attributeValue.toString()) );
                }
            }
        }
        else
        {
            NodeHelper.setStringEA(file, "TeamSite/LiveSite/FixedLayoutCanvasPath", "none");
        }
        NodeHelper.setStringEA(file, "TeamSite/LiveSite/IsExternal", Boolean.toString(attributes.isExternal()));
                                                                          
        mLiveSiteContext.getBusinessDependencyService().registerDependency(site, page, file);
    }

    /**
     * Drops the session's temporary copy without touching the stored file, so unsaved edits and
     * their undo history are gone.
     */
    public void deleteTempPage(String vPath) throws BusinessException
    {
        try
        {
            WorkingDirectory workdir = WorkingDirectory.getInstance();
            String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();
            workdir.deleteTempPage(sessionID, new CSVPath(vPath));
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to delete page", e);
        }
    }

    /**
     * Renders the page's parameters as a query string with each key and value URL-encoded in UTF-8
     * and each pair followed by "&"; for example a=1 and b="x y" give "a=1&b=x+y&" in the hash's
     * enumeration order. A page without parameters yields the empty string.
     */
    public void getQueryString(QueryStringForm form) throws BusinessException
    {
        ParameterHash params = getPage(form.getVpath()).getParameters();
        StringBuffer buff = new StringBuffer();
        try
        {
            if (params != null)
            {
                Enumeration e = params.keys();
                while (e.hasMoreElements())
                {
                    String key = (String) e.nextElement();
                    String value = (String) params.get(key);
                    buff.append(URLEncoder.encode(key, "UTF-8")).append("=");
                    buff.append(URLEncoder.encode(value, "UTF-8")).append("&");
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            mLogger.error("Failed to build qs", e);
        }
        form.setQueryString(buff.toString());
    }

    /**
     * Parses a query string back into the page's parameters and writes the page; the new hash
     * replaces the old one entirely. For example "a=1&b=x%20y" gives a="1" and b="x y".
     */
    public void setQueryString(QueryStringForm form) throws BusinessException
    {
        ParameterHash parameters = new ParameterHash();
        String qs = form.getQueryString();
        // String.split drops trailing empty pieces, so a trailing "&" adds nothing; an empty query
        // string still yields one empty piece, stored as an empty key with an empty value.
        String[] params = qs.split("&");

        try
        {
            for (int i = 0; i < params.length; i++)
            {
                // Only the text between the first and second "=" becomes the value, so "c=1=2"
                // stores "1".
                String[] nameval = params[i].split("=");
                String key = URLDecoder.decode(nameval[0], "UTF-8");
                // a parameter without "=" or with an empty value has no second part
                String value = nameval.length > 1 ? URLDecoder.decode(nameval[1], "UTF-8") : "";
                parameters.put(key, value);
            }

            Page p = getPage(form.getVpath());
            p.setParameters(parameters);
            writePage(p);
        }
        catch (UnsupportedEncodingException e)
        {
            mLogger.error("Failed to decode qs", e);
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "failed to set query string " + form.getVpath(), e);
        }
    }

    /**
     * Applies a template to an existing page: the template is loaded fresh from the store against
     * the page's site, given an area-relative path and new unique ids, cleared of changed flags
     * and put on the page, then the page is written. Returns the applied template.
     */
    public PageTemplate applyTemplateToPage(String pageVPath, String templateVPath)
        throws BusinessException
    {
        mLiveSiteContext.getSession();
        Page page = getPage(pageVPath);
        String siteVpath = page.getSiteVPath();
        PageTemplate template = new PageTemplate(getTemplate(templateVPath, siteVpath, -1, true, null));
        template.setVPath(new CSVPath(template.getVPath()).getAreaRelativePath().toString());
        template.assignNewUniqueIDs();
        template.clearChanged();
        page.putPageTemplate(template);
        try
        {
            writePage(page);
            return template;
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "Failed to apply template.");
        }
    }

    /**
     * Sets the page-edit visibility of one applied template, located by its id, and writes the
     * page.
     */
    public void setPageTemplateVisibility(String vPath, String templateId, String visibility)
        throws BusinessException
    {
        Page page = getPage(vPath);
        PageTemplate t = page.getPageTemplateById(templateId);
        t.setPageEditVisibility(visibility);
        try
        {
            writePage(page);
        }
        catch (IOException e)
        {
            throw new BusinessException(-1, "Failed to set page template visibility.");
        }
    }

    /**
     * A regular page may be created only in a work area, and not inside the LiveSite store unless
     * in its test branch. A directory that exists but is not writable refuses; a path that
     * resolves to no directory passes this check. Finally at least one non-mobile site must exist
     * in the same area.
     */
    public boolean canCreatePage(String vPath) throws BusinessException
    {
        if ((VPathHelper.getInstance().isInLiveSiteStore(vPath) && !VPathHelper.getInstance()
                .isInTestBranch(vPath))
                || !(VPathHelper.getInstance().isInWorkarea(vPath)))
        {
            return false;
        }
        try
        {
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            CSDir dir = NodeHelper.getDir(node);
            if (dir != null && !dir.isWritable())
                return false;
        }
        catch (CSException e)
        {
           throw new BusinessException(-1, "Failed to check page creation", e);
        }
        
        String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
        BusinessSite bizSite = new BusinessSite(mLiveSiteContext);
        LabelValuePacker lvp = new LabelValuePacker();
        bizSite.getSites(areaVPath, true, true, Boolean.valueOf(false), lvp);
        BeanList sites = (BeanList) lvp.getPackage();
        if (sites.getLength() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same checks as canCreatePage, except the final site lookup asks for mobile sites.
     */
    public boolean canCreateMobilePage(String vPath) throws BusinessException
    {
        if ((VPathHelper.getInstance().isInLiveSiteStore(vPath) && !VPathHelper.getInstance()
                .isInTestBranch(vPath))
                || !(VPathHelper.getInstance().isInWorkarea(vPath)))
        {
            return false;
        }
        try
        {
            CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            CSDir dir = NodeHelper.getDir(node);
            if (dir != null && !dir.isWritable())
                return false;
        }
        catch (CSException e)
        {
           throw new BusinessException(-1, "Failed to check page creation", e);
        }
        
        String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
        BusinessSite bizSite = new BusinessSite(mLiveSiteContext);
        LabelValuePacker lvp = new LabelValuePacker();
        bizSite.getSites(areaVPath, true, true, Boolean.valueOf(true), lvp);
        BeanList sites = (BeanList) lvp.getPackage();
        if (sites.getLength() > 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * A template may be created only inside a work area of the template branch, in a directory
     * that exists and is both readable and writable, and only when the store has a regular site
     * available. Every other path gives false.
     */
    public boolean canCreateTemplate(String vPath) throws BusinessException
    {
        try
        {
            if (VPathHelper.getInstance().isInTemplateBranch(vPath)
                    && VPathHelper.getInstance().isInWorkarea(vPath))
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
                CSDir dir = NodeHelper.getDir(node);
                if (dir == null || !dir.isReadable() 
                                || !dir.isWritable())
                {
                    return false;
                }
                BusinessSite businessSite = new BusinessSite(mLiveSiteContext);
                if (!businessSite.isRegularSiteAvailable(VPathHelper.getInstance().getStoreName(vPath)))
                {
                    return false;
                }
                return true;
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "failed to check template creation", e);
        }
        return false;
    }

    /**
     * Same checks as canCreateTemplate, except it requires a mobile site to be available.
     */
    public boolean canCreateMobileTemplate(String vPath) throws BusinessException
    {
        try
        {
            if (VPathHelper.getInstance().isInTemplateBranch(vPath)
                    && VPathHelper.getInstance().isInWorkarea(vPath))
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
                CSDir dir = NodeHelper.getDir(node);
                if (dir == null || !dir.isReadable() 
                                || !dir.isWritable())
                {
                    return false;
                }
                BusinessSite businessSite = new BusinessSite(mLiveSiteContext);
                if (!businessSite.isMobileSiteAvailable(VPathHelper.getInstance().getStoreName(vPath)))
                {
                    return false;
                }
                return true;
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "failed to check template creation", e);
        }
        return false;
    }

    /**
     * True as soon as any locale is reported AVAILABLE; an empty availability list gives false.
     */
    public boolean canPageBeLocalized(String vPath)
    {
        for(Iterator iter = getLocaleAvailability(vPath).iterator(); iter.hasNext();)
        {
            LocaleAvailability la = (LocaleAvailability) iter.next();
            
            if(la.getType() == LocaleAvailability.TYPE.AVAILABLE)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Classifies each locale configured on the page's branch for a master page. Only work-area
     * files outside the LiveSite store, or in its test branch, that are of the master locale and
     * localizable are considered; anything else yields an empty list. A locale with an existing
     * page rendition is LOCALIZED_PAGE_EXISTS, else one with a site rendition is AVAILABLE, else
     * NO_LOCALE_SITE; for example branch locales fr, de and es with a French page rendition and
     * French and German site renditions give fr existing, de available and es without a site.
     */
    public List getLocaleAvailability(String vPath)
    {
        try
        {
            List list = new ArrayList();
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
            VPathHelper vph = VPathHelper.getInstance();
            if (!(vph.isInLiveSiteStore(vPath) && !vph.isInTestBranch(vPath)) && vph.isInWorkarea(vPath))
            {
                CSVPath pageVPath = new CSVPath(vPath);
                CSSimpleFile pageFile = (CSSimpleFile)client.getFile(pageVPath);
                if (G11NUtilities.isFileOfMasterLocale(client, pageFile) && G11NUtilities.isFileLocalizable(pageFile))
                {
                    CSWorkarea area = client.getWorkarea(pageVPath.getArea(), true);
                    
                    // what locales has this page already been localized to?
                    Set pageLocales = new HashSet();
                    List pageRenditions = GlobalizationHelper.getInstance(client).getRenditionFiles(pageFile, area);
                    for (Iterator l10Iter = pageRenditions.iterator(); l10Iter.hasNext();)
                    {
                        CSSimpleFile file = (CSSimpleFile) l10Iter.next();
                        pageLocales.add(g11nHelper.getLocaleOfFile(file));
                    }
                    
                    // what locales can we localize this page to?
                    Set siteLocales = new HashSet();
                    List siteRenditions = GlobalizationHelper.getInstance(client).getRenditionFiles((CSSimpleFile)client.getFile(new CSVPath(vph.getSiteFileVPath(vPath))), area);
                    for (Iterator l10Iter = siteRenditions.iterator(); l10Iter.hasNext();)
                    {
                        CSSimpleFile file = (CSSimpleFile) l10Iter.next();
                        siteLocales.add(g11nHelper.getLocaleOfFile(file));
                    }
                    
                    Set availableLocales = mLiveSiteContext.getBusinessBranchConfig().getBranchLocales(client.getBranch(new CSVPath(vPath).getBranch(), true));
                    for (Iterator locIter = availableLocales.iterator(); locIter
                            .hasNext();)
                    {
                        Locale locale = (Locale) locIter.next();
                        if (pageLocales.contains(locale))
                        {
                            list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS));
                        }
                        else if (siteLocales.contains(locale))
                        {
                            list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.AVAILABLE));
                        }
                        else
                        {
                            list.add(new LocaleAvailability(locale, LocaleAvailability.TYPE.NO_LOCALE_SITE));
                        }
                    }
                    return list;
                }
            }
            return list;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to check page Localization", e);
        }
    }

    /**
     * Maps each locale to the path of the site file's rendition in that locale, for the site that
     * contains the given page; the values are CSVPath objects, not strings.
     */
    public Map getChildPageLocale(String masterPagePath) throws BusinessException
    {
        try
        {
            Map localeVPaths = new HashMap();
            String siteFileVpath = VPathHelper.getInstance().getSiteFileVPath(VPathHelper.getInstance().getSiteVPath(masterPagePath));
            CSClient client = mLiveSiteContext.getCSClient();
            GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
            CSVPath siteFileCSVpath = new CSVPath(siteFileVpath);
            CSWorkarea area = client.getWorkarea(siteFileCSVpath.getArea(), true);
            List renditionFiles = g11nHelper.getRenditionFiles((CSSimpleFile)client.getFile(siteFileCSVpath), area);
            for (Iterator iter = renditionFiles.iterator(); iter.hasNext();)
            {
                CSSimpleFile file = (CSSimpleFile) iter.next();
                localeVPaths.put(g11nHelper.getLocaleOfFile(file), file.getVPath());
            }
            return localeVPaths;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "Error loading child sites for master: " + masterPagePath, e);

        }
    }
    
    /**
     * Picks the folder for a new page. A work-area path in the template branch gives the directory
     * NodeHelper.getDir returns for its node, when there is one; a path inside a site gives its
     * directory the same way; otherwise the site's own path is used.
     */
    public String getNewPageVPath(Site site, String vPath) throws BusinessException
    {
        try
        {
            // Templates should be created in template staging, regular pages be created 
            // in the site that is currently being viewed
            if (VPathHelper.getInstance().isInTemplateBranch(vPath)
                    && VPathHelper.getInstance().isInWorkarea(vPath))
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
                CSDir dir = NodeHelper.getDir(node);
                if (dir != null)
                {
                    return dir.getVPath().toString();
                }
            }
            if (VPathHelper.getInstance().isInSite(vPath))
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
                return NodeHelper.getDir(node).getVPath().toString();
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "Can't determine new page vPath: " + vPath, e);
        }
        return site.getVPath();
    }

    /**
     * Reads the Private attribute; a missing attribute or any value other than "true" gives false.
     */
    public boolean isPagePrivate(String vPath) throws BusinessException
    {
        try
        {
            CSNode n = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
            String priv = NodeHelper.getStringEA((CSSimpleFile) n, "TeamSite/LiveSite/Private");
            return Boolean.parseBoolean(priv);
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "failed to determine page private", e);
        }        
    }

    /**
     * Answers from the PageCollisions attribute when it is present. Without it the page is loaded
     * through getPage, which may also create the session's temporary copy, and the model computes
     * the answer.
     */
    public boolean hasCollisions(String pageVpath) throws BusinessException
    {
        try
        {
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient()
                    .getRoot().lookupByVPath(new CSVPath(pageVpath));
            if (file == null || !file.isReadable())
            {
                throw new BusinessException(-1, "file does not exist: " + pageVpath);
            }

            String hasCollisions =
                    NodeHelper.getStringEA(file, "TeamSite/LiveSite/PageCollisions");
            if (hasCollisions != null)
            {
                return Boolean.parseBoolean(hasCollisions);
            }
            else
            {
                Page p = getPage(pageVpath);
                return p.hasCollisions();
            }
        }
        catch (CSException e)
        {
            throw new BusinessException(-1, "failed to determine page collisions", e);
        }        
    }
    
    /**
     * Returns the fixed-layout canvas path of a template, or null for a freestyle one. The stored
     * "none" marker maps to null; a missing attribute is logged and the path is taken from the
     * parsed template content instead. Any failure is logged and whatever path was found so far is
     * returned, and an empty path also comes back as null.
     */
    public String getTemplateFixedLayoutCanvasPath(CSSimpleFile templateFile) throws CSException
    {
        String canvasPath = null;
        try
        {
            canvasPath = NodeHelper.getStringEA(templateFile, "TeamSite/LiveSite/FixedLayoutCanvasPath");
            if ( canvasPath != null )
            {
                // Un-mangle the "none"
                if ( "none".equals(canvasPath) )
                {
                    canvasPath = null;
                }
            }
            else
            {
                // Template is missing the EA: log a warning and pull from the template contents.
                mLogger.warn("Template FixedLayoutCanvasPath EA is missing");
            
                String pageContents = NodeHelper.readFileData(templateFile);
                Page template = PageConverter.convertXMLToPage(pageContents);
                canvasPath = 
                    template.getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
            }
        }
        catch ( Exception e )
        {
            mLogger.error("Template file is corrupt or unreadable: " + templateFile.getVPath(), e);
        }
        return StringUtils.defaultIfEmpty(canvasPath,null);
    }
    
    
    /**
     * File-list items for simple files also carry the canvas path, with null turned into the empty
     * string.
     */
    @Override
    protected FileListItem createFileListItem(CSNode node) throws CSException
    {
        FileListItem item = super.createFileListItem(node);
        if ( node instanceof CSSimpleFile )
        {
            String canvasPath = getTemplateFixedLayoutCanvasPath((CSSimpleFile)node);
            item.setFixedLayoutCanvasPath(StringUtils.defaultString(canvasPath));
        }
        
        return item;
    }
    
    
    /**
     * Returns the URL prefix that a page-edit request context built for the page's site reports.
     */
    public String getPageUrlPrefix(Page page)
    {
        Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
        PageEditRequestContext context = new PageEditRequestContext(site);
        return context.getUrlPrefix();
    }
    
    /**
     * Renders the page's HTML for the editor. A fixed-layout page loads its canvas from the site;
     * when the canvas does not inline its CSS, the CSS file is written before the page is
     * transformed. A freestyle page is transformed with the grid and resolution-guide settings
     * from the preferences. Either result goes through the default page token factory with a
     * page-edit context for the site.
     */
    public String getPageHtml(Page page, Preferences preferences)
    {
        Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
        PageEditRequestContext context = new PageEditRequestContext(site);
        
        // Check layout type
        if ( page.hasFixedLayout() )
        {
            PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();
            CsFixedLayoutCanvasLoader fxLoader = 
                new CsFixedLayoutCanvasLoader(page.getSiteVPath(), 
                                              mLiveSiteContext.getCSClient() );
            PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);
            FixedLayoutCanvasInfo canvasInfo = new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(), 
                                                                         info.getFixedLayoutCanvasPath());
            FixedLayoutCanvas canvas = canvasInfo.getCanvas();
            try
            {
                if ( !canvas.getInlineCss() )
                {
                    fxLoader.writeCssFile(canvasInfo);
                }
            }
            catch (CSException e)
            {
                throw new BusinessException(-1, "failed to write fixed layout css ", e);
            }
            String html = page.transformFixedLayout(canvasInfo, site);
            return PageTokenFactory.renderUsingDefaultFactory(html, context);
        }
        else
        {
            String html = page.transformFreestyleLayout(site, 
                                                        preferences.getShowGrid(), 
                                                        preferences.getGridSize(), 
                                                        preferences.getShowResolutionGuideLines());
            return PageTokenFactory.renderUsingDefaultFactory(html, context);
        }
    }

    /**
     * Concatenates every enabled JavaScript resource of the site and page into one string, each
     * file followed by a newline. Resource paths resolve against the area path of the page's site.
     * Every "</script>" is removed regardless of case, so the text cannot end an inline script
     * element. A resource that does not resolve to a simple file raises a RuntimeException, as
     * does a store error, whose message names the last path tried.
     */
    public String getMungedJavascript(Page page) 
    {
        Site site = mLiveSiteContext.getBusinessSite().getSite(page.getSiteVPath());
        List resources = Resource.getEnabledResources(site, new PageProperties((PageProperties)page.getProperties()));
        CSClient client = mLiveSiteContext.getCSClient();
        String basePath = VPathHelper.getInstance().getAreaVPath(page.getSiteVPath()) + "/";
        
        StringBuffer jsBuf = new StringBuffer();
        String fullVPath = null;
        try
        {
            for (Iterator i = resources.iterator(); i.hasNext();)
            {
                Resource res = (Resource)i.next();
                if (res.getIsTypeJavascript())
                {
                    fullVPath = basePath + res.getPath();
                    Object file = client.getRoot().lookupByVPath( new CSVPath( fullVPath ) );
                    if ( file instanceof CSSimpleFile )
                    {
                        jsBuf.append( NodeHelper.readFileData((CSSimpleFile)file)).append('\n');
                    }
                    else
                    {
                        throw new RuntimeException("Expected CSSimpleFile, but got something else for javascript resource: " + file);
                    }
                }
            }
        }
        catch (CSException e)
        {
            throw new RuntimeException("Failed to get javascript resource: " + fullVPath, e );
        }

        return StringUtil.replaceAllIgnoreCase(jsBuf.toString(),"</script>","");
    }
    
    /**
     * Builds the canvas info for a fixed-layout page from its layout config, loading the canvas
     * relative to the page's site; unlike getPageHtml it writes no CSS file.
     */
    public FixedLayoutCanvasInfo getFixedLayoutCanvasInfo( Page page )
    {
        PageLayoutConfigInfo info = page.getProperties().getPageLayoutConfigInfo();
        CsFixedLayoutCanvasLoader fxLoader = 
            new CsFixedLayoutCanvasLoader(page.getSiteVPath(), 
                                          mLiveSiteContext.getCSClient() );
        PageLayoutConfig config = new PageLayoutConfig(info, fxLoader);
        return new FixedLayoutCanvasInfo(config.getFixedLayoutCanvas(), 
                                         info.getFixedLayoutCanvasPath());

    }
    
    
    /**
     * Removes components whose fixed-layout area id is not among the given areas, writes the page
     * when any were removed, and returns whether that happened. A component whose area id matches
     * none of the area ids, including a null one, counts as orphaned. Ids are collected first and
     * deleted in a second pass, so the component collection is not changed while it is being
     * iterated.
     */
    public boolean fixedLayoutPageHasOrphanComponents(Page page, Collection areas)
    {
        boolean hasOrphanComponents = false;
        try
        {
            Set areaIds = new HashSet();
            Collection cmpIds = new ArrayList();
            Iterator i = areas.iterator();
            while ( i.hasNext() )
            {
                areaIds.add( ((FixedLayoutArea)i.next()).getId() );
            }
            
            i = page.getComponents().iterator();
            while ( i.hasNext() )
            {
                PageComponent cmp = (PageComponent)i.next();
                if ( !areaIds.contains(cmp.getContainerProperties().getFixedLayoutAreaId()) )
                {
                    cmpIds.add(cmp.getId());
                }
            }
            
            if ( !cmpIds.isEmpty() )
            {
                i = cmpIds.iterator();
                while ( i.hasNext() )
                {
                    page.deleteComponent((String)i.next());
                }
                writePage(page);
                
                if ( !cmpIds.isEmpty() )
                {
                    hasOrphanComponents = true;
                }
            }
        }
        catch ( IOException e )
        {
            throw new BusinessException(-1, "failed to write page when pruning orphaned fixed layout components", e);
        }

        return hasOrphanComponents;
    }
    
    /**
     * Re-ids a page read straight from the store, skipping the temporary copy, and saves it
     * through updatePage, which also discards any temporary copy for the page.
     */
    public void reIdPage(String pageVpath, Site site, ReIdHelper helper)
    {
        Page p = getPage(pageVpath, VPathHelper.getInstance().getSiteVPath(pageVpath), true);
        p.reId(helper);
        updatePage(p, site, false);
    }
    
    /**
     * Unlike reIdPage, the template is loaded through the cache, so an existing temporary copy is
     * the one re-ided and saved.
     */
    public void reIdTemplate(String templateVpath, Site site, ReIdHelper helper)
    {
        Page t = getTemplate(templateVpath, site.getVPath());
        t.reId(helper);
        updatePage(t, site, false);
    }
    
    /**
     * True only when a temporary copy exists and its current snapshot is above 0; a copy still at
     * snapshot 0 counts as none. The check runs under the session monitor.
     */
    @SuppressWarnings("deprecation")
	public boolean tempPageFileExists(String vPath) throws IOException
    {
        boolean tempPageFileExists = false;
        
        WorkingDirectory workDir = WorkingDirectory.getInstance();
        CSClient client = mLiveSiteContext.getCSClient();
        CSVPath pageVpath = new CSVPath(vPath);
        synchronized (mLiveSiteContext.getSession())
        {
            if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
            {
                TempPage tp = workDir.readTempPage(client, pageVpath, vPath);
                if(tp.getCurSnapshot() > 0)
                {
                    tempPageFileExists = true;
                }
            }
        }
        
        return tempPageFileExists;
    }    
    
    /**
     * Moves components by copying each into the active area with the name prefix and then deleting
     * it, taking it out of its area slot first on a fixed-layout page. The copies are returned in
     * input order and the page is written once after the loop.
     */
    public List duplicateAndDeleteComponents(String vPath, String ids, String displayNamePrefix,
                                             String activeAreaId) throws BusinessException
    {
        try
        {
            mLiveSiteContext.getSession();
            Page page = getPage(vPath);
            StringTokenizer componentIdTokens = new StringTokenizer(ids, ",");
            List allComponents = new ArrayList();
            while (componentIdTokens.hasMoreElements())
            {
                String id = componentIdTokens.nextToken();
                PageComponent pcCopy =
                        page.duplicateComponent(id, displayNamePrefix, activeAreaId);
                allComponents.add(pcCopy);
                if (page.hasFixedLayout())
                {
                    PageComponent pcOriginal = page.getComponent(id);
                    page.removeComponentFromArea(pcOriginal.getContainerProperties()
                            .getFixedLayoutAreaId(), pcOriginal.getContainerProperties()
                            .getFixedLayoutAreaIndex());
                }
                page.deleteComponent(id);
            }
            writePage(page);
            return allComponents;
        }
        catch (Throwable t)
        {
            throw new BusinessException(-1, "failed to delete component " + ids, t);
        }
    }
    
    /**
     * Walks every work area on the template branch and re-registers dependencies for each file
     * whose name matches ".template". A locked template is unlocked before processing. Each
     * template is parsed, given its path, registered with no site, and then has its DependentURIs
     * attribute deleted, in that order.
     */
    public void updateTemplateDependencies() throws BusinessException
    {
        try
        {
            mLogger.info("Updating template dependencies");
            CSVPath templateBranch = VPathHelper.getInstance().getTemplateBranch();
            BusinessDependencyService dependencyService = mLiveSiteContext.getBusinessDependencyService();
            String[] depEA = new String[] {"TeamSite/LiveSite/DependentURIs"};
            CSWorkarea[] was = mLiveSiteContext.getCSClient().getBranch(templateBranch, true).getWorkareas();
            if (was.length == 0)
            {
                mLogger.info("no Template work areas skipping");
            }
            else
            {
                mLogger.info("processing " + was.length + " Template work areas");
            }
            for(CSWorkarea wa : was)
            {
                CSIterator i = wa.getRootDir().getFiles(
                    4, null, 4, ".*\\.template", 0, Integer.MAX_VALUE, true);
                if (i.getTotalSize() == 0)
                {
                    mLogger.info("no templates under " + wa.getVPath());
                }
                else
                {
                    mLogger.info("processing " + i.getTotalSize() + " templates under " + wa.getVPath());
                }
                while (i.hasNext())
                {
                    CSSimpleFile templateFile = (CSSimpleFile) i.next();
                    if(templateFile.isLocked()) templateFile.unlock();
                    String templateVPath = templateFile.getVPath().toString();
                    if (mLogger.isInfoEnabled()) mLogger.info("processing " + templateVPath);
                    Page page = PageConverter.convertXMLToPage(NodeHelper.readFileData(templateFile));
                    page.setVPath(templateVPath);
                    dependencyService.registerDependency(null, page, templateFile);
                    templateFile.deleteExtendedAttributes(depEA);
                }
            }
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(-1, "failed to update templates", e);
        }
    }
    
    /**
     * Returns the temporary copy's snapshot data as JSON, or null when the session has no
     * temporary copy for the page.
     */
    @SuppressWarnings("deprecation")
	public String getUndoRedoDataModelJson(String vPath)
        throws IOException
    {
        mLiveSiteContext.getSession();
        WorkingDirectory workDir = WorkingDirectory.getInstance();
        CSClient client = mLiveSiteContext.getCSClient();
        CSVPath pageVpath = new CSVPath(vPath);
        if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
        {
            TempPage tp = WorkingDirectory.getInstance().readTempPage(mLiveSiteContext.getCSClient(), pageVpath, vPath);
            return JsonUtils.toJson(tp.getSnapshotData());
        }
        return null;
    }
    
    /**
     * Reads the temporary copy under the session monitor and returns its snapshot data without
     * moving the undo/redo position or writing anything back.
     */
    @SuppressWarnings("deprecation")
	public Map getUndoRedoDataModel(String vPath)
        throws IOException
    {
        TempPage tp = null;
        synchronized (mLiveSiteContext.getSession())
        {
        	tp = WorkingDirectory.getInstance().readTempPage(mLiveSiteContext.getCSClient(), new CSVPath(vPath), vPath);
        }
        return tp.getSnapshotData();
    }
    
}
