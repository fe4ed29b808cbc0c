package com.galberio.teamsite.workflow.httpclient;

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
 *  Purpose :  Provide a client for making HTTP based AutoTagger web service calls.
 *
 */
public class AutoTaggerHttpClient   {

	//: .. log4j logger
	protected static Logger logger = Logger.getLogger(AutoTaggerHttpClient.class);
	
	//: .. properties bundle
	static protected final String BUNDLE_NAME = "com.galberio.teamsite.workflow.httpclient.client";	
	/**
	 * The bundle is loaded once when the class initialises. If it cannot be found, getBundle
	 * throws MissingResourceException and the class cannot be used at all.
	 */
	protected final static ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle(BUNDLE_NAME);
	
	// ... list of query parameters
	protected Hashtable<String,String> args = new Hashtable<String,String>();
	
	// ... path of request
	protected String path ="";

	
	protected String URLBase = "";
	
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
		// This stores the caller's table itself, so later addArgument, deleteArgument and
		// resetArguments calls change the caller's table too. A null table makes formatURL()
		// throw, and makes get and post return an empty string.
		this.args = args;
	}

	/**
	 * Return either the URLBase from properties or set by the user via setURLBase() method
	 *     
	 * @return URLBase
	 */
	public  String getURLBase() {
		
		//... if it's null or empty get from properties
		if ((URLBase == null) || URLBase.equals("")) {
			// Both null and the empty string fall back to the bundle. getString throws
			// MissingResourceException if the key is absent.
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.autotagger.urlbase");
		}
		
		//... return  value from java call
		return URLBase;
	}


	/**
	 * Return path of  request
	 *   
	 * @return path
	 */
	public  String getPath() {
	
		//... if it's null or empty get from properties
		if ((path == null)  || path.equals("")) {
			// Same fallback rule as getURLBase: null or empty means the bundle value is used.
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.autotagger.path");
		}
		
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
		
		// This clears the table in place, so a table handed to setArgs or the constructor is
		// emptied for its owner too.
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
		
		StringBuffer URL = new StringBuffer ( ((getURLBase().startsWith("http")) ? "" : "http://") +getURLBase() +
				                             ((getPath().startsWith("/")) ? "" : "/") + getPath());
		
		//... add question mark to signify query parms
		if (!args.isEmpty())  URL.append("?");
		
		//... add portion with the parameters
		Iterator<Entry<String, String>> iter = args.entrySet().iterator();
		
		// Parameters come out in Hashtable iteration order, not insertion order. Values are
		// URL-encoded as UTF-8, a space as %20; keys are appended as given. For example,
		// {q="a b"} gives "?q=a%20b".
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
			
			// This encodes and decodes the bytes as UTF-8, so the URL comes back unchanged whatever
			// the platform default charset. On any exception the space-escaped string is returned
			// instead.
			return new String(URLString.getBytes("UTF-8"),"UTF-8");
		}
		catch(Exception e) {

			//... if exception don't do it.
			return URLString;
		}	

	}


    /**
     * Method to build and return the URL to pass to the post method
     *   - pass in the list of parameters / arguments 
     * 
     * @return
     */
    public  String formatURL(Hashtable<String,String> args) {
        
        // This builds the URL the same way as formatURL(), but over the given table instead of the
        // field. get and post pass the field, so both forms produce the same URL.
        StringBuffer URL = new StringBuffer ( ((getURLBase().startsWith("http")) ? "" : "http://") +getURLBase() +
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
	    
	    // This retries up to 3 times on recoverable transport errors; false means a request that
	    // was already fully sent is not retried.
	    logger.debug("Setting retry handler :");
	    
	    // Provide custom retry handler is necessary
	    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
	    		        new DefaultHttpMethodRetryHandler(3, false));
        
	    try {
	    	
	    	logger.debug("executing post method  :");
	      // Any status other than 200, including other 2xx and 3xx codes, becomes a plain
	      // Exception, which get and post turn into an empty string.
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
	      // connection on every path.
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
			// The arguments travel only in the query string; the POST sends no request body.
			String response = postURLtoServer(URL);
			
			logger.info(response);
			
			return response;	
			
		}
		catch(Exception ex) {

			logger.error("Exception thrown in  :" + this.getClass().getCanonicalName() + "#post()", ex);
			
			// Every failure, including a non-200 status, yields an empty string, so a caller
			// cannot tell a failure from an empty response body.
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
	public AutoTaggerHttpClient(String urlBase, String path) {
		
		// args starts empty, so the URL carries no query string until arguments are added.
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
	public AutoTaggerHttpClient(Hashtable<String,String> args, String path) {
		
		// URLBase keeps its empty default, so getURLBase reads it from the bundle. The table is
		// shared with the caller, as in setArgs.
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
	 * Default constructor , does nothing
	 */
	public AutoTaggerHttpClient() {
		
	}
	
	public static void main(String[] args) {

		
		try {

			AutoTaggerHttpClient client = new AutoTaggerHttpClient(getResource("com.galberio.teamsite.workflow.autotagger.urlbase") , "/iw-cc/metatagger.iwov");
			
			
			client.get();
			
		}
		catch(Exception ex) {			
			
			ex.printStackTrace();		
		}
		
		
		
	}

	
}
