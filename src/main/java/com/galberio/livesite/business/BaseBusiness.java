/*
 * Base class for business services that work on content-store files through the client of a shared
 * LiveSite context. It writes pages to a per-session temp area, lists directory entries and
 * workareas, collects branches and resolves root directories. It also compares page checksums,
 * reads ids, and reads or updates the translation status and locales of renditions. Each public
 * method wraps failures in a BusinessException. The protected helpers often pass CSException or
 * IOException straight through.
 */
package com.galberio.livesite.business;

import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStaging;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.file.FileListFilter;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.util.TempPage;
import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.util.filter.NodeFilters;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseBusiness
{
	public static final String EA_VERSION_INFO = "TeamSite/LiveSite/VersionInfo";

	public static final String EA_DEPENDANT_URI_SEPARATOR = ";";

	protected LiveSiteContextUPS mLiveSiteContext = null;

	/**
	 * Shared, non-recursive image filter that createFileListItem uses to pick a preview image
	 * among a file's siblings.
	 */
	protected static final FileListFilter IMAGES_FILE_LIST_FILTER = new FileListFilter(NodeFilters.IMAGE_FILTER);

	protected BaseBusiness(LiveSiteContextUPS liveSiteContext)
	{
		mLiveSiteContext = liveSiteContext;
	}

	/**
	 * Callers must pass a page whose state is legal; the assert checks this only when assertions
	 * are enabled.
	 */
	protected void writePage(Page page) throws IOException
	{
		assert page.isStateLegal() : "Can only write legal pages.";

		TempPage tp = null;
		WorkingDirectory workDir = WorkingDirectory.getInstance();

		CSClient client = mLiveSiteContext.getCSClient();
		CSVPath pageVpath = new CSVPath(page.getVPath());

		// Reusing this session's existing temp page lets the snapshot counter keep counting from
		// its last value rather than restarting at a new TempPage.
		if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
		{
			tp = workDir.readTempPage(client, pageVpath, page.getSiteVPath());
			tp.setPage(page); // need to set the transient page
		}
		else
		{
			tp = new TempPage(page);
		}

		// The snapshot is bumped before each write, so every call stores a new snapshot number.
		tp.incrementSnapshot();
		workDir.writeTempPage(client, tp, pageVpath, true);
	}

	protected BeanList getFileList(CSDir dir, NodeFilter filter) throws BusinessException
	{
		return getFileList(dir, filter, false, true);
	}

	/**
	 * An unreadable directory yields an empty list rather than an error. Any failure while reading
	 * or filtering is wrapped in a BusinessException. The result is sorted by FileListItem's
	 * natural order.
	 */
	protected BeanList getFileList(CSDir dir, NodeFilter filter, boolean recursive, boolean includeDirs) throws BusinessException
	{
		try
		{
			BeanList list = new BeanList();
			if (dir.isReadable())
			{
				CSNode[] children = dir.getChildren();
				children = filter.filter(children, recursive);
				FileListItem item;
				for (int i = 0; i < children.length; i++)
				{
					item = createFileListItem(children[i]);
					// Directories pass the filter like files but are added only when includeDirs
					// is true; files are always added.
					if (children[i] instanceof CSDir)
					{
						if (includeDirs)
						{
							list.add(item);
						}
					}
					else
					{
						list.add(item);
					}
				}
				Collections.sort(list);
			}
			return list;
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to get Category List", e);
		}
	}

	/**
	 * A file's preview is the first image the filter returns among all children of its parent
	 * directory. If the file is itself an image, that can be the file. Directories get no preview.
	 */
	protected FileListItem createFileListItem(CSNode node) throws CSException
	{
		FileListItem item = new FileListItem();
		CSVPath vpath = node.getVPath();
		item.setVpath(vpath.toString());
		if (node instanceof CSDir)
		{
			item.setDirectory(true);
			item.setName(node.getVPath().getName());
		}
		else
		{
			item.setDirectory(false);
			item.setName(VPathHelper.getInstance().getName(vpath.toString()));
			CSNode[] children = node.getParent().getChildren();
			children = IMAGES_FILE_LIST_FILTER.filter(children, false);
			if (children.length > 0)
			{
				item.setPreviewVpath(children[0].getVPath().toString());
			}
		}

		return item;
	}

	public BeanList getLivesiteWorkareas(CSVPath branch) throws BusinessException
	{
		try
		{
			BeanList list = new BeanList();
			CSClient client = mLiveSiteContext.getCSClient();
			CSBranch lsBranch = (CSBranch) client.getRoot().lookupByVPath(branch);
			CSWorkarea[] workareas;
			// A user with a workarea-override role sees every workarea on the branch; otherwise
			// only those returned for the current user.
			if (hasWorkAreaOverride(lsBranch))
			{
				workareas = lsBranch.getWorkareas();
			}
			else
			{
				workareas = lsBranch.getWorkareasForUser(client.getCurrentUser(), false);
			}
			String vpath;
			for (int i = 0; i < workareas.length; i++)
			{
				vpath = workareas[i].getVPath().toString();
				list.add(new LabelValueBean(workareas[i].getName(), vpath));
			}
			Collections.sort(list);

			// For the component and template branches, a "STAGING" entry is placed first, ahead of
			// the sorted workareas. Other branches get only the workareas.
			BeanList l = new BeanList();
			if (branch.equals(VPathHelper.getInstance().getComponentBranch()))
			{
				l.add(new LabelValueBean("STAGING", VPathHelper.getInstance().getComponentStaging().toString()));
			}
			else if (branch.equals(VPathHelper.getInstance().getTemplateBranch()))
			{
				l.add(new LabelValueBean("STAGING", VPathHelper.getInstance().getTemplateStaging().toString()));
			}
			l.addAll(list.toArray());

			return l;
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to get work areas for branch", e);
		}
	}

	protected boolean hasWorkAreaOverride(CSBranch branch) throws CSException
	{
		CSUser user = mLiveSiteContext.getCSClient().getCurrentUser();
		CSRole[] roles = user.getRoles(branch);
		for (int i = 0; i < roles.length; i++)
		{
			if (roles[i].isOverrideWorkareaPermissions())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns every branch below the store. The top-level branches come first, then, for each of
	 * them in turn, its sub-branches. For example, with top-level branches A and B, where A has A1
	 * and A2 and A1 has A1x, the list starts A, B, A1, A2, A1x and then B's sub-branches.
	 */
	protected List getBranches(CSStore store) throws CSException
	{
		List l = new ArrayList();
		CSBranch[] branches = store.getBranches();
		l.addAll(Arrays.asList(branches));
		for (int i = 0; i < branches.length; i++)
		{
			getBranches(branches[i], l);
		}
		return l;
	}

	/**
	 * Appends this branch's direct sub-branches as a block, then recurses into each, so deeper
	 * levels follow their parent's siblings.
	 */
	private void getBranches(CSBranch branch, List l) throws CSException
	{
		CSBranch[] branches = branch.getSubBranches();
		l.addAll(Arrays.asList(branches));
		for (int i = 0; i < branches.length; i++)
		{
			getBranches(branches[i], l);
		}
	}

	/**
	 * For vPath "/" the root argument names the area whose root directory is wanted. Any other
	 * vPath is looked up directly, and root is then ignored.
	 */
	protected CSDir getRootDir(String root, String vPath) throws CSException
	{
		CSClient client = mLiveSiteContext.getCSClient();

		CSDir dir = null;
		if (vPath.equals("/"))
		{
			CSNode n = client.getRoot().lookupByVPath(new CSVPath(root));
			switch (n.getKind())
			{
			case 10: // workarea
				dir = ((CSWorkarea) n).getRootDir();
				break;
			case 12: // staging
				dir = ((CSStaging) n).getRootDir();
				break;
			default:
				// Only the workarea and staging kinds have a root dir here; any other kind of node
				// named by root is rejected.
				throw new BusinessException(-1, "Unsupported kind " + n.getKind());
			}
		}
		else
		{
			dir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(vPath)));
		}

		return dir;
	}

	/**
	 * Returns true only when the checksum of the in-memory page XML equals the checksum of the
	 * stored file's data. A missing file returns false so that the caller saves the page. The
	 * error is logged for non-component paths only.
	 */
	protected boolean compareTempFileChecksum(String vPath, TempPage tempPage) throws IOException
	{
		String checksumInMemory;
		String checksumOnDisk;

		try
		{
			checksumInMemory = Checksum.getChecksum(tempPage.getPageXML());

			WorkingDirectory workDir = WorkingDirectory.getInstance();
			CSClient client = mLiveSiteContext.getCSClient();

			checksumOnDisk = new String();
			CSVPath pageVpath = new CSVPath(vPath);
			if (workDir.tempExists(client.getContext().getSessionString(), pageVpath))
			{
				checksumOnDisk = Checksum.getChecksum(tempPage.getPageXML());
			}
			CSSimpleFile file = (CSSimpleFile) client.getFile(pageVpath);
			if (file == null)
			{
				// force to save the page
				if (!VPathHelper.getInstance().isComponent(pageVpath))
				{
					mLogger.error("file not found: " + vPath);
				}
				return false;
			}
			checksumOnDisk = Checksum.getChecksum(NodeHelper.readFileData(file));
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "failed compare checksum for " + vPath, e);
		}

		return checksumInMemory.equals(checksumOnDisk);
	}

	/**
	 * Returns null for anything that is not a simple file, including a null lookup result, because
	 * instanceof is false for null.
	 */
	protected String getId(String vPath) throws CSException
	{
		CSFile file = mLiveSiteContext.getCSClient().getFile(new CSVPath(vPath));
		if (file instanceof CSSimpleFile)
		{
			return getId((CSSimpleFile) file);
		}
		else
		{
			return null;
		}
	}

	protected String getId(CSSimpleFile file) throws CSException
	{
		return NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id");
	}

	public void breakLinkageToMaster(String vPath)
	{
		try
		{
			CSClient client = mLiveSiteContext.getCSClient();
			GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
			CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(vPath));
			// Removes the "rendition" link held by the file's parent to this file.
			g11nHelper.removeLink(g11nHelper.getParentFile(file), "rendition", file);
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to set translation status on rendition locales for: " + vPath, e);
		}
	}

	/**
	 * Only renditions whose locale is in the given set are updated, so an empty set changes
	 * nothing.
	 */
	public void setTranslationStatus(String vPath, Set locales, TranslationStatus status)
	{
		try
		{
			CSClient client = mLiveSiteContext.getCSClient();
			GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
			CSVPath csVpath = new CSVPath(vPath);
			CSWorkarea area = client.getWorkarea(csVpath.getArea(), true);
			List renditions = g11nHelper.getRenditionFiles((CSSimpleFile) client.getFile(csVpath), area);
			Iterator it = renditions.iterator();
			while (it.hasNext())
			{
				CSSimpleFile file = (CSSimpleFile) it.next();
				if (locales.contains(g11nHelper.getLocaleOfFile(file)))
				{
					g11nHelper.setTranslationStatus(file, status);
				}
			}
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to set translation status on rendition locales for: " + vPath, e);
		}
	}

	public void setTranslationStatus(String vPath, TranslationStatus status)
	{
		try
		{
			CSClient client = mLiveSiteContext.getCSClient();
			CSSimpleFile file = (CSSimpleFile) client.getFile(new CSVPath(vPath));
			GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
			g11nHelper.setTranslationStatus(file, status);
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to set translation status for: " + vPath, e);
		}
	}

	public List getRenditionLocales(String vPath)
	{
		// An empty filter excludes nothing, so every rendition's locale is returned.
		return getRenditionLocales(vPath, Collections.EMPTY_SET);
	}

	/**
	 * A rendition's locale is left out when its translation status is in filterList. Locales come
	 * back in the order the renditions are returned.
	 */
	public List getRenditionLocales(String vPath, Set filterList)
	{
		try
		{
			CSClient client = mLiveSiteContext.getCSClient();
			GlobalizationHelper g11nHelper = GlobalizationHelper.getInstance(client);
			CSVPath csVpath = new CSVPath(vPath);
			CSWorkarea area = client.getWorkarea(csVpath.getArea(), true);
			List list = new ArrayList();
			List renditions = g11nHelper.getRenditionFiles((CSSimpleFile) client.getFile(csVpath), area);
			Iterator it = renditions.iterator();
			while (it.hasNext())
			{
				CSSimpleFile file = (CSSimpleFile) it.next();
				if (!filterList.contains(GlobalizationHelper.getTranslationStatusOfFile(file)))
				{
					list.add(g11nHelper.getLocaleOfFile(file));
				}
			}
			return list;
		}
		catch (Exception e)
		{
			throw new BusinessException(-1, "Failed to get rendition locales for: " + vPath, e);
		}
	}

	/**
	 * Returns the branch's configured locales, in config order, minus those already used by
	 * renditions of this file.
	 */
	public List getNonRenditionLocales(String vPath)
	{
		try
		{
			CSClient client = mLiveSiteContext.getCSClient();
			List used = getRenditionLocales(vPath);
			List list = new ArrayList();
			CSBranch branch = client.getBranch(new CSVPath(vPath).getBranch(), true);
			for (Locale locale : mLiveSiteContext.getBusinessBranchConfig().getBranchLocales(branch))
			{
				if (!used.contains(locale))
				{
					list.add(locale);
				}
			}
			return list;
		}
		catch (BusinessException e)
		{
			throw e;
		}
		catch (CSException e)
		{
			throw new BusinessException(-1, "Failed to get non-rendition locales for: " + vPath, e);
		}
	}

	/**
	 * Created per instance from getClass(), so subclasses log under their own class name.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());
}
