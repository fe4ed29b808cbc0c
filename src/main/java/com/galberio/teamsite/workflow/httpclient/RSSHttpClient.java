/*
 * Builds a URL from a base, a path and a table of query arguments, sends it with Apache Commons
 * HttpClient as a GET or a POST, and returns the response body as UTF-8 text. The base and path
 * come from constructors or setters; when either is null or empty, the getters read a default from
 * the resource bundle. post() and get() log the arguments, call formatURL(args), then a private
 * sender that demands status 200 and always releases the connection. Any failure is logged and
 * turned into an empty string. POST puts the arguments in the query string, not in a request body.
 */
package com.galberio.teamsite.workflow.httpclient;

import com.galberio.teamsite.workflow.rss.RSSFeedStore;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class RSSHttpClient {

	protected static Logger logger = Logger
			.getLogger(RSSHttpClient.class);
	/**
	 * Base name for ResourceBundle.getBundle, resolved on the classpath as a properties file or
	 * bundle class.
	 */
	protected static final String BUNDLE_NAME = "com.galberio.teamsite.workflow.rss.client";

	/**
	 * Loaded once when the class initialises; if the bundle cannot be found, class initialisation
	 * fails and no instance can be created.
	 */
	protected static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Shared by post(), get() and the logging loops. setArgs and the constructor store the
	 * caller's table itself, so later changes to it show up here. Hashtable rejects null keys and
	 * values with a NullPointerException.
	 */
	protected Hashtable<String, String> args = new Hashtable<String, String>();
	/**
	 * An empty or null value makes getPath() fall back to the bundle default; the same rule holds
	 * for URLBase.
	 */
	protected String path = "";
	protected String URLBase = "";

	public void setURLBase(String URLBase) {
		this.URLBase = URLBase;
	}


	public void setArgs(Hashtable<String, String> args) {
		this.args = args;
	}





	/**
	 * ResourceBundle.getString throws MissingResourceException when the fallback key is absent, so
	 * an unset base with no bundle entry fails here.
	 */
	public String getURLBase() {
		if (URLBase != null && !URLBase.equals("")) {
			return URLBase;
		} else {
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.rss.feedburner.urlbase");

		}
	}
	

	protected String getPort() {
		return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.rss.port");
	}


	public String getPath() {
		if (path != null && !path.equals("")) {
			return path;
		} else {
			return RESOURCE_BUNDLE.getString("com.galberio.teamsite.workflow.rss.feedburner.path");

		}
	}

	public void setPath(String path) {
		this.path = path;
	}


	/*
	 * we need to append all parameters to the URL
	 * 
	 */
	public void addArgument(String key, String value) {
		// A repeated key replaces the earlier value, so each key appears once in the query.
		args.put(key, value);
	}


	/*
	 * return a URL that conforms to the HTTP specification
	 */
	public String formatURL() {
		StringBuffer URL = new StringBuffer( 
				(getURLBase().startsWith("http") ? "" : "http://" )
				+ getURLBase() 
				+ (getPath().startsWith("/") ? "" : "/")
				+ getPath());

		String URLString = URL.toString();
		// Only spaces become %20; other characters, such as '+' in a path, pass through unchanged.
		URLString = URLString.replace(" ", "%20");

		logger.debug("Encoded URL :  " + URLString);

		try {

			// Encodes to UTF-8 bytes and decodes them straight back; the catch hands back the
			// string as built if either call throws.
			return new String(URLString.getBytes("UTF-8"), "UTF-8");

		} catch (Exception e) {
			return URLString;
		}
	}



	/*
	 * return a URL that conforms to the HTTP specification
	 */
	public String formatURL(Hashtable<String, String> args) {
		// Same base-and-path rule as formatURL(), followed by a query string built from the given
		// table rather than the field.
		StringBuffer URL = new StringBuffer( 
				(getURLBase().startsWith("http") ? "" : "http://" )
				+ getURLBase() 
				+ (getPath().startsWith("/") ? "" : "/")
				+ getPath());



		// "?" is added only for a non-empty table, so no arguments gives a bare URL; a null table
		// throws here.
		if (!args.isEmpty()) {
			URL.append("?");
		}

		Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> next = iter.next();
			// Values are URL-encoded as UTF-8 (a space as %20), keys are not, and pairs follow
			// Hashtable iteration order, not insertion order.
			URL.append(next.getKey() + "=" + URLEncoder.encode(next.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
			// "&" goes only between pairs, so no trailing separator is left; {q="a b", n="1"} can
			// give "?q=a%20b&n=1" or "?n=1&q=a%20b", depending on the table order.
			if (iter.hasNext()) {
				URL.append("&");
			}
		}

		String URLString = URL.toString();
		// At this point only the base, the path and the keys can still hold spaces, since the
		// values are already encoded.
		URLString = URLString.replace(" ", "%20");

		logger.debug("Encoded URL :  " + URLString);

		try {

			return new String(URLString.getBytes("UTF-8"), "UTF-8");

		} catch (Exception e) {
			return URLString;
		}
	}

	/**
	 * Uses a new HttpClient per call. A status other than 200 throws a plain Exception carrying
	 * the status line. HttpException and IOException are logged, printed and rethrown. The finally
	 * block returns the connection whatever happens.
	 */
	private String postURLtoServer(String URL)
			throws Exception {
		logger.debug(" In postURLtoServer() :   URL : " + URL);

		logger.debug("Creating post() method :");

		PostMethod method = new PostMethod(URL);

		logger.debug("Creating client :");

		HttpClient client = new HttpClient();

		String response = "NO_RESPONSE";

		logger.debug("Setting retry handler :");

		// Provide custom retry handler is necessary
		method.getParams()
		.setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));

		try {

			logger.debug("executing post method  :");
			int statusCode = client.executeMethod(method);

			// Any other status, including 201, 204 or a redirect, counts as failure.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: "
						+ method.getStatusLine());
				throw new Exception("Method failed: "
						+ method.getStatusLine());
			}

			// Read the response body.
			byte[] responseBody = method.getResponseBody();

			// Deal with the response.
			// Use caution: ensure correct character encoding and is not binary
			// data
			response = new String(responseBody, "UTF-8");

			logger.info("Response from post method :  ");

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
	 * Same flow as postURLtoServer but with a GET; the success and failure rules are identical.
	 */
	private String getURLfromServer(String URL) throws Exception {

		logger.debug(" In getURLfromServer() :   URL : " + URL);

		logger.debug("Creating post() method :");

		GetMethod method = new GetMethod(URL);

		logger.debug("Creating client :");

		HttpClient client = new HttpClient();

		String response = "NO_RESPONSE";

		logger.debug("Setting retry handler :");

		// Provide custom retry handler is necessary
		method.getParams()
		.setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));

		try {

			// Execute the method.

			logger.debug("executing get method  :");

			int statusCode = client.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: "
						+ method.getStatusLine());
				throw new Exception("Method failed: "
						+ method.getStatusLine());
			}

			// Read the response body.
			byte[] responseBody = method.getResponseBody();

			// Deal with the response.
			// Use caution: ensure correct character encoding and is not binary
			// data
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
	 * Exceptions from URL building or sending are caught here, so callers see "" both on failure
	 * and when the server sends an empty body.
	 */
	public String post() {

		try {


			logger.info("In " + this.getClass().getCanonicalName() + "#"
					+ " postCallout : ");


			logger.info("    Parameters : ");
			Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> next = iter.next();
				logger.info(next.getKey() + "=" + next.getValue());
			}


			// The URL is built from the args field, so arguments must be set before this call.
			String URL = formatURL(args);


			String response = postURLtoServer(URL);

			logger.info(response);

			return response;

		} catch (Exception ex) {
			logger.error("Exception thrown in  :"
					+ this.getClass().getCanonicalName() + "#post()", ex);
			return new String("");
		}
	}

	/**
	 * Same as post() but sends a GET.
	 */
	public String get() {

		try {

			logger.info("In " + this.getClass().getCanonicalName() + "#"
					+ "get : ");


			logger.info("    Parameters : ");
			Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> next = iter.next();
				logger.info(next.getKey() + "=" + next.getValue());
			}


			String URL = formatURL(args);

			String response = getURLfromServer(URL);

			logger.info(response);

			return response;

		} catch (Exception ex) {
			logger.error("Exception thrown in  :"
					+ this.getClass().getCanonicalName() + "#get()", ex);
			return new String("");
		}
	}

	/**
	 * The args field stays an empty table, so the URL has no query unless arguments are added.
	 */
	public RSSHttpClient(String URLBase, String path) {
		this.path = path;
		this.URLBase = URLBase;
	}

	/**
	 * URLBase stays empty here, so the bundle's base is used.
	 */
	public RSSHttpClient(Hashtable<String, String> args, String path) {
		this.args = args;
		this.path = path;
	}


	/**
	 * Throws MissingResourceException for an unknown key.
	 */
	public static String getResource(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
	
	public RSSHttpClient() {
	}


	public static void main(String[] args) {

		try {

			// The '+' signs in the path reach the server as they are, because formatURL changes
			// only spaces.
			RSSHttpClient client = new RSSHttpClient(getResource("com.galberio.teamsite.workflow.rss.pressroom.urlbase"),"/Press+Releases/Archive/2015/Q1/Sample+Release");

			String response = client.get();

			RSSFeedStore store = new RSSFeedStore();

			// If get() failed, response is "" and that empty text is still handed to writeFile.
			store.writeFile("/Press+Releases/Archive/2015/Q1/Sample+Release", response, true);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
}
