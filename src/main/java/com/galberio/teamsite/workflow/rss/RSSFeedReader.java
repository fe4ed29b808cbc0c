/*
 * Downloads a syndication feed with the ROME library and saves it as an XML file. processFeed
 * takes the URL from getUrlString and parses the response into a SyndFeed. It then writes the feed
 * back out as text and hands that text to RSSFeedStore.writeFile, using the path from
 * getRssFilePath. Both getters fall back to keys in the client resource bundle when their field is
 * null or empty, so a reader made with the no-argument constructor runs entirely from
 * configuration. getURLs and getLinkBase read a feed that is already parsed, and processFeed does
 * not call them.
 */
package com.galberio.teamsite.workflow.rss;

import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class RSSFeedReader {
			
	protected static Logger logger = Logger.getLogger(RSSFeedReader.class);
	
	protected static final String BUNDLE_NAME = "com.galberio.teamsite.workflow.rss.client";
	
	/**
	 * Loaded when the class initialises, so a missing bundle stops the class from loading;
	 * getResource throws MissingResourceException for an absent key.
	 */
	protected static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);	
	
	private static final String fileSep = File.separator;

   private URL feedURL;
   private SyndFeed feed; 
   private String urlString = "";   
   private String rssFilePath = "";
   
	public String getRssFilePath() {
		// The default is computed once and stored in the field, so later calls return the same
		// path. Any os.name containing "win", in any case, picks the Windows base directory.
		// Example: a basedir value "/data" and a filename "feed.xml" on Linux give
		// "/data/feed.xml".
		if(rssFilePath == null || rssFilePath.equals("")) {
			String OS = (System.getProperty("os.name")).toLowerCase();
			if (OS.indexOf("win") > -1) {
				logger.info("Using Windows default file path");
				rssFilePath = getResource("com.galberio.teamsite.workflow.rss.basedir.windows")+fileSep+getResource("com.galberio.teamsite.workflow.rss.filename");
			}
			else {
				logger.info("Using Unix default file path");
				rssFilePath = getResource("com.galberio.teamsite.workflow.rss.basedir.unix")+fileSep+getResource("com.galberio.teamsite.workflow.rss.filename");
			}
			
		}
		logger.info("In getRssFilePath: " + " returning value = "+rssFilePath);
		return rssFilePath;
	}


	public void setRssFilePath(String rssFilePath) {
		this.rssFilePath = rssFilePath;
	}


	public String getUrlString() {
		logger.info("In getURLString");
		if(urlString == null || urlString.equals("")) {
			logger.info("Returning : "+"http://"+getResource("com.galberio.teamsite.workflow.rss.feedburner.urlbase")+"/"+getResource("com.galberio.teamsite.workflow.rss.feedburner.path"));
			return "http://"+getResource("com.galberio.teamsite.workflow.rss.feedburner.urlbase")+"/"+getResource("com.galberio.teamsite.workflow.rss.feedburner.path");
		}
		return urlString;
	}


	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}


	public void processFeed() throws Exception{
		logger.info("In processFeed:");
		try {
			logger.info("Getting RSS feed : ");
			// getUrlString runs once here, so a URL given through the setter or a constructor
			// takes precedence over the bundle default.
			URL feedUrl = new URL(getUrlString());		
			SyndFeedInput input = new SyndFeedInput();
			SyndFeed feed;
			// XmlReader works out the character encoding from the HTTP headers and the XML prolog;
			// try-with-resources closes the stream even when build throws on malformed XML.
			try (XmlReader reader = new XmlReader(feedUrl)) {
				feed = input.build(reader);
			}
			RSSFeedStore store = new RSSFeedStore();
			StringWriter writer = new StringWriter();
			// The file holds the parsed and reserialised feed text, not the raw response bytes.
			SyndFeedOutput output = new SyndFeedOutput();
			output.output(feed, writer);		
			// The two-argument writeFile treats the path as complete, so the base directory and
			// the .html suffix from makeFullPath are not applied.
			store.writeFile(getRssFilePath(), writer.toString());
			logger.info(writer.toString());	
		}
		catch(Exception ex) {
			logger.error(ex);
			throw(ex);
		}
	}
	

   /**
    * Returns one URI per entry in feed order, with duplicates kept.
    */
   public ArrayList<String> getURLs(SyndFeed feed){
	   logger.info("In getURLs() : ");
       ArrayList<String> urlList = new ArrayList<String>();
       List<SyndEntryImpl> entryList = feed.getEntries();
       SyndEntryImpl nextEntry = null;

       for (Iterator<SyndEntryImpl> i = entryList.iterator();i.hasNext();)
       {
           nextEntry = i.next();
		   logger.info("Got URI : "+nextEntry.getUri());
           urlList.add(nextEntry.getUri());
       }

       return urlList;
   }
   
   public String getLinkBase(SyndFeed feed) {
	   logger.info("In getLinkBase : ");
	   logger.info("Returning : "+feed.getLink());
	   return feed.getLink();
   }
   

   public RSSFeedReader() {
   
   }

   public RSSFeedReader(String urlString, String rssFilePath) {
      this.urlString = urlString;
      this.rssFilePath = rssFilePath;
   }


   /**
    * With exactly one argument, that argument is the feed URL; with none or several, the bundle
    * default is used. The usage text prints only when processFeed threw.
    */
   public static void main(String[] args) {
       boolean ok = false;
       try {
    	  if (args.length==1) {
           RSSFeedReader test = new RSSFeedReader(args[0]);
           test.processFeed();
           ok = true;
    	  }
    	  else {
    		  RSSFeedReader test = new RSSFeedReader();
    		  test.processFeed();
    		  ok = true;
    	  }    		  
       }
       catch (Exception ex) {
           ex.printStackTrace();
           System.out.println("ERROR: "+ex.getMessage());
       }

      if (!ok) {
          System.out.println();
          System.out.println("FeedReader reads and prints any RSS/Atom feed type.");
          System.out.println("The first parameter must be the URL of the feed to read.");
          System.out.println();
      }
   }

	public RSSFeedReader(String urlString) {
		this.urlString = urlString;
	}

	public static String getResource(String key){
		return(RESOURCE_BUNDLE.getString(key));
	}
}
