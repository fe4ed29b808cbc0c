package com.galberio.teamsite.workflow.httpclient;

import com.galberio.teamsite.workflow.json.CampaignJSONHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

/**
 *  Purpose :  Provide a client for making HTTP based service calls.
 *
 */
public class CampaignJSONHttpClient   {

	//: .. log4j logger
	protected static Logger logger = Logger.getLogger(CampaignJSONHttpClient.class);
	
	//: .. properties bundle
	static protected final String BUNDLE_NAME = "com.galberio.teamsite.workflow.httpclient.client";	
	/**
	 * The bundle is loaded once at class initialisation; if it is missing, the class fails to
	 * initialise.
	 */
	protected final static ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle(BUNDLE_NAME);
	
	// ... list of query parameters
	protected Hashtable<String,String> args = new Hashtable<String,String>();
	
	// ... path of request
	protected String path = null;
	
	// ... url of request
	protected String URLBase = null;
		
	// ... protocol of request
	protected String protocol = null;
	
	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		
		// Only null falls back to the bundle; an empty string is used as given, unlike
		// AutoTaggerHttpClient. The log line reads the key as well, so a missing key throws
		// MissingResourceException before anything is returned.
		if (protocol == null)   {
			
			logger.info("In getProtocol():  protocol is null retrieving value from properties = " + 
					              RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.protocol") );
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.protocol");
		}
		
		logger.info("In getProtocol():  returning value = " +  protocol );
		
		return protocol;
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(String protocol) {
		
		this.protocol = protocol;
	}

	/**
	 * Set the URL base ,  (server)
	 *    
	 * @param urlBase
	 */
	public void setURLBase(String urlBase) {
		URLBase = urlBase;
	}

	/**
	 * Set the collection of parameters
	 * 
	 * @param args
	 */
	public void setArgs(Hashtable<String, String> args) {		
		// This keeps the caller's table rather than a copy, so argument changes affect both sides.
		// A null table makes formatURL() throw, and makes get and post return an empty string.
		this.args = args;
	}

	/**
	 * Return either the URLBase from properties or set by the user via setURLBase() method
	 *     
	 * @return URLBase
	 */
	public  String getURLBase() {
		
		//... if it's null get from properties
		if (URLBase == null) {
			
			// Only null triggers the bundle lookup; an empty base yields a URL made of just the
			// protocol and path.
			logger.info("In getURLBase():  url base is null retrieving value from properties = " + 
		              RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.urlbase") );
			
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.urlbase");
		}
		
		logger.info("In getURLBase():  returning value = " +  URLBase );
		//... return  value from java call
		return URLBase;
	}


	/**
	 * Return path of  request
	 *   
	 * @return path
	 */
	public  String getPath() {
	
		//... if it's null get from properties
		if (path == null)   {
			
			// Only null falls back to the bundle; an empty path still receives a leading slash in
			// formatURL.
			logger.info("In getPath():  path is null retrieving value from properties = " + 
		              RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.path") );
						
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.campaignjson.path");
		}
		
		logger.info("In getPath():  returning value = " +  path );

		//... return  value from java call
		return path;
		
	}

	/**
	 * Set the path 
	 *   
	 * @param  path
	 */
	public void setPath(String path) {
		
		this.path = path;	
		
	}

	/**
	 * Method to add a name/value argument to the existing post request
	 * 
	 * @param key
	 * @param value
	 */
	public void addArgument(String key, String value) {
		
		args.put(key,value);		
    }

	/**
	 * Method reset all arguments for a callout request
	 * 
	 */
	public void resetArguments() {
		
		args.clear();		
	}

    /** 
	 * Method to delete an argument with the key "key" 
	 * 
	 * @param key
	 */
	public void deleteArgument(String key) {
		
		args.remove(key);	
	}

	
	
    /**
	 * Method to build and return the URL to pass to the post method
	 *   - uses the list of parameters / arguments that were set for this object 
	 * 
	 * @return
	 */
	public  String formatURL() {
		
		StringBuffer URL = new StringBuffer ( getProtocol() + getURLBase() +
				                             ((getPath().startsWith("/")) ? "" : "/") + getPath());
		
		//... add question mark to signify query parms
		if (!args.isEmpty())  URL.append("?");
		
		//... add portion with the parameters
		Iterator<Entry<String, String>> iter = args.entrySet().iterator();
		
		// Parameters come out in Hashtable iteration order, and values are URL-encoded as UTF-8, a
		// space as %20. For example, {campaignType="immutable"} gives
		// "?campaignType=immutable".
		while(iter.hasNext()) {
			
			Entry<String, String> next = iter.next();
			
			URL.append(next.getKey() + "=" + URLEncoder.encode(next.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
			
			//... need to put in ampersand IF there is another record coming
			if (iter.hasNext()) {
				URL.append("&");
			}
			
		}
		
		//... get string for url
		String URLString = URL.toString();
		
		//... encode spaces
		URLString = URLString.replace(" ", "%20");
		
		logger.debug("Encoded URL :  " + URLString);
		
		try {
			
			// This encodes and decodes as UTF-8, so the URL is unchanged whatever the platform
			// default charset. Any exception returns the space-escaped string.
			return new String(URLString.getBytes("UTF-8"),"UTF-8");
		}
		catch(Exception e) {

			//... if exception don't do it.
			return URLString;
		}	

	}

	/**
	 * Constructor that takes the basic info from the arguments passed in
	 *   
	 * @param protocol
	 * @param urlBase
	 * @param path
	 * 
	 **/
	public CampaignJSONHttpClient(String protocol, String urlBase, String path) {
		
		// Any argument left null is read from the bundle each time the URL is built.
		this.path = path;
		this.URLBase = urlBase;
		this.protocol = protocol;
	}


    /**
     * Method to build and return the URL to pass to the post method
     *   - pass in the list of parameters / arguments 
     * 
     * @return
     */
    public  String formatURL(Hashtable<String,String> args) {
        
        // Same construction as formatURL(), over the given table; get and post pass the field, so
        // both forms build the same URL.
        StringBuffer URL = new StringBuffer ( getProtocol() + getURLBase() +
                                             ((getPath().startsWith("/")) ? "" : "/") + getPath());
        
        //... add question mark to signify query parms
        if (!args.isEmpty())  URL.append("?");
        
        //... add portion with the parameters
        Iterator<Entry<String, String>> iter = args.entrySet().iterator();
        
        while(iter.hasNext()) {
            
            Entry<String, String> next = iter.next();
            
            URL.append(next.getKey() + "=" + URLEncoder.encode(next.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
            
            //... need to put in ampersand IF there is another record coming
            if (iter.hasNext()) {
                URL.append("&");
            }
            
        }
        
        //... get string for url
        String URLString = URL.toString();
        
        //... encode spaces
        URLString = URLString.replace(" ", "%20");
        
        logger.debug("Encoded URL :  " + URLString);
        
        try {
            
            return new String(URLString.getBytes("UTF-8"),"UTF-8");
        }
        catch(Exception e) {

            //... if exception don't do it.
            return URLString;
        }   

    }

    
    
    
	/**
	 * Method to post a URL to a server.  Returns the result as a String
	 * 
	 * @param URL
	 * @return
	 */
	private String postURLtoServer(String URL) throws Exception {
		
		logger.debug(" In postURLtoServer() :   URL : " +URL);
        logger.debug("Creating post() method :");
		
		// Create a method instance.
	    PostMethod method = new PostMethod(URL);
	    
	    logger.debug("Creating client :");
	    HttpClient client = new HttpClient();
	    
	    String response = "NO_RESPONSE";
	    
	    // The handler retries up to 3 times on recoverable transport errors, and never resends a
	    // request that was already fully sent.
	    logger.debug("Setting retry handler :");
	    
	    // Provide custom retry handler is necessary
	    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	    		        new DefaultHttpMethodRetryHandler(3, false));
        
	    try {
	    	
	    	logger.debug("executing post method  :");
	      // Any status other than 200 becomes a plain Exception, which get and post turn into an
	      // empty string.
	      int statusCode = client.executeMethod(method);
	      
	      //... if it's not ok throw exception
	      if (statusCode != HttpStatus.SC_OK) {
	        logger.error("Method failed: " + method.getStatusLine());
	        
	        throw new Exception("Method failed: " + method.getStatusLine());       
	      }

	      // Read the response body.
	      byte[] responseBody = method.getResponseBody();

	      // Deal with the response.
	      // Use caution: ensure correct character encoding and is not binary data
	      response = new String(responseBody, "UTF-8");
	      
	      logger.info("Response from post method :  ");
	      logger.info(response);
	      
	      

	    } catch (HttpException e) {
	    	
	      logger.error("Fatal protocol violation: ");
	      e.printStackTrace();
	      // The exception is rethrown after logging, and the finally block still releases the
	      // connection.
	      throw e;		
	    } catch (IOException e) {
	    	
	      logger.error("Fatal transport error: ");
	      e.printStackTrace();
	      throw e;
	    } finally {
	      // Release the connection.
	      method.releaseConnection();
	    }  
		
	    return response;
		
	}

	/**
	 * Method to get a URL from a server.  Returns the result as a String
	 * 
	 * @param URL
	 * @return
	 */
	private String getURLfromServer(String URL) throws Exception {
		
		logger.debug(" In getURLfromServer() :   URL : " +URL);
        logger.debug("Creating post() method :");
		
		// Create a method instance.
	    GetMethod method = new GetMethod(URL);
	    
	    logger.debug("Creating client :");
	    HttpClient client = new HttpClient();
	    
	    String response = "NO_RESPONSE";
	    
	    logger.debug("Setting retry handler :");
	    
	    // Provide custom retry handler is necessary
	    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	    		        new DefaultHttpMethodRetryHandler(3, false));
        
	    try {
	    	
	    	logger.debug("executing get method  :");
	      int statusCode = client.executeMethod(method);
	      
	      //... if it's not ok throw exception
	      if (statusCode != HttpStatus.SC_OK) {
	        logger.error("Method failed: " + method.getStatusLine());
	        
	        throw new Exception("Method failed: " + method.getStatusLine());       
	      }

	      // Read the response body.
	      byte[] responseBody = method.getResponseBody();

	      // Deal with the response.
	      // Use caution: ensure correct character encoding and is not binary data
	      response = new String(responseBody, "UTF-8");
	      
	      logger.info("Response from get  method :  ");
	      logger.info(response);
	      
	      

	    } catch (HttpException e) {
	    	
	      logger.error("Fatal protocol violation: ");
	      e.printStackTrace();
	      throw e;		
	    } catch (IOException e) {
	    	
	      logger.error("Fatal transport error: ");
	      e.printStackTrace();
	      throw e;
	    } finally {
	      // Release the connection.
	      method.releaseConnection();
	    }  
		
	    return response;
		
	}

	/**
	 * Method to post the current arguments to the service URL.
	 * 
	 * @return - String response, or an empty string on failure
	 */
	public String post() {
		
		try {
			
            logger.info("In " + this.getClass().getCanonicalName() + "#" + 
                    		" postCallout : ");
            logger.info("    Parameters : ");      
			
			//... list out parameters to log file
			Iterator<Entry<String, String>> iter = args.entrySet().iterator();
			
			while(iter.hasNext()) {
				
				Entry<String, String> next = iter.next();
				
				logger.info(next.getKey() + "=" + next.getValue());
				
			}			

			
			//... format the URL
			String URL = formatURL(args);
			// The arguments travel only in the query string; the POST has no request body.
			String response = postURLtoServer(URL);
			
			logger.info(response);
			
			return response;	
			
		}
		catch(Exception ex) {

			logger.error("Exception thrown in  :" + this.getClass().getCanonicalName() + "#post()", ex);
			
			// A failure and an empty response body both come back as an empty string.
			return new String("");
		}

	}
	
	/**
	 * Method to send a get request with the current arguments to the service URL.
	 * 
	 * @return - String response, or an empty string on failure
	 */
	public String get() {
		
		try {
			
            logger.info("In " +  this.getClass().getCanonicalName() + "#get : ");
            logger.info("    Parameters : ");      
			
			//... list out parameters to log file
			Iterator<Entry<String, String>> iter = args.entrySet().iterator();
			
			while(iter.hasNext()) {
				
				Entry<String, String> next = iter.next();
				
				logger.info(next.getKey() + "=" + next.getValue());
				
			}			

			
			//... format the URL
			String URL = formatURL(args);
			String response = getURLfromServer(URL);
			
			logger.info(response);
			
			return response;	
			
		}
		catch(Exception ex) {

			logger.error("Exception thrown in  :" + this.getClass().getCanonicalName() + "#get()", ex);
			
			return new String("");
		}

	}
	
	/**
	 * Constructor that takes the basic info from the arguments passed in
	 *   
	 * @param urlBase
	 * @param path
	 * 
	 **/
	public CampaignJSONHttpClient(String urlBase, String path) {
		
		// protocol stays null, so getProtocol reads it from the bundle on every call.
		this.path = path;
		this.URLBase = urlBase;		
	}

	/**
	 * Constructor that takes the basic info from the arguments passed in
	 *   
	 * @param args
	 * @param path
	 * 
	 **/
	public CampaignJSONHttpClient(Hashtable<String,String> args, String path) {
		
		// protocol and URLBase stay null and come from the bundle when the URL is built. The table
		// is shared with the caller.
		this.args = args;
		this.path = path;	
	}

	/**
	 * Static method to return property
	 * 
	 * @param key
	 * @return
	 */
	public static String getResource(String key) {
		
		return RESOURCE_BUNDLE.getString(key);		
	}
	
	/**
	 * Default constructor , fills protocol, URL base and path from properties
	 */
	public CampaignJSONHttpClient() {
		
		// Each field is still null here, so each getter reads its value from the bundle once and
		// the setter stores it; later calls skip the bundle. A missing key makes construction
		// throw MissingResourceException.
		setProtocol(getProtocol());
		setURLBase(getURLBase());		
		setPath(getPath());		
	}
	
	 public static void main(String[] args) {
		 
		 try {	

			    CampaignJSONHttpClient client = new CampaignJSONHttpClient();
				CampaignJSONHelper helper = new CampaignJSONHelper();
				// With this single argument the URL ends in "?campaignType=immutable".
				client.addArgument("campaignType","immutable");			
				
				String response = client.get();			
				logger.error("Converting response to json");
				
				// get returns an empty string on failure, so parsing is attempted even then. If
				// getCampaignFeed throws, the same response is handed to getCampaignElement.
				try {							
					helper.getCampaignFeed(response);				
					
				}
				catch(Exception ex) {				

					logger.error(ex);
					helper.getCampaignElement(response);				
				}			

			}
			catch(Exception ex) {			
				
				ex.printStackTrace();		
			}
		 
	 }
}
