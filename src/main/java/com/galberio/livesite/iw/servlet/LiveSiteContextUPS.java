package com.galberio.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSCompositeOperationContext;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.business.BusinessTask;
import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.struts.MessageResourcesHelper;
import com.melvaza.livesite.iw.BackingStoreService;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.util.TeamsiteConfig;
import com.melvaza.serverutils100.utild.UtildConnectionPool;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.auth.CSAuthorizationManager;
import com.galberio.livesite.business.BusinessComponent;
import com.galberio.livesite.business.BusinessPage;
import com.galberio.livesite.business.BusinessPageGenerator;
import com.galberio.livesite.business.BusinessSite;
import com.galberio.livesite.business.BusinessSiteMap;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.context.ApplicationContext;

/**
 * Holds the CSClient, Session and scope for one caller, and builds business objects. The Spring
 * context and the initialized flag are static, shared by every instance, and set once by an init
 * method.
 */
public class LiveSiteContextUPS implements Context
{
	protected static final long serialVersionUID = 1L;

	protected static final String BEAN_ID_BACKING_STORE_SERVICE = "teamsite.BackingStoreService";

	/** parent scope */
	protected ScopeAccess mScope = null;

	/** main CS client object */
	protected CSClient mCSClient;

	/** the LiveSite Session object */
	protected Session mSession = null;

	/** the UI context */
	protected ContextSet mContextSet = null;

	protected MessageResourcesHelper mMessageResourcesHelper = null;

	/** Reference to the live site SPRING beans factory */
	protected static ApplicationContext sApplicationContext = null;

	/** is LiveSiteContext initialized? */
	protected static boolean sInitialized = false;
	
	  /**
     * Cached lookups of whether a vpath has an available site
     */
    protected transient Map mVpathHasAvailableSite = new ConcurrentHashMap();

	public boolean doBeanInitialize( )
	{
		return false;
	}

	/**
	 * Reuses the Session already stored in the session scope, or stores a new one. This way,
	 * contexts created in the same HTTP session share one Session.
	 */
	public void create( String id, ScopeAccess scope )
			throws ContextValidationException {
		mScope = scope;

		mSession = (Session) mScope.getSessionScope().getAttribute(
				"com.melvaza.livesite.servlet.Session" );
		if( mSession == null )
		{
			mSession = new Session();
			mScope.getSessionScope().setAttribute(
					"com.melvaza.livesite.servlet.Session", mSession );
		}
	}

	public Session getSession( )
	{
		return mSession;
	}

	public CSClient getCSClient( )
	{
		return mCSClient;
	}

	public ScopeAccess getScope( )
	{
		return mScope;
	}

	/**
	 * This will always be null unless running in the gui
	 * 
	 * @return
	 */
	public ContextSet getContextSet( )
	{
		return mContextSet;
	}
	
	public void setRequestAttribute( String name, Object value )
	{
	    mScope.getRequestScope().setAttribute( null, name, value );
	}

	/**
	 * Get the application message resources helper for the context.
	 * 
	 * @return MessageResourcesHelper
	 */
	public synchronized MessageResourcesHelper getMessageResourcesHelper( )
	{
		if( mMessageResourcesHelper == null )
		{
			mMessageResourcesHelper = new MessageResourcesHelper(
					mContextSet );
		}
		return mMessageResourcesHelper;
	}

	public boolean isRulesEnabled( )
	{
		return getApplicationConfig().getGlobalConfig().isRulesEnabled();
	}

	/**
	 * Convenience method checking to see if a command id is permitted across
	 * any branch of the repository, using the TeamSite command ID.
	 * 
	 * @param commandID
	 *            TeamSite command ID
	 * @return Result of the permission check
	 */
	public boolean isPermittedInAnyBranch( String commandID )
	{
		// Only a result of 1 counts as permitted. Every other value gives false.
		if( CSAuthorizationManager.instance().isPermitted( commandID,
				mContextSet ) == 1 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Convenience method checking to see if a command id is permitted.
	 * 
	 * This method runs a authorization test using the TeamSite command ID on
	 * the given CSNode.
	 * 
	 * @param commandID
	 *            TeamSite command ID
	 * @return Result of the permission check
	 */
	public boolean isPermitted( String commandID,
			CSNode objectForPermissionCheck )
	{
		if( CSAuthorizationManager.instance().isPermitted( commandID,
				mContextSet, objectForPermissionCheck ) == 1 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Convenience method checking to see if a command id is permitted.
	 * 
	 * This method runs a authorization test using the TeamSite command ID in this
	 * object. It performs the command on the object specified through this
	 * objects VPATH string. This is similar to the other isPermitted call,
	 * except it takes a string VPATH value, rather than a csdk object
	 * 
	 * @param commandID
	 *            TeamSite command ID
	 * @param vpathOfObjectForPermissionCheck
	 *            VPATH of the object
	 * @return Result of the permission check
	 * @throws MissingResourceException
	 *             if the vpathOfObjectForPermissionCheck can't be looked up.
	 */
	public boolean isPermitted( String commandID,
			String vpathOfObjectForPermissionCheck )
	{
		CSNode objectForPermissionCheck = null;

		// attempt to get the CSNode
		try
		{
			objectForPermissionCheck = getCSClient().getRoot().lookupByVPath(
					new CSVPath( vpathOfObjectForPermissionCheck ) );
		}
		catch( CSException e )
		{
			// A failed lookup is reported with "CSNode" as the class name and the vpath as the
			// key.
			throw new MissingResourceException(
					"Unable to test is permitted on object with vpath ["
							+ vpathOfObjectForPermissionCheck + "]", "CSNode",
					vpathOfObjectForPermissionCheck );
		}

		// run the isPermitted method with the object we just created
		return isPermitted( commandID, objectForPermissionCheck );
	}

	/**
	 * Every call must be paired with clearCompositeOperation, as page generation does in a finally
	 * block. A CSException becomes a BusinessException.
	 */
	public void setCompositeOperation( String operationID )
	{
		// Set the composite operation in the CSDK
		try
		{
			mCSClient.getContext().setCompositeOperationContext(
					new CSCompositeOperationContext( mCSClient.getOperation(
							operationID, true ) ) );
		}
		catch( CSException e )
		{
			throw new BusinessException( -1,
					"failed to set composit operation" );
		}

	}
	
    public void clearCompositeOperation()
    {
        // Clears the operation on the context of this CSClient, which every user of that client
        // shares.
        mCSClient.getContext().setCompositeOperationContext(null);
    }

	public ApplicationConfig getApplicationConfig( )
	{
		return ApplicationConfig.getInstance( sApplicationContext );

	}

	// *****************************************************************************
	// * Methods for Instantiating Business Objects
	// *****************************************************************************

	public BusinessBranchConfig getBusinessBranchConfig( )
	{
		// Platform business objects get a platform LiveSiteContext wrapping the same CSClient.
		// BusinessComponent, BusinessPage, BusinessPageGenerator, BusinessSite and BusinessSiteMap
		// receive this context.
		return new BusinessBranchConfig( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessComponent getBusinessComponent( )
	{
		return new BusinessComponent(this);
	}

	public BusinessComponentProperties getBusinessComponentProperties( )
	{
		return new BusinessComponentProperties( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessComponentUpdater getBusinessComponentUpdater( )
	{
		return new BusinessComponentUpdater( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessDependencyService getBusinessDependencyService( )
	{
		return new BusinessDependencyService( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessPage getBusinessPage( )
	{
		return new BusinessPage(this);
	}

	public BusinessPageTypes getBusinessPageTypes( )
	{
		return new BusinessPageTypes( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessPageGenerator getBusinessPageGenerator( )
	{
		return new BusinessPageGenerator( this );
	}

	public BusinessPreferences getBusinessPreferences( )
	{
		return new BusinessPreferences( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessRules getBusinessRules( )
	{
		return new BusinessRules( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessSite getBusinessSite( )
	{
		return new BusinessSite(this);
	}

	public BusinessSiteMap getBusinessSiteMap( )
	{
		return new BusinessSiteMap(this);
	}

	public BusinessTaxonomy getBusinessTaxonomy( )
	{
		return new BusinessTaxonomy( LiveSiteContext.getInstance( getCSClient() ) );
	}

	public BusinessTask getBusinessTask( )
	{
		return new BusinessTask( LiveSiteContext.getInstance( getCSClient() ) );
	}

	/**
	 * Obtain an instance of BusinessOptimost via this the LiveSite Context
	 * factory object.
	 */
	public BusinessOptimost getBusinessOptimost( )
	{
		return new BusinessOptimost( LiveSiteContext.getInstance( getCSClient() ) );
	}

	/**
	 * Obtain an instance of BusinessDcrSearch via this the LiveSite Context
	 * factory object.
	 */
	public BusinessDcrSearch getBusinessDcrSearch( )
	{
		return new BusinessDcrSearch( LiveSiteContext.getInstance( getCSClient() ) );
	}

	// *****************************************************************************
	// * Other spring beans
	// *****************************************************************************

	public BackingStoreService getBackingStoreService( )
	{
		if( sApplicationContext.containsBean( BEAN_ID_BACKING_STORE_SERVICE ) )
		{
			return (BackingStoreService) 
					sApplicationContext.getBean( BEAN_ID_BACKING_STORE_SERVICE );
		}
		else
		{
			throw new BusinessException( -1,
					"BackingStoreService not found with id='" 
						+ BEAN_ID_BACKING_STORE_SERVICE + "'" );
		}

	}
	// *****************************************************************************
	// * LiveSiteContext cleanup
	// *****************************************************************************

	/**
	 * Close the utild connection pool.
	 */
	public void  close( )
	{
		try
		{
			// Closes the pool returned by UtildConnectionPool.getInstance(), not anything owned by
			// this context.
			UtildConnectionPool.getInstance().close();
		}
		catch( Exception e )
		{
			throw new RuntimeException( "failed to close", e );
		}
	}

	/**
	 * Return a new context that uses the specified CSClient.
	 * 
	 * @param client
	 * @return
	 */

	public static LiveSiteContextUPS getInstance( CSClient client )
	{
		LiveSiteContextUPS liveSiteContext = new LiveSiteContextUPS();
		liveSiteContext.mCSClient = client;
		liveSiteContext.mContextSet = null;
		liveSiteContext.mMessageResourcesHelper = null;
		liveSiteContext.mSession = new Session();
		if( liveSiteContext.mSession.getPreferences() == null )
		{
			// load the preferences
			liveSiteContext.getBusinessPreferences().loadPreferences();
		}
		return liveSiteContext;
	}
	
	public static LiveSiteContext getLiveSiteContext(LiveSiteContextUPS upsContext )
    {
	    return LiveSiteContext.getInstance(upsContext.getCSClient());
	    
    }

	// *****************************************************************************
	// * Static methods
	// *****************************************************************************

	/**
	 * Reset the given context to use the master CSClient and a new session.
	 */
	public static LiveSiteContextUPS getInstance(
			LiveSiteContextUPS liveSiteContext )
			throws CSException
			{
		if( sInitialized == false )
		{
			throw new IllegalStateException(
					"LiveSiteContext not yet initialized." );
		}

		liveSiteContext.mCSClient = getMasterCSClient();
		liveSiteContext.mSession = new Session();

		// load the preferences
		liveSiteContext.getBusinessPreferences().loadPreferences();
		
		return liveSiteContext;
			}

	/**
	 * Create a new context whose CSClient is obtained for the given user and
	 * role from a CSFactory configured with the given properties.
	 */
	public static LiveSiteContextUPS getInstance( String username,
			String password, String role, String serverName,
			Properties props )
					throws CSException
					{
		if( sInitialized == false )
		{
			throw new IllegalStateException(
					"LiveSiteContext not yet initialized." );
		}

		// Initialize the CSDK
		LiveSiteContextUPS liveSiteContext = new LiveSiteContextUPS();
        
        CSFactory factory = CSFactory.getFactory(props);
        liveSiteContext.mCSClient = factory.getClient(username, role, password, Locale.getDefault(),
                "livesite", serverName);

		liveSiteContext.mSession = new Session();

		// load the preferences
		liveSiteContext.getBusinessPreferences().loadPreferences();

		return liveSiteContext;
					}

	/**
	 * Return our MasterCSClientBean from spring
	 * 
	 * @return CSClient
	 */
	protected static CSClient getMasterCSClient( )
	{
		// Needs an init method to have set sApplicationContext first.
		return (CSClient) sApplicationContext.getBean( "cssdk.MasterCSClient" );
	}

	/**
	 * The default initialization method, using teamsite-resource-config.xml
	 * from the given directory.
	 * 
	 * @param configDirPath
	 * @param skipConfig
	 */
	public static void init( String configDirPath, boolean skipConfig )
	{
		init(
				configDirPath,
				skipConfig,
				new String[] {
					"teamsite-resource-config.xml" }	);
	}

	/**
	 * Initialize with customized SPRING factory config files. This is a list of
	 * filenames relative to the path in configFileDir. These files are passed
	 * along to the ApplicationContextUtils.createApplicationContext().
	 * 
	 * @param configFileDir
	 * @param skipConfig
	 */
	public static void init( String configFileDir, boolean skipConfig,
			String[] arrSpringBeanFactoryConfigs )
	{
		if( sInitialized == true )
		{
			throw new IllegalStateException(
					"LiveSiteContext already initialized." );
		}

		// This changes the default ToStringBuilder style for the whole JVM.
		ToStringBuilder.setDefaultStyle( ToStringStyle.MULTI_LINE_STYLE );

		// Load application context
		for( int i = 0; i < arrSpringBeanFactoryConfigs.length; i++ )
		{
			// Rewrites the caller's array in place into "file:" URLs. For example, "conf" and
			// "a.xml" become "file:conf/a.xml" on Unix. Passing the same array again would add the
			// prefix twice.
			arrSpringBeanFactoryConfigs[i] = "file:" + configFileDir
					+ File.separator + arrSpringBeanFactoryConfigs[i];
		}
		sApplicationContext = ApplicationContextUtils.createApplicationContext(
				arrSpringBeanFactoryConfigs );

		// With skipConfig true, TeamsiteConfig is not initialized and no master client is fetched
		// during init.
		if( skipConfig == false )
		{
			TeamsiteConfig.init( getMasterCSClient() );
		}
		// The flag is set last, so if an earlier step throws, the context stays uninitialized and
		// init may be called again.
		sInitialized = true;
	}

	/**
	 * Init using the web application context
	 * 
	 */
	public static void init( ) throws CSException
	{
		if( sInitialized == true )
		{
			throw new IllegalStateException(
					"LiveSiteContext already initialized." );
		}

		ToStringBuilder.setDefaultStyle( ToStringStyle.MULTI_LINE_STYLE );

		sApplicationContext = WebApplicationContextUtils
				.getApplicationContext();
		TeamsiteConfig.init( getMasterCSClient() );

		sInitialized = true;
	}

	/**
	 * Only marks the context as initialized; an attempt to initialize a
	 * second time causes an exception to be thrown.
	 */
	public static void init( String username, String password, String role,
			String server, int timeoutSeconds, Properties props ) throws CSException
			{
		if( sInitialized == true )
		{
			throw new IllegalStateException(
					"LiveSiteContext already initialized." );
		}
		sInitialized = true;
			}
	
	 /**
	  * Returns null for a vpath never recorded, which keeps "unknown" apart from false.
	  * ConcurrentHashMap rejects null keys, so vpath must not be null.
	  */
	 public Boolean hasAvailableSite ( String vpath ) 
	  {
          return ( Boolean )mVpathHasAvailableSite.get( vpath );
	  }
	 
	 public void  setAvailableSite ( String vpath, boolean state )
	  {
	      mVpathHasAvailableSite.put( vpath, new Boolean( state ) );
	  }
}
