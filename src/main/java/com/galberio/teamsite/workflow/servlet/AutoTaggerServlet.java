/*
 * Handles a request that carries a comma-separated dcrPaths parameter by logging each path. It
 * returns a success flag, a message and an empty response document in an Object array. setLogger
 * passes this class's logger to the inherited setLogger.
 */
package com.galberio.teamsite.workflow.servlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class AutoTaggerServlet extends GenericServlet{
    private static Logger logger = Logger.getLogger(AutoTaggerServlet.class);	

    public void setLogger(){
	setLogger(logger);
    }
            
    public Map<String, String[]> expectedParameterMap(){
	Map<String, String[]> expectedParameterMap = new HashMap<String, String[]>();

	// An empty array lists no allowed values, so only the parameter's name is declared.
	String[] dcrPathValues = {};

	expectedParameterMap.put("dcrPaths", dcrPathValues);
		 
	return(expectedParameterMap);
    }

    public Object[] processRequest(HttpServletRequest sRequest) {

	logger.info("Servlet has been called.");
    	logger.info("Servlet query: "+sRequest.getQueryString());
    	
	boolean bSuccessful = true;	
	String strResponseMessage = "Request has been processed successfully.";
    	Document docResponseData = DocumentHelper.createDocument();
    	docResponseData.addElement("responseDataRoot");

    	// The value is split on commas, so "a.xml,b.xml" yields two paths; the loop below only
    	// logs them.
    	String[] arrDCRPaths = sRequest.getParameter("dcrPaths").split(",");
    	
    	try{
    		for(int i=0;i<arrDCRPaths.length;i++){
    			logger.info("Simulating autotagging for DCR : " + arrDCRPaths[i]);
    		}

    	}
    	catch(Exception e){
    		bSuccessful = false;
    		strResponseMessage = "Request processing failed.";
    		e.printStackTrace();
    	}
    
    	// Elements are, in order, the success flag, the message and the response document; only
    	// the catch path sets the flag to false.
    	Object[] result = {bSuccessful, strResponseMessage, docResponseData};

    	return(result);
	
    }
    
    
}
