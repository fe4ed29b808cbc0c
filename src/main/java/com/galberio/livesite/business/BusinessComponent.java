/*
 * Manages base component files in the content store: it creates, reads and rewrites `.component`
 * files holding component XML plus extended attributes, and keeps per-session temporary preview
 * pages in the working directory. Form data becomes a BaseComponent, which is written out as a
 * dom4j document; reading goes the other way through BaseComponentConverter, with the file's
 * attributes merged in. Every operation reaches the store through the inherited mLiveSiteContext,
 * which supplies the client, the session and the composite-operation marker. Listing methods
 * choose a node filter and hand it to the inherited getFileList, which builds each entry with the
 * overridden createFileListItem. Validation runs in stages, and each stage returns its errors as
 * soon as it finds any.
 */
package com.galberio.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.ComponentTypeFilter;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.FileListFilter;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.BaseComponentConverter;
import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.ComponentProperties;
import com.melvaza.livesite.model.page.ComponentXML;
import com.melvaza.livesite.model.page.ContainerProperties;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.PropertyError;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;

public class BusinessComponent extends BaseBusiness{

	/**
	 * Only createFileListItem uses this suffix, to decide when a missing Description EA may be
	 * recovered from the file's own contents.
	 */
	private	static	final	String		DOT_XML					=	".xml";
	
	public BusinessComponent(LiveSiteContextUPS liveSiteContext) {
		super(liveSiteContext);
	}

	/**
	 * Temp pages are keyed by the client's session string and the component vpath. An existing
	 * temp page for this session is reused; otherwise a new page is built around the form's
	 * component and written with the inherited writePage before it is returned. Any Throwable,
	 * including runtime errors, is rethrown as BusinessException code -1.
	 */
	public Page getComponentPreviewPage(ComponentForm componentForm) throws BusinessException{
		try{
			mLiveSiteContext.getSession();
			WorkingDirectory workDir = WorkingDirectory.getInstance();
			CSClient client = mLiveSiteContext.getCSClient();
			Page p	=	null;

			CSVPath vPath = new CSVPath(componentForm.getVpath());
			if(workDir.tempExists(client.getContext().getSessionString(),vPath)){
				TempPage temp = workDir.readTempPage(client,vPath,componentForm.getSiteVpath());
				p = temp.getPage(componentForm.getVpath());
			}else{
				p = new Page(new BaseComponent(componentForm),componentForm.getSiteVpath());
				writePage(p);
			}
			return p;
		}catch(Throwable t){
			throw new BusinessException(-1, "Failed to get page.", t);
		}							
	}	
	
	public void deleteTempComponent(String vPath) throws BusinessException{
		// Uses the same session-string and vpath key that getComponentPreviewPage checks with
		// tempExists, so this discards that session's preview page.
		WorkingDirectory.getInstance().deleteTempPage(mLiveSiteContext.getCSClient().getContext().getSessionString(),new CSVPath(vPath));
	}

	/**
	 * Fills the form from the base component at the form's vpath
	 * @param form the component form to fill
	 * @return the component's stylesheets
	 * @throws BusinessException
	 */
	public BeanList getBaseComponent(ComponentForm form)throws BusinessException{
		BaseComponent bc = getBaseComponent(form.getVpath());
		ContainerProperties cp	=	bc.getContainerProperties();
	
		// Component items
		form.setID(bc.getId());
		form.setName(bc.getName());
		form.setDescription(bc.getDescription());
		form.setData(bc.getData().getXML(true));
		form.setInternalProperties(Dom4jUtils.toString(bc.getInternalProperties().getElement()));
		form.setProperties(bc.getProperties().getXML(true));
		form.setContainerPropertiesLocked(bc.getIsContainerPropertiesLocked());
		form.setDataLocked(bc.getIsDataLocked());
		form.setPropertiesLocked(bc.isPropertiesLocked());
		form.setSelectedSkin(bc.getSelectedSkin());
		// Container Properties
		form.setCacheTime(cp.getCacheTime());
		form.setBackgroundColor(cp.getBackgroundColor());
		form.setWidth(cp.getWidth());
		form.setWidthPercent(cp.getWidthPercent());
		form.setWidthType(cp.getWidthType());
		form.setHeight(cp.getHeight());
		form.setHeightType(cp.getHeightType());
		form.setTop(cp.getTop());
		form.setLeft(cp.getLeft());
		form.setRenderInRuntime(cp.getRenderInRuntime());
		form.setIsMobileComponent(bc.isMobileComponent()); 
		
		
		
		// The form has been filled above; only the stylesheets are returned, copied from the
		// component's iterator into a BeanList.
		BeanList stylesheets = new BeanList();
		Iterator i = bc.stylesheets();
		while(i.hasNext()){
			stylesheets.add(i.next());
		}
		
		return stylesheets;
	}
	
	public String getNewComponentVPath(String vPath)throws BusinessException{
		try{
			// The new name is placed in the directory NodeHelper.getDir resolves for the looked-up
			// node, not necessarily at vPath itself.
			CSDir parent = NodeHelper.getDir(mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath)));
			// Each call draws a fresh ID, so repeated calls yield different candidate paths;
			// nothing is created here.
			return parent.getVPath().concat(UniqueIDGenerator.newStringID10() + ".component").toString();
		}catch(CSException e){
			throw new BusinessException(-1,"failed to get new comp vPAth " + vPath,e);
		}
	}
	
	public String getComponentVersionVPath(String vPath, long version)throws BusinessException{
		try{
			CSVPath fileVPath = new CSVPath(VPathHelper.getInstance().toComponentStaging(vPath));
			// The revision string is the branch path with the store prefix cut off, then a slash
			// and the version. For example, store "/s", branch "/s/b" and version 5 give "/b/5".
			String ver = fileVPath.getBranch().toString().substring(fileVPath.getStore().toString().length()) + "/" + Long.toString(version);
			CSFile f = (CSFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(fileVPath);
			// A missing staging file yields null rather than an exception.
			if (f == null){
				return null;
			}
			f = (CSFile)f.getFileRevision(ver);
			return f.getVPath().toString();			
		}catch(CSException e){
			throw new BusinessException(-1,"failed to get versioned comp vPAth " + vPath,e);
		}
	}
	
	public void insertComponent(BaseComponent newComponent)throws BusinessException {		
		try{			
			// The composite operation stays set for every store write below and is cleared in the
			// finally block on success or failure.
			mLiveSiteContext.setCompositeOperation("iw.livesite.create.component");
			// The temp page is dropped under the component's incoming vpath, before that vpath is
			// replaced by the created file's path further down.
			deleteTempComponent(newComponent.getVPath());			
			// The target file sits beside the incoming vpath and is named after the component:
			// "/a/d/tmp.component" with name "header" becomes "/a/d/header.component". An existing
			// file there is reported as code 15 with the path as its message.
			CSVPath compPath = new CSVPath(newComponent.getVPath()).getParentPath().concat(newComponent.getName() + ".component");
			if (NodeHelper.fileExists(compPath.toString(), mLiveSiteContext.getCSClient())) {
				throw new BusinessException(15, compPath.toString());
			}
			
			CSDir parent = NodeHelper.getDir(mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(newComponent.getVPath()).getParentPath()));
			
			// If the file appears between the check above and this create,
			// CSObjectAlreadyExistsException is mapped to code 10 below.
			CSSimpleFile file = parent.createChildSimpleFile(newComponent.getName() + ".component");
			file.lock("create");
			NodeHelper.setStringEA(file, "TeamSite/LiveSite/Type","component");			
			// String.valueOf turns a null description into the literal text "null", which
			// createFileListItem later maps back to null.
			NodeHelper.setStringEA(file, "TeamSite/LiveSite/Description",String.valueOf(newComponent.getDescription()));
			// The flag is stored as "true" or "false"; getBaseComponent reads it back to promote a
			// component to mobile.
			NodeHelper.setStringEA(file, "TeamSite/LiveSite/IsMobile",String.valueOf(newComponent.isMobileComponent()));
			
			NodeHelper.writeFileData(file,Dom4jUtils.toString(DocumentHelper.createDocument(newComponent.toElement())));
			// Callers see the stored file's path afterwards; insertComponent(ComponentForm) relies
			// on this when it records the preview site.
			newComponent.setVPath(file.getVPath().toString());
			
		}catch(CSObjectAlreadyExistsException e){
			throw new BusinessException(10,"component already exists: " + newComponent.getVPath()  + "/" + newComponent.getName() + ".component",e); 
		}catch(CSException e){
			throw new BusinessException(-1,"failed to insert base component",e);
		}finally{
			mLiveSiteContext.clearCompositeOperation();
		}
		
	}
	
	public void insertComponent(ComponentForm form)throws BusinessException{
		BaseComponent bc = new BaseComponent(form);
		// set the component ID.
		String id = UniqueIDGenerator.newStringID10();
		bc.setId(id);
		form.setID(id);
		insertComponent(bc);
		
		// set the preview site		
		Preferences prefs = mLiveSiteContext.getSession().getPreferences();		
		prefs.setPreviewSiteVPath(bc.getVPath(),form.getSiteVpath());
		
	}
	
	public void updateComponent(ComponentForm form)throws BusinessException{
		updateComponent(new BaseComponent(form));
	}
	
	/**
	 * Only the Description EA and the file body are rewritten; the Type and IsMobile EAs keep
	 * their values from creation. The file is expected to exist at the component's vpath already.
	 */
	public void updateComponent(BaseComponent bc)throws BusinessException {		
		try{			
			CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(bc.getVPath()));
			NodeHelper.setStringEA(file, "TeamSite/LiveSite/Description",String.valueOf(bc.getDescription()));
			
			NodeHelper.writeFileData(file,Dom4jUtils.toString(DocumentHelper.createDocument(bc.toElement())));			
		}catch(CSException e){
			throw new BusinessException(-1,"failed to insert base component",e);
		}
	}
	
	public void updateContainer( String vPath, String componentID, long width, long height, long top, long left){
		try{
			// Locking on the session object serializes concurrent container edits in one session,
			// so two read-modify-write cycles on the same temp page cannot interleave.
			synchronized(mLiveSiteContext.getSession())
			{
				WorkingDirectory workDir = WorkingDirectory.getInstance();
				// The same vPath serves as both the page path and the site vpath argument.
				TempPage tempPage = workDir.readTempPage(mLiveSiteContext.getCSClient(), new CSVPath(vPath),vPath);
				Page p = tempPage.getPage(vPath);
				// Only size and position change; the other container properties are kept from the
				// temp page.
				ContainerProperties cp = p.getComponent(componentID).getContainerProperties();
				cp.setHeight(height);
				cp.setWidth(width);
				cp.setTop(top);
				cp.setLeft(left);
				writePage(p);
			}
		}catch(Exception e){
			throw new BusinessException(-1, "Failed to get page.", e);
		}
	}
	
	
	public BaseComponent getBaseComponent(String currentVPath)throws BusinessException{
		// Passes -1 as the version selector to NodeHelper.readFileData.
		return getBaseComponent(currentVPath, -1);
	}
	
	public BaseComponent getBaseComponent(String currentVPath, long version)throws BusinessException{
		mLogger.debug(currentVPath);
		try{
			CSVPath componentVPath = new CSVPath(currentVPath);
			CSSimpleFile file = (CSSimpleFile)mLiveSiteContext.getCSClient().getRoot().lookupByVPath(componentVPath);
			String xml = NodeHelper.readFileData(file, version);
			// Name and display name always come from the vpath and override whatever the XML
			// holds.
			String	name	=	VPathHelper.getInstance().getName(currentVPath);
			BaseComponent component = BaseComponentConverter.convertXMLToBaseComponent(xml);
			component.setName(name);
			component.setDisplayName(name);
			component.setVPath(currentVPath);			
			// Version and owner come from the store file, not from the XML.
			component.setVersion(file.getRevisionNumber());						
			component.setOwner(file.getOwner().getName());
			String isMobileTemp	= 	NodeHelper.getStringEA(file, "TeamSite/LiveSite/IsMobile");
			// Boolean.parseBoolean accepts only "true" in any case; a missing, empty or other
			// value counts as false.
			boolean isMobile	=	(isMobileTemp != null && !isMobileTemp.isEmpty())	?	Boolean.parseBoolean(isMobileTemp) : false;
			// The EA can only turn the mobile flag on. With EA "true" and XML non-mobile the
			// component becomes mobile; with EA "false" and XML mobile it stays mobile.
			if(isMobile	&& !component.isMobileComponent()){
				component.setIsMobileComponent(isMobile);
			}
			return component;
		}catch(CSException e){
			throw new BusinessException(42,"Failed to get base component from vpath [" + currentVPath + "]",e);
		}
	}

	public BaseComponent getBaseComponentFromPage(String currentVPath)throws BusinessException{
		// Page-side paths are mapped to the component staging location before reading.
		return getBaseComponent(VPathHelper.getInstance().toComponentStaging(currentVPath));
	}

	public BeanList getComponents(String root,String vPath)throws BusinessException{
		// A null mobile flag is passed here, and getComponents treats null like false, so this
		// lists non-mobile components only.
		return getComponents(root,vPath,false,true,null);
	}
 
	/**
	 * Get regular component list
	 */
	public BeanList getRegularComponents(String root,String vPath) throws BusinessException{
		return getComponents(root,vPath,false,true,Boolean.valueOf(false));
	}
	
	/**
	 * Get mobile component list
	 */
	public BeanList getMobileComponents(String root, String vPath) throws BusinessException{
		return getComponents(root,vPath,false,true,Boolean.valueOf(true)); 
	}
	
	public BeanList getComponents(String root,String vPath,boolean recursive,boolean includeDirs)throws BusinessException{
		return getComponents(root,vPath,recursive,includeDirs,null);
	}
	
	public BeanList getComponents(String root,String vPath,boolean recursive,boolean includeDirs,Boolean isMobile)throws BusinessException{
		try{
			CSDir dir = getRootDir(root,vPath);
			// Only Boolean.TRUE selects mobile components; both null and FALSE fall through to the
			// non-mobile filter.
			if (Boolean.TRUE.equals(isMobile)){
				return getFileList(dir,new ComponentTypeFilter("-match-mobile-components-"),recursive,includeDirs);
			}
			return getFileList(dir,new ComponentTypeFilter("-match-non-mobile-components-"),recursive,includeDirs);
		}catch(CSException e){
			throw new BusinessException(-1,"Failed to get Category List",e);
		}
	}
	
	
	
	public BeanList getAllImages(String root,String vPath)throws BusinessException{
			try{
				CSDir dir = getRootDir(root,vPath);
				// Images are gathered recursively, and directories are left out of the list.
				return getFileList(dir,IMAGES_FILE_LIST_FILTER,true,false);
			}catch(CSException e){
				throw new BusinessException(-1,"Failed to get Images List",e);
			}
		}
	
	
	public BeanList getDCRs(String root,String vPath)throws BusinessException{
		
		try{
			CSDir dir = getRootDir(root,vPath);
			// DCRs are listed the same way as images, recursive and without directories.
			return getFileList(dir,DCR_FILE_LIST_FILTER,true,false);
		}catch(CSException e){
			throw new BusinessException(-1,"Failed to get Images List",e);
		}
	}
	
	@Override
	protected FileListItem createFileListItem(CSNode node)throws CSException{
		FileListItem item = super.createFileListItem(node);
		if (node instanceof CSSimpleFile){
			CSSimpleFile file = (CSSimpleFile)node;
			String description = NodeHelper.getStringEA(file,"TeamSite/LiveSite/Description");
			String isMobileTemp		=	NodeHelper.getStringEA(file, "TeamSite/LiveSite/IsMobile");
			boolean isMobile 		=	(isMobileTemp != null && !isMobileTemp.isEmpty()) ? Boolean.parseBoolean(isMobileTemp) : false;
			
			// Without a description EA, read the description from the file contents.
			if (description == null && file.getName().toLowerCase().endsWith(DOT_XML)){
				if(mLogger.isDebugEnabled()){
					mLogger.debug("file: " + file.getName());					
				}
				mLogger.warn("Base Component file missing Description EA: " + node.getVPath());			
				description = PageComponent.readDesciption(NodeHelper.readFileData(file));
			} else if ("null".equals(description)) {  // the EA may hold the literal text "null"
				description = null;
			}
			
			// A blank description leaves the description set by the base class in place.
			if (!StringUtils.isBlank(description)) {
				item.setDescription(description);
			}
			item.setIsMobile(isMobile);
			String eaDcrType = NodeHelper.getStringEA(file,"TeamSite/Templating/DCR/Type");
			
			if (eaDcrType != null) {
				if(mLogger.isDebugEnabled()){
					mLogger.debug("setting dcr type EA: " + eaDcrType);
				}
				// The DCR type EA is exposed to the list under the key DCR_CATEGORY_TYPE.
				item.setExtendedAttributes("DCR_CATEGORY_TYPE",eaDcrType);				
			}

		}
		return item;
	}

	protected static final FileListFilter COMPONENT_FILE_LIST_FILTER = new FileListFilter(NodeFilters.COMPONENT_FILTER);
	/**
	 * getDCRs uses this filter.
	 */
	protected static final FileListFilter DCR_FILE_LIST_FILTER = new FileListFilter(NodeFilters.DCR_FILTER);

	/**
	 * Validates the component data section
	 * @return a list of PropertyErrors
	 */
	public BeanList validateData(ComponentForm form,FileDal file) throws BusinessException{
		// There are three gates in order: the XML must parse, its root must be named "Data", and
		// it must pass ComponentData.validate. Each failing gate returns its own errors at once.
		ValidationHandler vh = DOMWrapper.simpleValidate(form.getData());		
		if(vh.getErrors().size() == 0){
			if(!ComponentXML.validateNodeName("Data",form.getData())){
				BeanList bl = new BeanList();
				bl.add(new PropertyError(new String[]{"Data"},"Component.Error.DOM.Data.Root"));
				return bl;
			}
			vh = ComponentData.validate(form.getData());
			if(vh.getErrors().size() == 0){
				ComponentData cd = new ComponentData(form.getData());
				// A site is attached only when the form names a non-empty site vpath.
				if(form.getSiteVpath() != null && form.getSiteVpath().length() > 0){				
					cd.setSite(mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath()));
				}
				cd.setFileDal(file);
				// The generator runs on the built data before its property values are checked.
				cd.executeGenerator();
				return new BeanList(cd.validateProperties());
			}
		}
		return new BeanList(vh.getErrors());
	}
	
	/**
	 * Validates that the properties node contains correct elements and values
	 * @return a list of PropertyErrors
	 */
	public BeanList validateProperties(ComponentForm form,FileDal file) throws BusinessException{
		// The stages match validateData, with a "Properties" root and no generator step.
		ValidationHandler vh = DOMWrapper.simpleValidate(form.getProperties());		
		if(vh.getErrors().size() == 0){
			if(!ComponentXML.validateNodeName("Properties",form.getProperties())){
				BeanList bl = new BeanList();
				bl.add(new PropertyError(new String[]{"Properties"},"Component.Error.DOM.Properties.Root"));
				return bl;
			}
			vh = ComponentProperties.validate(form.getProperties());
			if(vh.getErrors().size() == 0){
				ComponentProperties cp = new ComponentProperties(form.getProperties());
				if(form.getSiteVpath() != null && form.getSiteVpath().length() > 0){				
					cp.setSite(mLiveSiteContext.getBusinessSite().getSite(form.getSiteVpath()));
				}
				cp.setFileDal(file);
				return new BeanList(cp.validateProperties());
			}
		}
		return new BeanList(vh.getErrors());
	}	
	
		
	/**
	 * Validates all the skins in the form. Only validates the first bad skin encountered. 
	 * 
	 * @return a list of PropertyErrors
	 */
	public BeanList validateStylesheets(ComponentForm form) throws BusinessException{
		BeanList bl = new BeanList();
		String[] xslids = form.getXSLIDs();
		boolean errors = false;
		// Stylesheets are checked against a FileDal rooted at the area vpath of the form's site.
		String pathPrefix = VPathHelper.getInstance().getAreaVPath(form.getSiteVpath());
		FileDal dal = new CsFileDal(pathPrefix, mLiveSiteContext.getCSClient());

		// Once one skin fails, the rest are skipped. With three skins where the second fails, the
		// result holds the second skin's errors and name, and the third is never checked. When
		// every skin passes, the list is empty and has no name.
		for(int i=0; i < xslids.length;i++){
			if(!errors){
				String renderingEngine = form.getRenderingEngine(xslids[i]);
				// Skins whose rendering engine is "html", in any case, are not validated as
				// stylesheets.
				if(!renderingEngine.equalsIgnoreCase("html")){
					ValidationHandler vh = StylesheetWrapper.validate(form.getXSLData(xslids[i]),dal);
					if(vh.getErrors().size() > 0){
						bl.setList(vh.getErrors());
						bl.setName(form.getXSLSkinName(xslids[i]));
						errors = true;
					}
				}
			}
		}

		return bl;
	}
	
	public boolean componentExists(String vPath) {
		try {
			// Accepts a page-side or component path and maps it to the staging location before
			// checking.
			String componentVPath = VPathHelper.getInstance().toComponentStaging(vPath);
			mLogger.debug("Checking existence of:  " + componentVPath);
			return NodeHelper.fileExists(componentVPath, mLiveSiteContext.getCSClient());
		} catch (CSException e) {
			throw new BusinessException(-1,"Unable to access components",e);
		}
	}

	public boolean componentMoved(String vPath) {
		try {
			String componentVPath = VPathHelper.getInstance().toComponentStaging(vPath);
			mLogger.debug("Checking location of:  " + componentVPath);
			CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(componentVPath));
			// NodeHelper.getMovedNode follows the node to its current location, if any.
			node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());
			// A move counts only when the new location is a component path and that component
			// exists.
			if ((node != null) && 
					 VPathHelper.getInstance().isComponent(node.getVPath().toString()) && 
					 componentExists(node.getVPath().toString())) {
				return true;
			}
			return false;
		} catch (CSException e) {
			throw new BusinessException(-1,"Unable to access components",e);
		}
	}

	public String getMovedComponentVPath(String oldComponentVPath) {
		try {
			String componentVPath = VPathHelper.getInstance().toComponentStaging(oldComponentVPath);
			mLogger.debug("Getting location of:  " + componentVPath);
			CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(componentVPath));
			node = NodeHelper.getMovedNode(node, mLiveSiteContext.getCSClient());
			// The same checks as componentMoved apply; the result is the new path, or null when
			// the component has not moved to a valid component.
			if ((node != null) && 
				VPathHelper.getInstance().isComponent(node.getVPath().toString()) && 
				componentExists(node.getVPath().toString())) {
				return node.getVPath().toString();
			}
			return null;
		} catch (CSException e) {
			throw new BusinessException(-1,"Unable to access components",e);
		}
	}
	
	
	public boolean canCreateComponent(String vPath)throws BusinessException{
		try{
			// Creation requires a path in both the component branch and a workarea.
			if(!VPathHelper.getInstance().isInComponentBranch(vPath) || !VPathHelper.getInstance().isInWorkarea(vPath)){
				return false;
			}
			CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
			CSDir dir = NodeHelper.getDir(node);
			// The resolved directory must be both readable and writable.
			if(dir == null || !dir.isReadable() || !dir.isWritable()){
				return false;
			}			
		}catch(CSException e){
			throw new BusinessException(-1,"failed to check component creation",e);
		}
		return true;
	}
	
	public boolean canEditComponent(String vPath)throws BusinessException{
		try{			
			// Editing also requires the path to name a component file.
			if(!VPathHelper.getInstance().isInComponentBranch(vPath) || !VPathHelper.getInstance().isInWorkarea(vPath) || !VPathHelper.getInstance().isComponent(vPath)){
				return false;
			}
			CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vPath));
			CSSimpleFile component = (CSSimpleFile)node;			
			// Only writability is checked for editing, not readability.
			if(component == null || !component.isWritable()){
				return false;
			}			
		}catch(CSException e){
			throw new BusinessException(-1,"failed to check component creation",e);
		}
		return true;
	}
	
	public void reIdComponent(String componentVpath,ReIdHelper helper){
		// The component is read, its IDs are rewritten through the helper, and the whole file is
		// saved again, which also rewrites its Description EA.
		BaseComponent bc = getBaseComponent(componentVpath);
		bc.reId(helper);
		updateComponent(bc);
	}
	
	public boolean isMobileComponent(String vpath){
		// The flag reflects the merge in getBaseComponent, so a component counts as mobile when
		// either its XML or its IsMobile EA marks it.
		BaseComponent bc	=	getBaseComponent(vpath);
		return bc.isMobileComponent();
	}
}
