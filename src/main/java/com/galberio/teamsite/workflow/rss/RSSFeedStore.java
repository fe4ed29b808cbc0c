/*
 * Writes text files either below a configured base directory or at a given absolute path. The base
 * directory is chosen from os.name in a static initialiser, so it is fixed when the class loads.
 * writeFile either maps a URL-style relative path to a file name with makeFullPath or uses the
 * path as given. createFile then makes any missing directories and the empty file before the
 * content is written. checkFile is a separate existence test that writeFile does not use.
 */
package com.galberio.teamsite.workflow.rss;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class RSSFeedStore {
	protected static Logger logger = Logger.getLogger(RSSFeedStore.class);
	
	
	protected static final String BUNDLE_NAME = "com.galberio.teamsite.workflow.rss.client";
	
	protected static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final String fileSep = File.separator;
	
	/**
	 * Shared by every instance; the static block below sets it once and makeFullPath reads it.
	 */
	private static String baseDir = "";
		
	private static String getBaseDir() {
		logger.info("Getting base directory : ");
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") > -1) {
			logger.info("OS is windows : "+OS+" : base dir = "+getResource("com.galberio.teamsite.workflow.rss.basedir.windows"));	
			return(getResource("com.galberio.teamsite.workflow.rss.basedir.windows"));
		}
		else {
			logger.info("OS is unix : "+OS+" : base dir = "+getResource("com.galberio.teamsite.workflow.rss.basedir.unix"));	
			return(getResource("com.galberio.teamsite.workflow.rss.basedir.unix"));
		}
	}
	
	static {
		baseDir = getBaseDir();
	}
	
	public RSSFeedStore(){
		
	}
	
	/**
	 * Steps in order: slashes become the platform separator, the path is URL-decoded, and the base
	 * directory is prefixed with nothing between them. Every comma in the whole string then
	 * becomes an underscore, and ".html" is appended unless ".htm" appears after position 0.
	 * Decoding before the comma swap means an encoded %2C also ends up as "_". Example with base
	 * "/data" on Unix: main's path becomes "/data/Press Releases/Archive/2015/Q1/Elite Example
	 * Driver Group Grows to More Than 7_800.html".
	 */
	public String makeFullPath(String relativePath) {
		logger.info("In makeDir : "+" file path = "+relativePath);
		String fullPath = new String(baseDir+URLDecoder.decode(relativePath.replace("/", fileSep)));	
		fullPath = fullPath.replaceAll(",", "_");
		logger.info("In makeDir : "+" file path after adjustment = "+fullPath);
		// lastIndexOf also matches ".html", so a name ending in either extension is left
		// unchanged.
		if(fullPath.lastIndexOf(".htm") > 0){
			logger.info("Path has htm or html extension already");
		}
		else {
			fullPath = fullPath +".html";
		}
		logger.info("Path after final adjustment : "+" "+fullPath);
		return(fullPath.toString());		
	}
	
	
	/**
	 * An existing file is returned untouched, and writeFile then overwrites it. Otherwise the
	 * parent of the absolute path is created with mkdirs when it is missing, and then the empty
	 * file is created with createNewFile. A false result from either step becomes a
	 * FileNotFoundException naming the path that failed.
	 */
	public File createFile(String filePath) throws Exception{
		logger.info("In createFile : "+" path = "+filePath);
		try{			
			File thisFile = new File(filePath);
			if(thisFile.exists()) {
				logger.info("Path "+filePath+" exists already");
			}
			else{
				logger.info("Path "+filePath+" will be created "); 
				File dirPath = thisFile.getAbsoluteFile().getParentFile();
				if(dirPath == null || !dirPath.exists()) {
					logger.info("directory path "+dirPath.getAbsolutePath()+" will be created : ");
					boolean pathCreated = dirPath.mkdirs();
					if(!pathCreated) {
						logger.info("New directory : "+dirPath.getAbsolutePath()+" not created ");
						throw new FileNotFoundException(dirPath.getAbsolutePath());
					}
					else {
						logger.info("New directory : "+dirPath.getAbsolutePath()+" created ");
						boolean fileCreated = thisFile.createNewFile();
						if(!fileCreated) {
							logger.info("New File : "+filePath+" not created ");	
							throw new FileNotFoundException(filePath);
						}
						logger.info("New File : "+filePath+" created ");
					}
				}
				else {
					logger.info("directory path "+dirPath.getAbsolutePath()+" exists : ");
					boolean fileCreated = thisFile.createNewFile();
					if(!fileCreated) {
						logger.info("New File : "+filePath+" not created ");	
						throw new FileNotFoundException(filePath);
					}
					logger.info("New File : "+filePath+" created ");
				}
			}
			return(thisFile);
		}
		catch(Exception ex) {
			logger.error(ex);
			throw(ex);
		}			
	}
	
	/**
	 * File.exists is also true for a directory, so this reports any filesystem entry at the path.
	 */
	public boolean checkFile(String filePath) throws Exception{
		logger.info("In checkDir() : "+" file path = "+filePath);
		File checkFile = new File(filePath);
		if(checkFile.exists()) {
			logger.info("File "+filePath+" exists : ");
			return(true);
		}
		else {
			logger.info("File "+filePath+" does not exist : ");
			return(false);
		}
	}
	
    /**
     * When isRelative is true, the path goes through makeFullPath first. FileWriter truncates an
     * existing file and writes UTF-8. A failed write or close throws.
     */
    public void writeFile(String path, String content, boolean isRelative) throws Exception {
    	logger.info("In writeFile : "+" path = "+path+" : path is relative = "+isRelative);
    	try{
    		File contentFile;
    		if(isRelative){
    			String fullPath = makeFullPath(path);
    			contentFile = createFile(fullPath);
    		}
    		else {
    			contentFile = createFile(path);
    		}

    		// The writer stays null until the FileWriter opens, so the finally block only closes a
    		// writer that was created.
    		BufferedWriter writer = null;
    		try {
    		    writer = new BufferedWriter(new FileWriter(contentFile, StandardCharsets.UTF_8));
    		    writer.write(content);
    		} catch ( IOException e ) {
    			logger.error(e);
    			throw e;
    		} finally {
    		    // An exception from close replaces one already thrown by write, and the outer
    		    // catch logs it a second time before rethrowing it.
    		    try {
    		        if ( writer != null)
    		        	writer.close( );
    		    } catch ( IOException e ) {
    		    	logger.error(e);
    		    	throw e;
    		    }
    		}
    	}
    	catch(Exception ex) {
    		logger.error(ex);
    		throw(ex);
    	}
	}
    
    /**
     * The path is taken as complete, with no base directory, decoding or .html suffix;
     * RSSFeedReader.processFeed uses this form.
     */
    public void writeFile(String path, String content) throws Exception {

    	writeFile(path, content, false);
    }
    
	/**
	 * Sends a sample relative path through makeFullPath, so the test file lands under the base
	 * directory as in the makeFullPath example.
	 */
	public static void main(String args[]) {
	try {

		logger.info("In main : ");
		RSSFeedStore store = new RSSFeedStore();
		store.writeFile("/Press+Releases/Archive/2015/Q1/Elite+Example+Driver+Group+Grows+to+More+Than+7%2C800", "This is a test!!!", true);
		} catch (Exception ex) {
			ex.printStackTrace();
			}
	}
	
	public static String getResource(String key){
		return(RESOURCE_BUNDLE.getString(key));
	}
}
