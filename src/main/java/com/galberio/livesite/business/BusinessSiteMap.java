package com.galberio.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.business.packer.impl.LabelValuePacker;
import com.melvaza.livesite.business.sitemap.BreakNodes;
import com.melvaza.livesite.business.sitemap.SiteMapBuilder;
import com.melvaza.livesite.business.sitemap.SiteMapCache;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapLocalizedRoot;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapOperation;
import com.melvaza.livesite.model.sitemap.SiteMapRoot;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.teamsite.g11n.GlobalizationException;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class BusinessSiteMap extends BaseBusiness {

	protected static final String MESSAGE_RESOURCE_DEFAULT_SEGMENT_DESCRIPTION = "Segment.Field.Default.Description";
	protected static final String MESSAGE_RESOURCE_DEFAULT_SEGMENT_NAME = "Segment.Field.Default.Name";

	public BusinessSiteMap(LiveSiteContextUPS liveSiteContext) {
		super(liveSiteContext);
	}

	/**
	 * Return Site Maps for each language tree in a Workarea
	 * 
	 * @return a bean List of SiteMapXml objects
	 * @throws BusinessException
	 */
	public BeanList getSiteMaps() throws BusinessException {
		return getSiteMaps(true);
	}

	/**
	 * Return Site Maps for each language tree in a Workarea
	 * 
	 * @param onlyWriteable
	 *            if true only retrieved writable sites and siteMaps
	 * @return a bean List of SiteMapXml objects
	 * @throws BusinessException
	 */
	public BeanList getSiteMaps(boolean onlyWriteable) throws BusinessException {

		try {
			Preferences prefs = mLiveSiteContext.getSession()
					.getPreferences();
			// The tree is synced and saved before the loop, because containsSiteMapNode below
			// reads from this same preferences object.
			prefs.syncSiteMapTree();
			mLiveSiteContext.getBusinessPreferences()
					.updatePreferences(prefs);
			BusinessSite bizSite = mLiveSiteContext.getBusinessSite();

			BeanList siteMaps = new BeanList();
			BeanList beanList = null;
			if (onlyWriteable) {
				// only wanted the writeable ones
				beanList = bizSite.getWritableSites("iwadmin");
			} else {
				// wanted all (readable) site maps
				beanList = bizSite.getAllSites();
			}
			// beanList contains LabelValueBeans representing site roots

			// we make an intermediate step to folder the sitemaps
			// under localized masters.

			Map localizedRoots = new HashMap();

			for (Iterator it = beanList.iterator(); it.hasNext();) {

				LabelValueBean lvBean = (LabelValueBean) it.next();
				String siteDirVPath = lvBean.getValue();
				String siteMapVPath = VPathHelper.getInstance()
						.getSiteMapVPath(siteDirVPath);
				if (siteMapExists(siteMapVPath)) {

					CSSimpleFile siteFile = (CSSimpleFile) mLiveSiteContext
							.getCSClient()
							.getFile(
									new CSVPath(
											VPathHelper
													.getInstance()
													.getSiteFileVPath(
															siteDirVPath)));

					String masterSiteId = NodeHelper.getStringEA(siteFile,
							"TeamSite/LiveSite/MasterSiteId");
					String siteId = NodeHelper.getStringEA(siteFile,
							"TeamSite/LiveSite/Id");

					// If either EA is missing, both ids are taken from the loaded site, which
					// replaces an EA value that was present.
					if (masterSiteId == null || siteId == null) {
						// ids are not stored as EAs; read them from the site
						Site site = mLiveSiteContext.getBusinessSite()
								.loadSite(siteFile);
						masterSiteId = site.getMasterSiteId();
						siteId = site.getId();

					}
					// Brought into base-36 form so it can be compared with sitemap ids, which the
					// check below compares against convert10to36(siteId). For example, a base-10
					// id of 36 becomes "10".
					masterSiteId = UniqueIDGenerator
							.convert10to36(masterSiteId);

					String siteMapId = getId(siteMapVPath);
					// Tries the stored id first and parses the whole sitemap only when no id is
					// stored.
					if (siteMapId == null) {
						// no stored id; load the sitemap to read it
						SiteMapXml siteMap = loadSiteMap(siteMapVPath);
						siteMapId = siteMap.getId();

					}
					// verify that the siteMap id matches the site it is in;
					// mismatched sitemaps are skipped to protect the data
					if (!siteMapId.equals(UniqueIDGenerator
							.convert10to36(siteId))) {
						mLogger
								.error("Sitemap ID is out of synch sith Site should be ["
										+ UniqueIDGenerator
												.convert10to36(siteId)
										+ "]" + "\n" + siteMapVPath);
						continue;
					}

					// this is the ultimate unique id of the site tree
					SiteMapLocalizedRoot localizedRoot = (SiteMapLocalizedRoot) localizedRoots
							.get(masterSiteId);
					// This is the first sitemap seen for this master id. The group is created with
					// a null label, and the label is filled in only when the master's own sitemap
					// is reached.
					if (localizedRoot == null) {
						localizedRoot = new SiteMapLocalizedRoot(null,
								masterSiteId);
						localizedRoots.put(masterSiteId, localizedRoot);
						siteMaps.add(localizedRoot);
					}
					SiteMapRoot siteMapRoot = new SiteMapRoot(lvBean
							.getLabel(), siteMapVPath, siteMapId);
					siteMapRoot.setSiteName(VPathHelper.getInstance()
							.getSiteName(siteMapVPath));
					siteMapRoot.setIsAutoLoaded(prefs
							.containsSiteMapNode(siteMapId));
					siteMapRoot
							.setIsReadOnly(!isSiteMapWriteable(siteMapVPath));

					siteMapRoot
							.setCanEditPage(mLiveSiteContext.isPermitted(
									"iw.cmd.livesite.edit.page", siteMapVPath));
					siteMapRoot
							.setCanEditPageProperties(mLiveSiteContext
									.isPermitted(
											"iw.cmd.livesite.page.properties",
											siteMapVPath));
					// Unlike the other flags, this one is always granted and is not checked
					// against a permission.
					siteMapRoot.setCanEditPageTagUI(true);
					siteMapRoot.setCanEditSite(mLiveSiteContext.isPermitted(
							"iw.cmd.livesite.edit.site", siteMapVPath));
					siteMapRoot
							.setCanCreateSite(mLiveSiteContext.isPermitted(
									"iw.cmd.livesite.create.site", siteMapVPath));
					siteMapRoot.setCanEditSiteMap(mLiveSiteContext.isPermitted(
							"iw.cmd.livesite.edit.site.map", siteMapVPath));
					siteMapRoot
							.setCanEnableDisableSegment(mLiveSiteContext
									.isPermitted(
											"iw.cmd.livesite.enable_disable.segment",
											siteMapVPath));
					siteMapRoot.setCanSubmit(mLiveSiteContext.isPermitted(
							"Submit", siteMapVPath));
					siteMapRoot.setCanEditSegment(mLiveSiteContext.isPermitted(
							"iw.livesite.edit.segment", siteMapVPath));

					
					siteMapRoot.setCanEditContentRule(mLiveSiteContext.isPermitted(
							"iw.livesite.ccpro.view_content_rule", siteMapVPath));

					siteMapRoot.setCanEditTaxonomy(mLiveSiteContext.isPermitted(
							"iw.livesite.ccpro.manage_taxonomies", siteMapVPath));


	
					// The master's own sitemap is put at index 0, so it leads its group whatever
					// order the sites come in.
					if (siteMapId.equals(masterSiteId)) {
						localizedRoot.getRoots().add(0, siteMapRoot);
						// make the label something reasonable for the intermediate tree node
						localizedRoot.setLabel(siteMapRoot.getSiteName());

					} else {
						localizedRoot.getRoots().add(siteMapRoot);
					}
				}
			}
			return siteMaps;

		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site maps.", e);
		}
	}

	/**
	 * Get all site maps within a workarea.
	 * 
	 * @param workareaVpath
	 * @return
	 * @throws BusinessException
	 */
	public List getSiteMapsInWorkArea(String workareaVpath)
			throws BusinessException {
		// Unlike getSiteMaps, there is no id check, no grouping and no permission filter here. It
		// returns every workarea site that has a sitemap, in site order.
		try {
			BusinessSite bizSite = mLiveSiteContext.getBusinessSite();
			List siteMaps = new ArrayList();
			List sites = bizSite.loadAllWorkareaSites(workareaVpath);
			for (Iterator it = sites.iterator(); it.hasNext();) {
				Site site = (Site) it.next();
				String siteDirVPath = site.getPath();
				String siteMapVPath = VPathHelper.getInstance()
						.getSiteMapVPath(siteDirVPath);
				if (siteMapExists(siteMapVPath)) {
					SiteMapXml siteMap = getSiteMapXml(siteMapVPath);
					siteMaps.add(siteMap);
				}
			}
			return siteMaps;
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site maps.", e);
		}
	}

	protected BeanList collateSiteMaps(BeanList siteMaps) throws CSException {

		Map siteMapRoots = new HashMap();
		for (Iterator it = siteMaps.iterator(); it.hasNext();) {
			SiteMapRoot siteMapRoot = (SiteMapRoot) it.next();
			siteMapRoots.put(siteMapRoot.getNodeId(), siteMapRoot);
		}

		Map roots = new HashMap();

		for (Iterator it = siteMaps.iterator(); it.hasNext();) {
			SiteMapRoot siteMapRoot = (SiteMapRoot) it.next();

			CSFile file = mLiveSiteContext.getCSClient().getFile(
					new CSVPath(siteMapRoot.getVpath()));
			if (file instanceof CSSimpleFile) {
				CSSimpleFile siteMapFile = (CSSimpleFile) file;

				String masterSiteId = NodeHelper.getStringEA(siteMapFile,
						"TeamSite/LiveSite/MasterSiteId");
				SiteMapLocalizedRoot localizedRoot = (SiteMapLocalizedRoot) roots
						.get(masterSiteId);
				if (localizedRoot == null) {
					localizedRoot = new SiteMapLocalizedRoot(siteMapRoot
							.getSiteName(), masterSiteId);
				}
				localizedRoot.getRoots().add(siteMapRoot);

			}
		}
		BeanList localizedRoots = new BeanList();

		return localizedRoots;
	}

	/**
	 * Does a sitemap exist at a specified VPath.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @return true of false
	 * @throws BusinessException
	 *             if the per-request CS client cannot be obtained.
	 */
	public boolean siteMapExists(String siteMapVPath) throws BusinessException {
		try {
			return NodeHelper.fileExists(siteMapVPath, mLiveSiteContext
					.getCSClient());
		} catch (CSException e) {
			throw new BusinessException(-1,
					"Unable to communicate with file system.", e);
		}
	}

	/**
	 * Does the user have permission to edit a sitemap at a specified VPath.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @return true of false
	 */
	public boolean isSiteMapWriteable(String siteMapVPath) {
		// Writeable means the sitemap exists, is readable and writable, and is either unlocked or
		// locked by the current user. Any CSException reads as not writeable, so callers report a
		// write failure instead of a file system error.
		try {
			CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient()
					.getRoot().lookupByVPath(new CSVPath(siteMapVPath));
			if (file == null)
				return false;

			if (file.isReadable() && file.isWritable()) {
				return !file.isLocked()
						|| mLiveSiteContext.getCSClient().getCurrentUser()
								.equals(file.getLockOwner());
			} else {
				return false;
			}
		} catch (CSException e) {
			return false;
		}
	}

	public String getSegments(String siteMapVPath, String autoLoadNodeId)
			throws BusinessException {
		try {
			Document doc = getSegmentsDocument(siteMapVPath);

			i18nDefaultSegment(doc.getRootElement());
			// The requested node is marked open before the scan, so it is auto-expanded too if it
			// appears in the result. The XPath test selects only segments that carry a child-count
			// other than 0. Segments without the attribute never match.
			if (autoLoadNodeId != null) {
				Preferences prefs = mLiveSiteContext
						.getSession().getPreferences();
				prefs.setSiteMapNodeOpen(autoLoadNodeId);
				List nodes = doc.selectNodes("//segment[@child-count != 0]");
				for (Iterator iter = nodes.iterator(); iter.hasNext();) {
					Element node = (Element) iter.next();
					if (prefs.containsSiteMapNode(node.attribute("id")
							.getValue())) {
						node.addAttribute("auto-expand", "true");
					}
				}
				mLiveSiteContext.getBusinessPreferences().updatePreferences(
						prefs);
			}
			return Dom4jUtils.toString(doc);

		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	public Document getSegmentsDocument(String siteMapVPath)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			// Rule definitions must be loaded into the site segments before getSegmentsForUi
			// builds the UI document from them.
			mLiveSiteContext
					.getBusinessRules()
					.loadSegmentsForSiteMap(siteMap.getSiteSegments(),
							VPathHelper.getInstance()
									.getAreaVPath(siteMapVPath));
			return siteMap.getSegmentsForUi();
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * For the default segment, reset the label and description with i18n values
	 * 
	 * @param rootElement
	 */
	protected void i18nDefaultSegment(Element rootElement) {
		// Only direct segment children of the first site element are visited. Boolean.parseBoolean
		// treats a missing value, or anything other than "true" in any case, as not default.
		// Missing label and description elements are created, and every default segment gets the
		// same localized text.
		Element site = rootElement.element("site");
		if (site != null) {
			Iterator it = site.elements("segment").iterator();
			while (it.hasNext()) {
				Element segment = (Element) it.next();
				String isDefault = segment.attributeValue("default");
				if (Boolean.parseBoolean(isDefault)) {
					String name = mLiveSiteContext
							.getMessageResourcesHelper().getMessage(
									MESSAGE_RESOURCE_DEFAULT_SEGMENT_NAME);
					Element nameElement = segment.element("label");
					if (nameElement == null) {
						nameElement = segment.addElement("label");
					}
					nameElement.setText(name);

					String desc = mLiveSiteContext
							.getMessageResourcesHelper().getMessage(
									MESSAGE_RESOURCE_DEFAULT_SEGMENT_DESCRIPTION);

					Element descElement = segment.element("description");
					if (descElement == null) {
						descElement = segment.addElement("description");
					}
					descElement.setText(desc);

				}
			}
		}

	}

	/**
	 * Gets a child nodes of an entire site map.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @return string XML document (UI format).
	 * @throws BusinessException
	 */
	public String getChildNodes(String siteMapVPath, String nodeId)
			throws BusinessException {
		return getChildNodes(siteMapVPath, nodeId, false);
	}

	/**
	 * Gets a child nodes of an entire site map.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @param isAutoLoader
	 *            if true records the node as open and marks previously
	 *            opened children for auto-expansion.
	 * @return string XML document (UI format).
	 * @throws BusinessException
	 */
	public String getChildNodes(String siteMapVPath, String nodeId,
			boolean isAutoLoader) throws BusinessException {
		try {
			Document doc = getChildNodesDocument(siteMapVPath, nodeId);
			if (isAutoLoader) {
				Preferences prefs = mLiveSiteContext
						.getSession().getPreferences();
				prefs.setSiteMapNodeOpen(nodeId);
				// Same rule as in getSegments, applied to node elements.
				List nodes = doc.selectNodes("//node[@child-count != 0]");
				for (Iterator iter = nodes.iterator(); iter.hasNext();) {
					Element node = (Element) iter.next();
					if (prefs.containsSiteMapNode(node.attribute("id")
							.getValue())) {
						node.addAttribute("auto-expand", "true");
					}
				}
				mLiveSiteContext.getBusinessPreferences().updatePreferences(
						prefs);
			}
			return Dom4jUtils.toString(doc);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Gets the detailed info for a node of an entire site map.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @return string XML document (UI format).
	 * @throws BusinessException
	 */
	public String getNodeDetailsXml(String siteMapVPath, String nodeId)
			throws BusinessException {
		return Dom4jUtils.toString(getNodeDetailsDocument(siteMapVPath, nodeId));
	}

	/**
	 * Gets the detailed info for a node of an entire site map.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @return XML document (UI format).
	 * @throws BusinessException
	 */
	public Document getNodeDetailsDocument(String siteMapVPath, String nodeId)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			// Rule definitions are needed only for segment details, so plain nodes skip the
			// lookup.
			if (siteMap.isSegmentId(nodeId)) {
				mLiveSiteContext
						.getBusinessRules()
						.loadSegmentsForSiteMap(siteMap.getSiteSegments(),
								VPathHelper.getInstance().getAreaVPath(
										siteMapVPath));
			}

			String siteDir = VPathHelper.getInstance().getSiteVPath(
					siteMapVPath);
			return siteMap.getDetailsDocument(nodeId, siteDir);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Gets the details for a site (default segment) for a single sitemap.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @return string XML document (UI format).
	 * @throws BusinessException
	 */
	public String getSiteDetailsXml(String siteMapVPath)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			mLiveSiteContext
					.getBusinessRules()
					.loadSegmentsForSiteMap(siteMap.getSiteSegments(),
							VPathHelper.getInstance().getAreaVPath(siteMapVPath));

			// Reads default.site from the sitemap's site directory. It then appends the name, the
			// workarea and the whole localized segments element to it.
			String siteVpath = VPathHelper.getInstance().getSiteVPath(
					siteMapVPath)
					+ "/" + "default.site";
			CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient()
					.getRoot().lookupByVPath(new CSVPath(siteVpath));
			Document doc = Dom4jUtils
					.newDocument(NodeHelper.readFileData(file));

			doc.getRootElement().addElement("name").setText(
					VPathHelper.getInstance().getSiteName(siteVpath));
			doc.getRootElement().addElement("workarea").setText(
					VPathHelper.getInstance().getAreaVPath(siteVpath));

			// read default segment values out of segment section...
			Element segments = siteMap.getSegmentsForUi().getRootElement();
			i18nDefaultSegment(segments);

			doc.getRootElement().add(segments);

			return Dom4jUtils.toString(doc);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Gets a child nodes of an entire sitemap
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @return XML document (UI format).
	 * @throws BusinessException
	 */
	public Document getChildNodesDocument(String siteMapVPath, String nodeId)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			return siteMap.getChildrenForUi(nodeId);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Gets a node.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @return SiteMapNode.
	 * @throws BusinessException
	 */
	public SiteMapNode getNodeDetails(String siteMapVPath, String nodeId)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			return siteMap.getNodeDetails(nodeId);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Saves node changes to file.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            the id of the node.
	 * @param nodeDetails
	 *            values to use.
	 * @return ids of nodes that have their details touched
	 * @throws BusinessException
	 */
	public Set updateNodeDetails(String siteMapVPath, String nodeId,
			SiteMapNode nodeDetails, String[] alsoModify)
			throws BusinessException {
		// A write check comes first, and the backup is taken before any change so that undo
		// restores the pre-edit file. Linkage is broken before the update itself is applied.
		// Unlike the other edit methods, this catch also wraps a BusinessException.
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				backupForUndo(siteMap);
				SiteMapOperation.Update op = new SiteMapOperation.Update(
						nodeDetails, nodeId);
				BreakNodes breaks = getBreakNodes(siteMap, nodeId, alsoModify);
				if (breaks.requiresBreakLinkage()) {
					siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(),
							breaks.getNonModifyNodes(), op);
				}
				siteMap.updateNodeDetails(op);
				saveSiteMap(siteMap);
				// A copy, so the caller can change the set without touching the operation.
				return new HashSet(op.getTouchedParentNodeIds());
			}
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to update node details.", e);
		}
		// Reached only when the sitemap is not writeable.
		throw new BusinessException(-1,
				"Unable to write site map XML.");
	}

	/**
	 * Gets node children for specified nodes, across the sitemap, regardless
	 * group stories.
	 * 
	 * @param siteMapVPath
	 *            VPath of the sitemap to interrogate.
	 * @param nodeIds
	 *            array of node ids.
	 * @return XML (UI format) of node children. If a specified node has no
	 *         children, nothing will be returned.
	 * @throws BusinessException
	 */
	public String getChildNodes(String siteMapVPath, String nodeIds[])
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			Document doc = siteMap.getChildrenForUi(Arrays.asList(nodeIds));
			return Dom4jUtils.toString(doc);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Gets the linked node XML for a given node.
	 * 
	 * @param siteMapVPath
	 *            VPath of the sitemap.
	 * @param groupStoryNodeId
	 *            id of the node to examine.
	 * @return XML (UI format) for any group stories, current story will not be
	 *         returned. If there are no linked stories, nothing will be
	 *         returned.
	 * @throws BusinessException
	 */
	public String getBreakLinkageNodes(String siteMapVPath,
			String groupStoryNodeId) throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			Document doc = siteMap.getBreakLinkageNodesForUi(groupStoryNodeId);
			return Dom4jUtils.toString(doc);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map XML.", e);
		}
	}

	/**
	 * Collects the nodes to modify and the linked nodes to leave untouched
	 * when an operation affects a linked node.
	 * 
	 * @param siteMap
	 *            the sitemap.
	 * @param nodeId
	 *            id of the node being modified.
	 * @param alsoModify
	 *            linked nodes that should be modified as well.
	 * @return the break nodes for the operation.
	 * @throws BusinessException
	 */
	protected BreakNodes getBreakNodes(SiteMapXml siteMap, String nodeId,
			String[] alsoModify) throws BusinessException {
		// The modify set always contains nodeId. When the node has linkage, alsoModify is added to
		// it, and the non-modify set becomes the linked ids minus the modify set, so no id lands
		// in both. For example, nodeId A, linked ids {B, C, D} and alsoModify {C} give modify {A,
		// C} and non-modify {B, D}. alsoModify must be non-null whenever the node has linkage,
		// because Arrays.asList is called on it.
		BreakNodes breakNodes = new BreakNodes();
		breakNodes.getModifyNodes().add(nodeId);
		if (siteMap.hasLinkage(nodeId)) {
			breakNodes.getModifyNodes().addAll(
					Arrays.asList(alsoModify));
			breakNodes.getNonModifyNodes().addAll(
					siteMap.getBreakLinkageIds(nodeId));
			breakNodes.getNonModifyNodes().removeAll(
					breakNodes.getModifyNodes());

		}
		return breakNodes;
	}

	/**
	 * Move a node to an other location within site map.
	 * 
	 * @param siteMapVPath
	 *            VPath of the sitemap.
	 * @param nodeId
	 *            id of node to move.
	 * @param targetId
	 *            id of target node.
	 * @param position
	 *            where to place the node within target children. {@link SiteMap}.
	 * @return changed nodes (UI XML) Any changed parents will be returns as well
	 *         as the main target node and nodeId if present.
	 * @throws BusinessException
	 */
	public String moveNode(String siteMapVPath, String nodeId,
			String targetId, int position, String[] alsoModify)
			throws BusinessException {
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				backupForUndo(siteMap);
				SiteMapOperation.Move op = new SiteMapOperation.Move(nodeId,
						targetId, position);
				// Linkage is judged on the target, because the moved node takes on the target's
				// group.
				BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
				if (breaks.requiresBreakLinkage()) {
					siteMap.breakLinkageForMove(breaks.getModifyNodes(), breaks
							.getNonModifyNodes(), op);
				}
				siteMap.moveNode(op);
				saveSiteMap(siteMap);
				Document doc = siteMap
						.getChildrenForUi(op.getTouchedParentNodeIds());
				// Adds prompt="removedAliases" to the root when the operation dropped duplicate
				// aliases.
				insertAdditionalNodeInfo(doc, op);
				return Dom4jUtils.toString(doc);
			}
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to move nodes.", e);
		}
		throw new BusinessException(-1,
				"Unable to write site map.");
	}

	/**
	 * Trys to move a group structure to a new location.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param nodeId
	 *            id of node to move.
	 * @param targetId
	 *            id of target node.
	 * @param position
	 *            where to place the node within target children. {@link SiteMap}.
	 * @return if the move would break linkage, the impacted nodes (UI XML)
	 *         for the decisions that must be made; otherwise the move is
	 *         performed and the changed nodes (UI XML) are returned.
	 * @throws BusinessException
	 */
	public String tryMoveNode(String siteMapVPath, String nodeId,
			String targetId, int position) throws BusinessException {
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				List breakLinkageSegmentIds = siteMap.getMoveBreakLinkageIds(
						nodeId, targetId, position);
				Document result;
				// A non-null list means the move would break linkage. Nothing is moved, and the
				// returned document describes the linked segments the user must decide on.
				if (breakLinkageSegmentIds != null) {
					result = siteMap.getMoveBreakLinkageDoc(targetId,
							breakLinkageSegmentIds);
				} else {
					backupForUndo(siteMap);
					SiteMapOperation.Move op = new SiteMapOperation.Move(nodeId,
							targetId, position);
					siteMap.moveNodeBreakingLinkage(op);
					result = siteMap
							.getChildrenForUi(op.getTouchedParentNodeIds());
					saveSiteMap(siteMap);
				}
				return Dom4jUtils.toString(result);
			}
		} catch (BusinessException e) {
			throw e;

		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to move nodes.", e);
		}
		throw new BusinessException(-1,
				"Unable to write site map.");
	}

	/**
	 * Makes a copy of a node to an other location within site map.
	 * 
	 * @param siteMapVPath
	 *            VPath of the sitemap.
	 * @param nodeId
	 *            id of node to move.
	 * @param targetId
	 *            id of target node.
	 * @param position
	 *            where to place the node within target children. {@link SiteMap}.
	 * @return changed nodes (UI XML) Any changed parents will be returns as well
	 *         as the main target node and nodeId if present.
	 * @throws BusinessException
	 */
	public String copyNode(String siteMapVPath, String nodeId,
			String targetId, int position, String[] alsoModify)
			throws BusinessException {
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				backupForUndo(siteMap);
				SiteMapOperation.Copy op = new SiteMapOperation.Copy(nodeId,
						targetId, position);
				BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
				if (breaks.requiresBreakLinkage()) {
					siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(),
							breaks.getNonModifyNodes(), op);
				}
				siteMap.copyNode(op);
				saveSiteMap(siteMap);
				Document doc = siteMap
						.getChildrenForUi(op.getTouchedParentNodeIds());
				insertAdditionalNodeInfo(doc, op);
				return Dom4jUtils.toString(doc);
			}
		} catch (BusinessException e) {
			throw e;

		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to move nodes.", e);
		}
		throw new BusinessException(-1,
				"Unable to write site map.");
	}

	public void enableSingleSegment(String siteMapVPath,
			String segmentRuleName, boolean enable) {

		// BusinessException is thrown here without a throws clause, so it is unchecked. Every
		// segment with this rule name is toggled. A segment is added only when none matches and it
		// is being enabled, so disabling an absent segment does nothing. The file is saved only if
		// something changed.
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				clearUndo();
				boolean changed = false;
				boolean found = false;

				Map siteSegments = siteMap.getSiteSegments();
				for (Iterator iter = siteSegments.values().iterator(); iter
						.hasNext();) {
					SiteSegment siteSegment = (SiteSegment) iter.next();
					if (segmentRuleName.equals(siteSegment.getSegment()
							.getName())) {
						found = true;
						if (siteSegment.isEnabled() != enable) {
							siteSegment.setEnabled(enable);
							changed = true;
						}
					}
				}
				// need to add it
				if (!found && enable) {
					BusinessRules bizRules = mLiveSiteContext
							.getBusinessRules();
					String areaPath = VPathHelper.getInstance()
							.getAreaVPath(siteMapVPath);
					Segment segment = bizRules.getSegmentByRuleName(
							segmentRuleName, areaPath);
					siteMap.addSegment(segment);
					changed = true;
				}
				if (changed) {
					siteMap.updateSegments();
					saveSiteMap(siteMap);
				}
				return;
			}
			throw new BusinessException(-1,
					"Unable to write site map");
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to write site map", e);
		}
	}

	public void enableSegments(String siteMapVPath, Set segmentsToEnable)
			throws BusinessException {
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);

				clearUndo();
				boolean changed = false;

				// update the existing segments, taking them out of the set to enable
				Map siteSegments = siteMap.getSiteSegments();
				for (Iterator iter = siteSegments.values().iterator(); iter
						.hasNext();) {
					SiteSegment siteSegment = (SiteSegment) iter.next();
					// Set.remove does the lookup and also shrinks the caller's set. After this
					// loop the set holds only names that have no segment in the sitemap yet. Every
					// existing segment whose name is absent is disabled. For example, existing {a
					// on, b on} with set {b, c} gives a off, b on and c added, and the caller's
					// set is left as {c}. If two segments share a name, only the first is enabled,
					// because the name is gone by the time the second is seen.
					boolean shouldBeEnabled = segmentsToEnable.remove(siteSegment.getSegment().getName());
					if (siteSegment.isEnabled() != shouldBeEnabled) {
						siteSegment.setEnabled(shouldBeEnabled);
						changed = true;
					}
				}
				// now the remaining segmentRuleNames must be	added to the site map.
				BusinessRules bizRules = mLiveSiteContext
						.getBusinessRules();
				String areaPath = VPathHelper.getInstance()
						.getAreaVPath(siteMapVPath);
				for (Iterator iter = segmentsToEnable.iterator(); iter
						.hasNext();) {
					String ruleName = (String) iter.next();
					Segment segment = bizRules.getSegmentByRuleName(
							ruleName, areaPath);
					siteMap.addSegment(segment);
					changed = true;
				}
				if (changed) {
					siteMap.updateSegments();
					saveSiteMap(siteMap);
				}
				return;
			}
			throw new BusinessException(-1,
					"Unable to write site map: " + siteMapVPath);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to write site map: " + siteMapVPath, e);
		}
	}

	/**
	 * Removes all references to segments.
	 * 
	 * @param segmentVPaths
	 */
	public void deleteSegments(String[] segmentVPaths) {
		// The HashSet collapses duplicate paths, so each segment is removed once.
		deleteSegments(new HashSet(Arrays.asList(segmentVPaths)));
	}

	/**
	 * Removes all references to segments.
	 * 
	 * @param segmentVPaths
	 */
	public void deleteSegments(Set segmentVPaths) throws BusinessException {

		// The undo slot covers a single sitemap, so it is cleared before a change that spans many
		// sitemaps. SiteMapCache loads each sitemap once, and only sitemaps marked dirty are
		// written by saveSiteMaps at the end.
		try {
			clearUndo();
			SiteMapCache cache = new SiteMapCache(LiveSiteContext
					.getInstance(mLiveSiteContext.getCSClient()));

			// cache area sitemap vpaths to minimize lookups
            // keys = area path, value = sitemap paths
			Map areaSiteMaps = new HashMap();

			for (Iterator segIter = segmentVPaths.iterator(); segIter.hasNext();) {
				String segmentVPath = (String)segIter.next();
				String ruleName = RulesFileType.SEGMENT.getRuleName(segmentVPath);

				// get the area site maps.
				String areaPath = VPathHelper.getInstance().getAreaVPath(
						segmentVPath);
				// Sitemap paths are looked up once per area and reused for later segments in the
				// same area.
				Set siteMapPaths = (Set) areaSiteMaps.get(areaPath);
				if (siteMapPaths == null) {
					siteMapPaths = getSiteMapVPaths(areaPath);
					areaSiteMaps.put(areaPath, siteMapPaths);
				}
				for (Iterator siteMapIter = siteMapPaths.iterator(); siteMapIter
						.hasNext();) {
					String siteMapPath = (String) siteMapIter.next();
					SiteMapXml siteMap = cache.getSiteMap(siteMapPath);
					boolean changed = siteMap.deleteSegment(ruleName);
					if (changed) {
						cache.dirty(siteMapPath);
					}
				}
			}
			cache.saveSiteMaps();
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to delete segments from site map", e);
		}
	}

	/**
	 * Create a new node.
	 * 
	 * @param siteMapVPath
	 *            vpath of the sitemap.
	 * @param details
	 *            node details such as tag, title, link, target.
	 * @param targetId
	 *            parent id for the node.
	 * @param position
	 *            position to place node {@link SiteMap}.
	 * @param alsoModify
	 *            show impacted linked stories.
	 * @return ids of the parent nodes touched by the operation.
	 * @throws BusinessException
	 */
	public Set createNode(String siteMapVPath, SiteMapNode details,
			String targetId, int position, String[] alsoModify)
			throws BusinessException {

		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				backupForUndo(siteMap);
				SiteMapOperation.Create op = new SiteMapOperation.Create(
						details, targetId, position);
				// Linkage is judged on the parent that receives the new node.
				BreakNodes breaks = getBreakNodes(siteMap, targetId, alsoModify);
				if (breaks.requiresBreakLinkage()) {
					siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(),
							breaks.getNonModifyNodes(), op);
				}
				siteMap.createNewNode(op);
				saveSiteMap(siteMap);
				return new HashSet(op.getTouchedParentNodeIds());
			}
		} catch (BusinessException e) {
			throw e;

		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to create node.", e);
		}

		throw new BusinessException(-1,
				"Unable to write site map.");
	}

	/**
	 * Deletes a node or section from a site map.
	 * 
	 * @param siteMapVPath
	 *            VPath of the sitemap.
	 * @param nodeId
	 *            id of the node to delete
	 * @param alsoModify
	 *            secondary nodes to modify (user known about)
	 * @return impacted nodes (UI XML)
	 * @throws BusinessException
	 */
	public String deleteNode(String siteMapVPath, String nodeId,
			String[] alsoModify) throws BusinessException {
		try {
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				backupForUndo(siteMap);
				SiteMapNode details = siteMap.getNodeDetails(nodeId);
				List childNodes = siteMap.getChildrenNodes(nodeId);
				childNodes.add(details);
				// Built before linkage is broken, so breakLinkageBetweenGroups can adjust the
				// operation.
				SiteMapOperation.Delete op = new SiteMapOperation.Delete(nodeId);
				// Linkage is judged on the node being deleted.
				BreakNodes breaks = getBreakNodes(siteMap, nodeId, alsoModify);
				if (breaks.requiresBreakLinkage()) {
					siteMap.breakLinkageBetweenGroups(breaks.getModifyNodes(),
							breaks.getNonModifyNodes(), op);
				}
				siteMap.deleteNode(op);
				saveSiteMap(siteMap);
				return Dom4jUtils.toString(siteMap.getChildrenForUi(op
						.getTouchedParentNodeIds()));
			}
		} catch (BusinessException e) {
			throw e;

		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to delete node.", e);
		}
		throw new BusinessException(-1,
				"Unable to write site map.");
	}

	/**
	 * Load a site map from the CMS.
	 */
	protected SiteMapXml loadSiteMap(String siteMapVPath) {
		// Always reads the current file, and nothing is cached between calls. Failures are logged
		// and rethrown unchecked, and public callers wrap them in BusinessException.
		try {
			CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient()
					.getRoot().lookupByVPath(new CSVPath(siteMapVPath));
			Document doc = Dom4jUtils
					.newDocument(NodeHelper.readFileData(file));
			return new SiteMapXml(doc, siteMapVPath);
		} catch (Exception e) {
			mLogger.error("failed to load sitemap " + siteMapVPath, e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Helper method to save the site map.
	 * 
	 * @param siteMap
	 * @throws CSException
	 * @throws IOException
	 */
	protected void saveSiteMap(SiteMapXml siteMap) throws CSException,
			IOException {
		// Saves in a fixed order: the XML body, the Id EA, the dependency registration, the alias
		// EAs, and then the edit lock. A failure in the alias step is only logged as a warning. In
		// that case the file keeps its new XML while its alias EAs stay as they were. The lock is
		// taken only when the file is not already locked, so a lock held by anyone is left
		// untouched.
		CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient()
				.getRoot().lookupByVPath(new CSVPath(siteMap.getVPath()));
		String xml = Dom4jUtils.toString(siteMap.getDocument());
		NodeHelper.writeFileData(file, xml);

		NodeHelper.setStringEA(file, "TeamSite/LiveSite/Id", siteMap
				.getSiteMapId());
		
		BusinessSite businessSite = mLiveSiteContext.getBusinessSite();
        Site site = businessSite.getSite(siteMap.getVPath());

		mLiveSiteContext.getBusinessDependencyService()
                .registerDependency(site, siteMap , file);
		
		try {
			// Segment id to alias set, and this includes the default segment that getAllSegments
			// appends.
			Map allSegmentAliases = new HashMap();
			
			List siteSegments = getAllSegments( siteMap );
			for (Iterator iter = siteSegments.iterator(); iter.hasNext();) {
				SiteSegment siteSegment = (SiteSegment) iter.next();			
				Set segmentAliases = siteMap.getSegmentAliases( siteSegment.getSegment().getId() );
				allSegmentAliases.put(siteSegment.getSegment().getId(), segmentAliases);
			}
			
			NodeHelper.setObjectEA(file, EA_SEGMENTS_ALIASES, allSegmentAliases);
			

			Set allSiteAliases = getSiteMapAliases( siteMap );
			NodeHelper.setObjectEA(file, EA_SITE_ALIASES, allSiteAliases);
		} catch (Exception e1) {
			mLogger
					.warn(
							"Unable to serialize EA: " + EA_SEGMENTS_ALIASES,
							e1);
		}

		if (!file.isLocked()) {
			file.lock("edit");
		}
	}

	/**
	 * There is one undo slot per session, so each backup replaces the last one and only the most
	 * recent action can be undone. Any redo no longer follows from the current state, so it is
	 * dropped.
	 */
	protected void backupForUndo(SiteMapXml siteMap) throws IOException {
		WorkingDirectory workDir = WorkingDirectory.getInstance();
		String sessionId = mLiveSiteContext.getCSClient().getContext()
				.getSessionString();
		workDir.writeObject(sessionId, UNDO_BACKUP, siteMap);
		// backing up implies a new action... we clear redo
		workDir.deleteFile(sessionId, REDO_BACKUP);
	}

	/**
	 * Segment and bulk edits call this instead of backing up. After such an edit, neither undo nor
	 * redo is available for the session.
	 */
	protected void clearUndo() throws IOException {
		WorkingDirectory workDir = WorkingDirectory.getInstance();
		String sessionId = mLiveSiteContext.getCSClient().getContext()
				.getSessionString();
		workDir.deleteFile(sessionId, UNDO_BACKUP);
		/*
		 * currently any fresh new action makes us unable to redo
		 */
		workDir.deleteFile(sessionId, REDO_BACKUP);
	}

	/**
	 * @return undo and redo available as part of node xml
	 */
	public String isUndoAvailable() {
		// The result looks like <undo-available undo="true" redo="false"/> and reflects this
		// session's backup files.
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement(ELEMENT_UNDO_AVAILABLE);
		WorkingDirectory workDir = WorkingDirectory.getInstance();
		String sessionID = mLiveSiteContext.getCSClient().getContext()
				.getSessionString();
		boolean undoAvailable = workDir.fileExists(sessionID, UNDO_BACKUP);
		root.addAttribute(ATTR_UNDO_AVAILABLE, String.valueOf(undoAvailable));
		boolean redoAvailable = workDir.fileExists(sessionID, REDO_BACKUP);
		root.addAttribute(ATTR_REDO_AVAILABLE, String.valueOf(redoAvailable));
		return Dom4jUtils.toString(doc);
	}

	public void undo() throws BusinessException {
		try {
			WorkingDirectory workDir = WorkingDirectory.getInstance();
			String sessionID = mLiveSiteContext.getCSClient().getContext()
					.getSessionString();
			if (!workDir.fileExists(sessionID, UNDO_BACKUP)) {
				throw new BusinessException(-1,
						"Undo not available.");
			}
			// The undo slot is read and then both slots are cleared. The file's present state is
			// captured before the backup is written back over it, and that state is stored as the
			// only redo.
			SiteMapXml backup = (SiteMapXml) workDir.readObject(sessionID,
					UNDO_BACKUP);
			clearUndo();
			SiteMapXml current = loadSiteMap(backup.getVPath());
			saveSiteMap(backup);
			workDir.writeObject(sessionID, REDO_BACKUP, current);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Error performing undo.", e);
		}
	}

	public void redo() throws BusinessException {
		try {
			WorkingDirectory workDir = WorkingDirectory.getInstance();
			String sessionID = mLiveSiteContext.getCSClient().getContext()
					.getSessionString();
			if (!workDir.fileExists(sessionID, REDO_BACKUP)) {
				throw new BusinessException(-1,
						"Redo not available.");
			}
			// The redo object is read before backupForUndo runs, because that call deletes the
			// redo slot.
			SiteMapXml backup = (SiteMapXml) workDir.readObject(sessionID,
					REDO_BACKUP);
			SiteMapXml current = loadSiteMap(backup.getVPath());
			// The current file becomes the new undo backup, so the redo can itself be undone.
			backupForUndo(current);
			saveSiteMap(backup);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Error performing redo.", e);
		}
	}

	/***************************************************************************
	 * The following methods are for page ==> site map interactions.
	 **************************************************************************/

	/**
	 * Assigns a page to a node.
	 * 
	 * @param pageVPath
	 *            the VPath of the source page.
	 * @param nodeId
	 *            the id of the node in the sitemap.
	 * @throws BusinessException
	 */
	public void applyPage(String pageVPath, String nodeId)
			throws BusinessException {
		// The write check comes before loading. This edit takes no undo backup.
		try {
			// get the site vpath and sitemap vpath from the page vpath
			String siteVPath = VPathHelper.getInstance().getSiteVPath(pageVPath);
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(
					siteVPath);
			if (!isSiteMapWriteable(siteMapVPath)) {
				throw new BusinessException(-1,
						"Unable to write site map.");
			}

			String pageRelativePath = VPathHelper.getInstance().getPageName(
					pageVPath);

			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			siteMap.addPageToNode(nodeId, pageRelativePath);
			saveSiteMap(siteMap);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to set page on node.");
		}
	}

	/**
	 * @param siteMapVpath
	 * @return
	 * @throws BusinessException
	 */
	public String getPages(String siteMapVpath) throws BusinessException {
		// A flat list in which every page is a leaf with child-count 0.
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement("nodes");

		BeanList pages = mLiveSiteContext.getBusinessSite().getPages(
				siteMapVpath);
		for (Iterator pageIter = pages.iterator(); pageIter.hasNext();) {
			LabelValueBean lvb = (LabelValueBean) pageIter.next();
			Element page = root.addElement("node");
			page.addAttribute("type", "page");
			page.addAttribute("child-count", "0");
			page.addElement("label").setText(lvb.getLabel());
			page.addElement("value").setText(lvb.getValue());
		}
		return Dom4jUtils.toString(doc);
	}

	/**
	 * Return a list of available pages
	 * 
	 * @param siteMapVpath
	 * @param currentPath
	 * @return
	 * @throws BusinessException
	 */
	public String getPages(String siteMapVpath, String currentPath)
			throws BusinessException {

		// "/" stands for the sitemap's site directory, and any other value is used as a vpath.
		// Only readable files that VPathHelper recognizes as pages are listed. Directories are
		// always listed, with a child count that includes every child.
		try {
			Document doc = DocumentFactory.getInstance().createDocument();

			Element currentNode = doc.addElement("node");
			currentNode.addElement("value").setText(currentPath);

			Element nodes = currentNode.addElement("nodes");

			CSVPath dirVpath = null;
			if (currentPath.equals("/")) {
				dirVpath = new CSVPath(VPathHelper.getInstance().getSiteVPath(
						siteMapVpath));
			} else {
				dirVpath = new CSVPath(currentPath);
			}
			CSDir pagesDir = (CSDir) mLiveSiteContext.getCSClient().getRoot()
					.lookupByVPath(dirVpath);

			CSNode[] pageChildren = pagesDir.getChildren();
			for (int cnt = 0; cnt < pageChildren.length; cnt++) {
				if (pageChildren[cnt].getKind() == 3) {
					// skip nodes of this kind
				} else {
					if (pageChildren[cnt].getKind() == 2) {
						// directory
						Element dir = nodes.addElement("node");
						dir.addAttribute("type", "dir");
						dir.addAttribute("child-count", Integer
								.toString(pageChildren[cnt].getChildren().length));

						dir.addElement("label").setText(
								pageChildren[cnt].getVPath().getName());
						dir.addElement("value").setText(
								pageChildren[cnt].getVPath().toString());
					} else if (pageChildren[cnt].getKind() == 1) {
						// simple file
						CSSimpleFile f = (CSSimpleFile) pageChildren[cnt];

						if (f.isReadable()
								&& VPathHelper.getInstance().isPage(
										f.getVPath().toString())) {
							Element page = nodes.addElement("node");
							page.addAttribute("type", "page");
							page.addAttribute("child-count", "0");
							page.addElement("label").setText(
									VPathHelper.getInstance().getName(
											pageChildren[cnt].getVPath()
													.toString()));
							page.addElement("value").setText(
									pageChildren[cnt].getVPath().toString());
						}
					}
				}
			}
			return Dom4jUtils.toString(doc);
		} catch (CSException e) {
			throw new BusinessException(-1,
					"Failed to get Category List", e);
		}
	}

	/**
	 * Called when a new folder is created via a language tree rendition.
	 * 
	 * @param src
	 *            the source sites directory.
	 * @param dest
	 *            the destination sites directory.
	 * @param helper
	 *            an instance of {@link ReIdHelper}.
	 * @param g11Nhelper
	 *            an instance of {@link GlobalizationHelper}.
	 * @param isLocalizedRendition
	 *            true or false.
	 * @param locale
	 *            if null then creates a non-localized file.
	 * @throws CSException
	 * @throws IOException
	 * @throws GlobalizationException
	 */
	public void copySiteMap(CSDir src, CSDir dest, ReIdHelper helper,
			GlobalizationHelper g11Nhelper, boolean isLocalizedRendition,
			Locale locale) throws CSException, IOException,
			GlobalizationException {

		SiteMapXml oldSiteMap = getSiteMapXml(VPathHelper.getInstance()
				.getSiteMapVPath(src.getVPath().toString()));
		CSSimpleFile file = null;
		// A localized rendition is derived from the source sitemap. A non-null locale alone makes
		// a master file, and otherwise a plain file is created.
		if (isLocalizedRendition) {
			file = g11Nhelper.createLocalizedFile(src.getVPath().concat(
					"default.sitemap"), locale, dest.getVPath().concat(
					"default.sitemap"));
		} else if (locale != null) {
			file = g11Nhelper.createMasterFile(dest.getVPath().concat(
					"default.sitemap"), locale);
		} else {
			file = dest.createChildSimpleFile("default.sitemap");
		}
		SiteMapXml siteMap = new SiteMapXml(oldSiteMap, file.getVPath()
				.toString());

		// Master ids are applied before re-id, so reId works from the master's ids.
		if (isLocalizedRendition) {
			siteMap.applyMasterIds();
		}
		siteMap.reId(helper);
		saveSiteMap(siteMap);
	}

	/**
	 * Re-ids all the nodes, ids and links to pages.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param helper
	 *            a reid helper.
	 * @throws BusinessException
	 */
	public void reIdSiteMap(String siteMapVPath, ReIdHelper helper)
			throws BusinessException {
		try {
			if (!isSiteMapWriteable(siteMapVPath)) {
				throw new BusinessException(-1,
						"Unable to write site map.");
			}
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			siteMap.reId(helper);
			saveSiteMap(siteMap);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to re-id site map.", e);
		}
	}

	/**
	 * trashes any segments. Use this with caution.
	 * 
	 * @param siteMapVPath
	 * @throws BusinessException
	 */
	public void deleteAllSegments(String siteMapVPath) throws BusinessException {
		// The sitemap is loaded before the write check. An empty segment list returns without
		// saving or error, even when the sitemap is not writeable.
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			List segmentIds = siteMap.getSegmentIds();

			if (!segmentIds.isEmpty()) {
				if (isSiteMapWriteable(siteMapVPath)) {
					clearUndo();
					for (Iterator it = segmentIds.iterator(); it.hasNext();) {
						String id = (String) it.next();
						siteMap.deleteSegment(id);
					}
					saveSiteMap(siteMap);
					return;
				}
				throw new BusinessException(-1,
						"Unable to write site map.");
			}
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to re-id site map.", e);
		}
	}

	/**
	 * Disables segment usage.
	 * 
	 * @param siteMapVPath
	 * @throws BusinessException
	 */
	public void disableAllSegments(String siteMapVPath)
			throws BusinessException {
		try {
			// Every segment is disabled and the file is saved, even if all segments were already
			// off.
			if (isSiteMapWriteable(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				for (Iterator it = siteMap.getSiteSegments().values().iterator(); it
						.hasNext();) {
					SiteSegment siteSegment = (SiteSegment) it.next();
					siteSegment.setEnabled(false);
				}
				siteMap.updateSegments();
				saveSiteMap(siteMap);
				return;
			}
			throw new BusinessException(-1,
					"Unable to write site map.");
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to re-id site map.", e);
		}
	}

	/**
	 * 
	 * Creates a default sitemap containing all nodes linked from the site
	 * directory's tree of pages.
	 * 
	 * @param siteDir
	 *            the directory holding the pages for this site.
	 * @param siteId
	 *            the id of the site.
	 * @param g11Nhelper
	 *            an instance of {@link GlobalizationHelper}.
	 * @param locale
	 *            if any then make the file a master.
	 * @throws BusinessException
	 */
	protected void populateSiteMap(CSDir siteDir, String siteId,
			GlobalizationHelper g11Nhelper, Locale locale)
			throws BusinessException {
		try {
			CSSimpleFile file = null;
			if (locale != null) {
				file = g11Nhelper.createMasterFile(siteDir.getVPath().concat(
						"default.sitemap"), locale);
			} else {
				file = siteDir.createChildSimpleFile("default.sitemap");
			}

			// siteId must be a base-10 long. A parse failure surfaces as "Unable to migrate
			// SiteMap".
			SiteMapXml siteMap = new SiteMapXml(file.getVPath().toString(), Long
					.parseLong(siteId));
			SiteMapBuilder builder = new SiteMapBuilder(siteMap);
			// The builder adds the nodes for the directory's pages under the default segment it is
			// given.
			builder.build(siteDir, siteMap.addDefaultSegment());

			saveSiteMap(siteMap);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to migrate SiteMap", e);
		}
	}

	/**
	 * Returns true if the specified site map has 1 or more enabled segments.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @return true or false
	 */
	public boolean hasPrioritizedSegments(String siteMapVPath) {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			return siteMap.hasPrioritizedSegments();
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map segments.", e);
		}
	}

	/**
	 * Returns the site map's segments as a map
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @return map of SiteSegment objects
	 */
	public Map getSiteSegments(String siteMapVPath) {
		try {
			SiteMapXml xml = loadSiteMap(siteMapVPath);
			return xml.getSiteSegments();
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map segments: " + siteMapVPath, e);
		}
	}
	
	public SiteSegment getSiteSegment(String siteMapVPath,String segmentUiId) {
		try {
			SiteMapXml xml = loadSiteMap(siteMapVPath);
			return xml.getNodeSegment(segmentUiId);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map segments: " + siteMapVPath, e);
		}
	}

	/**
	 * Return list of prioritized segments for this sitemap.
	 * 
	 * @param siteMapVPath
	 * @return list of Segment objects
	 */
	public List getPrioritizedSegments(String siteMapVPath) {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);

			mLiveSiteContext
					.getBusinessRules()
					.loadSegmentsForSiteMap(siteMap.getSiteSegments(),
							VPathHelper.getInstance().getAreaVPath(
									siteMapVPath));

			return siteMap.getPrioritizedSegments();
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map segments: " + siteMapVPath, e);
		}
	}

	/**
	 * Enables/Disabled and prioritized the segments in a sitemap.
	 * 
	 * @param siteMapVPath
	 *            the VPath of the sitemap.
	 * @param segments
	 *            collection of site segments
	 * @throws BusinessException
	 */
	public void prioritizeSegments(String siteMapVPath, Collection segments) {
		try {
			if (!isSiteMapWriteable(siteMapVPath)) {
				throw new BusinessException(-1,
						"Unable to write site map: " + siteMapVPath);
			}
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);

			mLiveSiteContext
					.getBusinessRules()
					.loadSegmentsForSiteMap(siteMap.getSiteSegments(),
							VPathHelper.getInstance().getAreaVPath(
									siteMapVPath));

			// The undo slot is cleared and the file saved only when the priorities or enabled
			// states actually changed.
			if (siteMap.prioritizeSegments(segments)) {
				clearUndo();
				saveSiteMap(siteMap);
			}
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to set site map segments: " + siteMapVPath, e);
		}
	}

	/**
	 * Helper call for UI to ensure we can move to location we want.
	 * 
	 * @param siteMapVPath
	 * @param targetNodeId
	 * @param position
	 * @return
	 */
	public boolean isDestinationAllowed(String siteMapVPath,
			String targetNodeId, int position) {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			return siteMap.isDestinationAllowed(targetNodeId, position);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map nodes.", e);
		}
	}

	/**
	 * @return true A node link points at this page
	 */
	public boolean isPageLinkedTo(String pageVPath) {
		try {
			String siteDirVPath = VPathHelper.getInstance().getSiteVPath(
					pageVPath);
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(
					siteDirVPath);
			// With no sitemap for the page's site, the page counts as not linked.
			if (!siteMapExists(siteMapVPath)) {
				return false;
			}
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
			String pageName = VPathHelper.getInstance().getPageName(pageVPath);
			return siteMap.hasNodesLinkedToPage(pageName);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map nodes.", e);
		}
	}

	public void clearLinksToPage(String pageVPath) throws BusinessException {
		try {
			String siteDirVPath = VPathHelper.getInstance().getSiteVPath(
					pageVPath);
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(
					siteDirVPath);
			if (siteMapExists(siteMapVPath)) {
				SiteMapXml siteMap = loadSiteMap(siteMapVPath);
				String pageName = VPathHelper.getInstance().getPageName(
						pageVPath);
				// Writeability is demanded only when there are links to clear. A read-only sitemap
				// with no links therefore passes quietly.
				if (siteMap.hasNodesLinkedToPage(pageName)) {
					if (!isSiteMapWriteable(siteMapVPath)) {
						throw new BusinessException(
								-1,
								"Unable to write site map: " + siteMapVPath);
					}
					siteMap.clearLinksToPage(pageName);
					clearUndo();
					saveSiteMap(siteMap);
				}
			}
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map nodes.", e);
		}
	}

	/**
	 * The path of a node pointing to a page has been changed.
	 * 
	 * @param oldPageVPath
	 *            the old page vpath
	 * @param newPageVPath
	 *            the new page vpath
	 */
	public void updatePagePath(String oldPageVPath, String newPageVPath)
			throws BusinessException {
		try {

			String siteDirVPath = VPathHelper.getInstance().getSiteVPath(
					oldPageVPath);
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(
					siteDirVPath);

			String oldSiteName = VPathHelper.getInstance().getSiteName(oldPageVPath);
			// An empty site name means the old page is outside any site directory, so there is no
			// sitemap to touch.
			if (StringUtils.isNotEmpty(oldSiteName)) {

				if (siteMapExists(siteMapVPath)) {
					SiteMapXml siteMap = loadSiteMap(siteMapVPath);
					String oldPageName = VPathHelper.getInstance().getPageName(
							oldPageVPath);
					if (siteMap.hasNodesLinkedToPage(oldPageName)) {
						if (!isSiteMapWriteable(siteMapVPath)) {
							throw new BusinessException(
									-1,
									"Unable to write site map: " + siteMapVPath);
						}

						if (mLogger.isDebugEnabled())
							mLogger.debug("updatePagePath: updating page path for old vpath: " + oldPageVPath + ", to new vpath: " + newPageVPath);

						String newSiteName = VPathHelper.getInstance().getSiteName(newPageVPath);
						// A move within the same site renames the links. A move to another site,
						// or out of any site, clears them.
						if (StringUtils.isNotEmpty(newSiteName)
								&& oldSiteName.equals(newSiteName)) {
							if (mLogger.isDebugEnabled())
								mLogger.debug("updatePagePath: new page vpath is in same site: " + newSiteName + ", updating sitemap links for page.");

							String newPageName = VPathHelper.getInstance()
							.getPageName(newPageVPath);
							siteMap.updateLinksToPage(oldPageName, newPageName);
						}
						else {
							// new page vpath is not within the same site, or is not within a sites directory; clear page links in this sitemap.
							if (mLogger.isDebugEnabled())
								mLogger.debug("updatePagePath: new path vpath: " + newPageVPath + ", is not within site: " + oldSiteName + ".  clearing sitemap links to page.");
							
							siteMap.clearLinksToPage(oldPageName);
						}
						clearUndo();
						saveSiteMap(siteMap);
					} 
				}

			}
			else {
				if (mLogger.isDebugEnabled())
					mLogger.debug("updatePagePath: old page vpath is not within a sites directory; no sitemap to update. vpath: " + oldPageVPath);
			}
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to read site map nodes.", e);
		}
	}

	public Set getSegmentAliases(String siteMapVPath, String segmentId)
			throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);			
			return siteMap.getSegmentAliases( segmentId );
		} catch (Exception e) {
			throw new BusinessException(
					-1,
					"Unable to get segment aliases for segment '" + segmentId
							+ "', sitemap '" + siteMapVPath + "'", e);
		}
	}

	/**
	 * Grab the list of all site aliases.
	 * Its a set of ReservedAliasTerm objects holding the alias data
	 * and the source site.
	 * 
	 * see getSiteMapAliases( SiteMapXml )
	 * 
	 * @param siteMapVPath
	 * @return
	 * @throws BusinessException
	 */
	public Set getSiteMapAliases(String siteMapVPath) throws BusinessException {
		try {
			SiteMapXml siteMap = loadSiteMap(siteMapVPath);
	
			return getSiteMapAliases( siteMap );
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to communicate with file system.", e);
		}
	}

	/**
	 * see getSiteMapAliases( String )
	 * 
	 * @param siteMapXml
	 * @return
	 * @throws BusinessException
	 */
	protected Set getSiteMapAliases(SiteMapXml siteMapXml)
			throws BusinessException {

		Set siteMapAliases = new HashSet();
		List siteSegments = getAllSegments( siteMapXml );	
		for (Iterator iterator = siteSegments.iterator(); iterator.hasNext();) {
			SiteSegment siteSegment = (SiteSegment) iterator.next();
			Set siteMapSegmentAliases = siteMapXml.getSegmentAliases(siteSegment.getSegment().getId());
			
			for (Iterator aliasIter = siteMapSegmentAliases.iterator(); aliasIter.hasNext();) {
				// The terms returned by the sitemap are changed in place: their type becomes
				// "site" and their name the site name.
				ReservedAliasTerm nodeAlias = (ReservedAliasTerm) aliasIter.next();
				nodeAlias.setType("site");
				nodeAlias.setName(siteSegment.getSite().getName());				
				siteMapAliases.add(nodeAlias);
			}

		}
		return siteMapAliases;
	}
	
	/**
	 * @param siteMapXml
	 * @return
	 * @throws BusinessException
	 */
	protected List getAllSegments(SiteMapXml siteMapXml) throws BusinessException {
		// Each site segment is tagged with its site. A SiteSegment for Segment.DEFAULT is appended
		// after the map's segments, so callers also collect the default segment's aliases.
		BusinessSite businessSite = mLiveSiteContext.getBusinessSite();
		Site site = businessSite.getSite(siteMapXml.getVPath());
		Map siteSegmentsMap = siteMapXml.getSiteSegments();
		List siteSegmentsList = new ArrayList();
		siteSegmentsList.addAll( siteSegmentsMap.values() );
		Iterator iter = siteSegmentsList.iterator();
		while (iter.hasNext()) {
			SiteSegment siteSegment = (SiteSegment) iter.next();
			siteSegment.setSite( site );
		}
		
		// add one for the primaryseg
		SiteSegment primarySiteSegment = new SiteSegment( Segment.DEFAULT,
														  site,
														  true,
														  -1 );
		siteSegmentsList.add( primarySiteSegment );
		return siteSegmentsList;
	}

	/**
	 * Injects in node type information into the alias ui ids.
	 * 
	 * @param nodeUiId
	 *            a node id with type prepended.
	 * @param reservedNodeAliasSet
	 *            a set of reserved aliases.
	 */
	public void setNodeTypeForAlias(String nodeUiId, Set reservedNodeAliasSet) {
		// The id has its type prefix stripped before matching. Terms with a null node id are
		// skipped.
		String nodeId = ReadOnlyNodeTreeXml.getNormalId(nodeUiId);
		for (Iterator iter = reservedNodeAliasSet.iterator(); iter.hasNext();) {
			ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter
					.next();
			if (reservedAliasTerm.getNodeId() != null
					&& reservedAliasTerm.getNodeId().equals(nodeId)) {
				reservedAliasTerm.setType("node");
			}
		}

	}

	/**
	 * Adds additional UI prompt requirements.
	 * 
	 * @param doc
	 *            the document to add information to.
	 * @param op
	 *            the operation used to generate it.
	 */
	private void insertAdditionalNodeInfo(Document doc, SiteMapOperation op) {
		if (op.hasDuplicateAliasesRemoved()) {
			doc.getRootElement()
					.addAttribute("prompt", "removedAliases");
		}
	}

	public SiteSegment getSiteSegmentByRuleName(String siteMapVPath,
			String segmentRuleName) {
		// Returns the first match in the map's iteration order, or null if no segment has this
		// rule name.
		SiteSegment siteSegment;
		for (Iterator iter = getSiteSegments(siteMapVPath).values()
				.iterator(); iter.hasNext();) {
			siteSegment = (SiteSegment) iter.next();
			if (segmentRuleName.equals(siteSegment.getSegment().getName())) {
				return siteSegment;
			}
		}
		return null; // not found
	}

	/**
	 * Key names for the per-session backup objects in the working directory.
	 */
	protected static final String UNDO_BACKUP = SiteMapXml.class.getName()
			+ ".UndoBackup";
	protected static final String REDO_BACKUP = SiteMapXml.class.getName()
			+ ".RedoBackup";

	protected static final String ELEMENT_UNDO_AVAILABLE = "undo-available";
	protected static final String ATTR_UNDO_AVAILABLE = "undo";
	protected static final String ATTR_REDO_AVAILABLE = "redo";

	/** enterprise attribute for segments */
	public static final String EA_SEGMENTS_ALIASES = "TeamSite/LiveSite/SiteMap/SegmentsAliases";

	/** enterprise attribute for sites */
	public static final String EA_SITE_ALIASES = "TeamSite/LiveSite/SiteMap/SiteAliases";

	/**
	 * Returns the vpaths of the writable site maps in an area.
	 * 
	 * @param areaVPath
	 * @return set of site maps
	 */
	protected Set getSiteMapVPaths(String areaVPath) {
		// Only writeable sitemaps are returned, so bulk segment updates pass over sitemaps that
		// are read-only or locked by another user.
		Set siteMapPaths = new HashSet();
		LabelValuePacker lvp = new LabelValuePacker();
		mLiveSiteContext.getBusinessSite().getSites(areaVPath, false, false,
				lvp);
		BeanList sites = (BeanList) lvp.getPackage();
		for (Iterator it = sites.getValues().iterator(); it.hasNext();) {
			String siteDir = (String) it.next();
			String siteMapVpath = VPathHelper.getInstance().getSiteMapVPath(
					siteDir);

			if (isSiteMapWriteable(siteMapVpath)) {
				siteMapPaths.add(siteMapVpath);
			}
		}
		return siteMapPaths;
	}

	/**
	 * Returns a SiteMapXml object for the specified VPah.
	 * 
	 * @param siteMapVPath
	 *            the vpath of the site map.
	 * @return the site map object
	 */
	public SiteMapXml getSiteMapXml(String siteMapVPath) throws BusinessException {
		try {
			return loadSiteMap(siteMapVPath);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to load site map: " + siteMapVPath, e);
		}
	}

	/**
	 * Saves the specified siteMapXml object to disk.
	 * 
	 * @param siteMap
	 *            the site map object to write.
	 * @throws BusinessException
	 *             if the site map cannot be saved.
	 */
	public void updateSiteMapXml(SiteMapXml siteMap) throws BusinessException {
		// The assert only runs when assertions are enabled. Otherwise a null sitemap fails inside
		// saveSiteMap and is wrapped, and the message copes with null.
		assert siteMap != null && siteMap.getVPath() != null : "Can only save SiteMapXml with vpath set";
		try {
			saveSiteMap(siteMap);
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Unable to save site map: "
							+ (siteMap == null ? null : siteMap.getVPath()), e);
		}
	}

	/**
	 * Updates segment paths in all sitemaps when LS rules move.
	 * 
	 * @param oldPathsToNewPaths
	 */
	public void updateSegmentPaths(Map oldPathsToNewPaths) {
		try {
			clearUndo();
			SiteMapCache cache = new SiteMapCache(LiveSiteContext
					.getInstance(mLiveSiteContext.getCSClient()));

			// cache area sitemap vpaths to minimize lookups
			// keys - area path, value - sitemap paths
			Map areaSiteMaps = new HashMap();

			for (Iterator segIter = oldPathsToNewPaths.keySet().iterator(); segIter
					.hasNext();) {
				// Keys and values must both be CSVPath. The area comes from the old path, so only
				// sitemaps in that area are updated.
				CSVPath oldVpath = (CSVPath) segIter.next();
				CSVPath newVpath = (CSVPath) oldPathsToNewPaths.get(oldVpath);

				// get the area site maps.
				String areaPath = oldVpath.getArea().toString();
				Set siteMapPaths = (Set) areaSiteMaps.get(areaPath);
				if (siteMapPaths == null) {
					siteMapPaths = getSiteMapVPaths(areaPath);
					areaSiteMaps.put(areaPath, siteMapPaths);
				}
				for (Iterator siteMapIter = siteMapPaths.iterator(); siteMapIter
						.hasNext();) {
					String siteMapPath = (String) siteMapIter.next();
					SiteMapXml siteMap = cache.getSiteMap(siteMapPath);
					String oldRuleName = RulesFileType.SEGMENT.getRuleName(oldVpath
							.toString());
					String newRuleName = RulesFileType.SEGMENT.getRuleName(newVpath
									.toString());
					boolean changed = siteMap.updateSegmentPath(oldRuleName,
							newRuleName);
					if (changed) {
						cache.dirty(siteMapPath);
					}
				}
			}
			cache.saveSiteMaps();

		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(-1,
					"Error updating segment paths", e);
		}
	}

}
