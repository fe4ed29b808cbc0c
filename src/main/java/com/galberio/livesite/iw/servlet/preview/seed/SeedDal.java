/*
 * Builds preview seeds that record the caller's content-server session string, user name, vpath,
 * site, mode and referer. It saves each seed in the working directory under that session and
 * returns the URL a preview application uses to load it again. Every public seed method calls
 * createSeed, sets any fields its mode needs, then calls write and getUrl. read loads a seed back
 * using the session and seed id from a SeedParser. The preview-server map, keyed by the
 * application type's string form, is shared state set through Spring configuration, and getUrl
 * throws when the site's type has no entry.
 */
package com.galberio.livesite.iw.servlet.preview.seed;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.HeaderExposedScopeAccessRequestWrapper;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.preview.PreviewServer;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.serverutils100.IWConfig;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages saving of preview seed for later recreation.  Seeds can be created
 * via methods of this class.
 */
public class SeedDal {
	
	/**
	 * Starts with an empty concurrent map so lookups return null instead of failing before
	 * configuration; setPreviewServers later replaces the whole map.
	 */
	public SeedDal() {
		mLogger.info("In SeedDal() no argument constructor :");
		mPreviewServers = new ConcurrentHashMap();
	}

	/**
	 * Returns the configured bean, whose preview servers are set in the Spring configuration.
	 */
	public static SeedDal getInstance() {
		
			mLogger.info("In SeedDal getInstance(): attempting (SeedDal)WebApplicationContextUtils.getBean(\"teamsite.preview.SeedDal\");");
			// Returns the bean registered under BEAN_KEY, which holds the configured preview
			// servers; a SeedDal built with new would have an empty map.
			return (SeedDal) ApplicationContextUtils.getBean(BEAN_KEY);
	}
	
	/**
	 * @param context - LiveSiteContext
	 * @param vpath    - Page to be seeded.
	 * @return A url to handle the given vpath in the correct preview application.
	 */
	public String seed(LiveSiteContextUPS context, Site site, String vpath, final PreviewModes mode) {
		// The seed is written before its URL is returned, because the preview application finds it
		// by session and id through read.
		Seed seed = createSeed(context, site, vpath, mode);
		write(seed);
		return getUrl(seed);

	}
	public String seedPageEditPalette(LiveSiteContextUPS context, Site site, String vpath) {
		Seed seed = createSeed(context, site, vpath, PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE);
		write(seed);
		return getUrl(seed);
	}
	public String seedComponentPalette(LiveSiteContextUPS context, Site site, String vpath) {
		Seed seed = createSeed(context, site, vpath, PreviewModes.COMPONENT_EDIT);
		write(seed);
		return getUrl(seed);
	}
	public String seedPageComponentPreview(LiveSiteContextUPS context,  Site site, String vpath, final String componentId)  {
		Seed seed = createSeed(context,site, vpath, PreviewModes.PAGE_COMPONENT);
		// The component id is set before write so that it is saved with the seed.
		seed.setComponentId(componentId);
		write(seed);
		return getUrl(seed);
	}
	public String seedPageTemplatePreview(LiveSiteContextUPS context,  Site site, String vpath,  final String template)  {
		Seed seed = createSeed(context,site, vpath, PreviewModes.PAGE_TEMPLATE);
		seed.setTemplate(template);
		write(seed);
		return getUrl(seed);
	}
	
	public String seedKaleidoscope(LiveSiteContextUPS context,  Site site, String vpath, Segment segment, OptimostContext optimostContext) {
		Seed seed = createSeed(context, site, vpath, PreviewModes.KALEIDOSCOPE);
		// The segment is appended to the seed's own segment list instead of replacing it.
		seed.getSegments().add(segment);
		seed.setOptimostContext(optimostContext);
		seed.setInjectionMode("none");
		write(seed);
		return getUrl(seed);
	}
	
	public String seedGenerateOptimostHtml(LiveSiteContextUPS context,  Site site, PageGeneration gen, final Map map, Segment segment, OptimostContext optimostContext) {
		// The generation's source vpath becomes the seed's page vpath.
		Seed seed = createSeed(context,site, gen.getSourceVpath(), PreviewModes.HTML_GENERATION);
		seed.setPageGeneration(gen);
		seed.setRequestParameterMap(map);
		seed.getSegments().add(segment);
		seed.setOptimostContext(optimostContext);
		seed.setInjectionMode("none");
		write(seed);
		return getUrl(seed);
	}
	
	public String seedGenerateHtml(LiveSiteContextUPS context,  Site site, PageGeneration gen, final Map map) {
		mLogger.info("In seedGenerateHtml(): ");
		
		try {
		
		mLogger.info("Parameters: ");
		mLogger.info("   LiveSiteContext : " + context);
		mLogger.info("   Site           : " + site);
		mLogger.info("   PageGeneration : " + gen);
		mLogger.info("   parameters map : " + map);
		
		}catch(Exception ex) {
			mLogger.error("At least one argument was null : ");
		}
		Seed seed = createSeed(context,site, gen.getSourceVpath(), PreviewModes.HTML_GENERATION);
		seed.setPageGeneration(gen);
		seed.setRequestParameterMap(map);
		write(seed);
		return getUrl(seed);
	}
	
	/**
	 * @param context - LiveSiteContext
	 * @param vpath    - Page to be seeded.
	 * @param  segment  - Segment will be rendered under
	 * @return A url to handle the given vpath in the correct preview application.
	 */
	public String seed(LiveSiteContextUPS context, Site site, String vpath, Segment segment, final PreviewModes mode) {
		Seed seed = createSeed(context, site, vpath, mode);
		// Same as seed(context, site, vpath, mode), plus one segment appended to the seed's list.
		seed.getSegments().add(segment);
		write(seed);
		return getUrl(seed);
	}

	/**
	 * Takes the session string and user name from the context's content-server client and the
	 * referer from the request scope through the wrapper, so the context and its client must not
	 * be null.
	 */
	protected Seed createSeed(LiveSiteContextUPS lsContext,  Site site,  String vpath, final PreviewModes mode) {
		Seed seed = new Seed();
		seed.setCSClientSession( lsContext.getCSClient().getContext().getSessionString());
		seed.setCSUserName(lsContext.getCSClient().getCurrentUser().getName());
		seed.setVPath(vpath);
		seed.setSite(site);
		seed.setMode(mode);
		HeaderExposedScopeAccessRequestWrapper reqWrapper = new HeaderExposedScopeAccessRequestWrapper(
				lsContext.getScope()
		);
		seed.setRefererUrl(reqWrapper.getRefer());
		return seed;
	}
	
	public String getUrl(final Seed seed) {
		StringBuffer url = null;
		
		// The site's application type selects the server; a type with no map entry gives null and
		// ends in the exception below.
		PreviewServer server = getPreviewServer(seed.getSite().getApplicationType());	
		if (server != null) {
			url = new StringBuffer();
			//If seeding preview environment, we need to seed the url it will be found on, not just pass on an absolute signle-node url
			if(seed.getMode() == PreviewModes.HTML_GENERATION) {
				// Only HTML generation gets the host URL in front, which makes its URL absolute;
				// every other mode gets a path that starts at the context path.
				url.append(getPreviewHostUrl());
			}
				
			// Example: context path "/preview", session "abc", id "42" gives "/preview/abc/42",
			// and context path "/" gives "/abc/42", so no double slash appears.
			url.append(server.getContextPath())
				.append("/".equals(server.getContextPath()) ? "" : "/")
				.append(seed.getCSClientSession())
				.append("/")
				.append(seed.getId());
			// Edit-palette modes end with "/" and get no suffix; HTML generation gets ".gen" and
			// every other mode gets ".seed", so "/preview/abc/42" becomes "/preview/abc/42.seed".
			if(seed.getMode() == PreviewModes.COMPONENT_EDIT || seed.getMode() == PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE) {
				url.append("/");
			}else {
				if(seed.getMode() == PreviewModes.HTML_GENERATION) {
					url.append(GEN_SUFFIX);
				}else {
					url.append(SEED_SUFFIX);
				}
			}
		} else {
			throw new RuntimeException("No preview server found for application type: " + seed.getSite().getApplicationType());		
		}
		
		return url.toString();
	}
	
	public Seed read(SeedParser sp) {
		Seed s;		try {
			// Reads the object stored under the session id with the name seedId + ".seed", which
			// is the name write uses, and casts it to Seed.
			s = (Seed) WorkingDirectory.getInstance().readObject(sp.getSessionId(), sp.getSeedId() + SEED_SUFFIX);
		} catch (final IOException e) {
			throw new IllegalArgumentException("Unable to read seed file: [" + sp + "]", e);
		}
		
		// For AJAX requests the request's component id replaces the saved one on the returned
		// object only; the file is not written again.
		if (sp.isAjaxRequest()) {
			s.setComponentId(sp.getComponentId());
		}
		
		return s;
	}
	
	public void write(final Seed seed) {
		try {
			// Stores the seed under its client session with the name id + ".seed", which read and
			// getUrl also rely on.
			WorkingDirectory.getInstance().writeObject(seed.getCSClientSession(), seed.getId() + SEED_SUFFIX, seed);
		} catch (final IOException e) {
			throw new IllegalStateException("Unable to write seed file: " + seed, e);
		}
	}
	
	
/**
 * Used by write, read and getUrl, so all three must use the same value for file names and URLs to
 * match.
 */
public static final String SEED_SUFFIX = ".seed";
public static final String GEN_SUFFIX = ".gen";
public static final String COMPONENT_ID_MARKER = "_compid_";
	
	
	/**
	 * Returns the preview host url built from the 'iwwebd' properties
	 * 'default_protocol', 'host' and '&lt;protocol&gt;_port'. Throws if 'host' is not set.
	 */
	protected String getPreviewHostUrl() {

		// The port key depends on the protocol: with default_protocol "https" the port is read
		// from "https_port".
		IWConfig config = IWConfig.getConfig();
		String protocol = config.getString(
				"iwwebd",
				"default_protocol");
		String host = config.getString(
				"iwwebd",
				"host");
		String port = config.getString(
				"iwwebd",
				protocol + "_port");		
		
		String hostName = "localhost";
				
				// An empty or null host throws BusinessException with code -1 instead of building
				// a URL without a host.
				if (StringUtils.isEmpty(host)) {
					throw new BusinessException(-1,"host not set");
				} else {
					hostName = host;
				}
				
				if (StringUtils.isEmpty(host)) {
					throw new BusinessException(-1,"host not set");
				} else {
					hostName = host;
				}
				
				if (StringUtils.isEmpty(host)) {
					throw new BusinessException(-1,"host not set");
				} else {
					hostName = host;
				}				
			

		return protocol + "://" + hostName + ":" + port;
	}
	
	public Map getPreviewServers() {
		return mPreviewServers;
	}

	public void setPreviewServers(Map previewServers) {
		// The field then refers to the map that was passed in, and lookups use its keys as given.
		mPreviewServers = previewServers;
	}

	public PreviewServer getPreviewServer(ApplicationType applicationType) {
		// Keys must equal ApplicationType.toString(); an entry stored under any other key is never
		// found.
		return (PreviewServer) mPreviewServers.get(applicationType.toString());
	}

	public PreviewServer getDefaultPreviewServer() {
		// Only stored and returned here; getUrl looks up by application type and does not use this
		// value.
		return mDefaultPreviewServer;
	}

	public void setDefaultPreviewServer(PreviewServer defaultPreviewServer) {
		mDefaultPreviewServer = defaultPreviewServer;
	}
	
	protected static final Log mLogger = LogFactory.getLog(SeedDal.class);
	
	
	
	/**
	 * Must match the bean id in the Spring configuration, or getInstance cannot find the bean.
	 */
	protected static final String BEAN_KEY = "teamsite.preview.SeedDal";

	
	//properties which must be set

	protected Map mPreviewServers;
	/**
	 * Settable through configuration along with the preview servers.
	 */
	protected PreviewServer mDefaultPreviewServer;

}
