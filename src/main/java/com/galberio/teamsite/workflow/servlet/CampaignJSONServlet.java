/*
 * Serves static campaign JSON files from the web application. service first checks the request
 * against expectedParameterMap through validateRequest. When a parameter is missing or has a value
 * outside its allowed list, validateRequest writes an XML error built by buildXMLResponse and the
 * request stops there. Only a valid request reaches processRequest, which streams the JSON file
 * for each requested campaign type as plain text. The resource bundle is loaded, but getResource
 * is not called within this class.
 */
package com.galberio.teamsite.workflow.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CampaignJSONServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(CampaignJSONServlet.class);	
    
	protected static final String BUNDLE_NAME = "com.galberio.teamsite.workflow.servlet.client";
	
	protected static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    /**
     * Maps each required parameter name to its allowed values; validateRequest checks every entry.
     */
    public Map<String, String[]> expectedParameterMap(){
	Map<String, String[]> expectedParameterMap = new HashMap<String, String[]>();

	String[] campaignTypeValues = {"mutable", "immutable"};

	expectedParameterMap.put("campaignType", campaignTypeValues);
		 
	return(expectedParameterMap);
    }
    
    @Override
    public void service(HttpServletRequest sRequest, HttpServletResponse sResponse) {
	// For a valid request nothing is written until processRequest runs, and the Boolean it returns
	// is ignored here.
	if(validateRequest(sRequest, sResponse)){
	    processRequest(sRequest, sResponse);
	}	

    }
    

    public Boolean processRequest(HttpServletRequest sRequest, HttpServletResponse sResponse) {

		
		logger.error("Servlet has been called.");
    	logger.error("Servlet query: "+sRequest.getQueryString());
    	
	Boolean bSuccessful = true;	
	String strResponseMessage = "Request has been processed successfully.";
    	Document docResponseData = DocumentHelper.createDocument();
    	docResponseData.addElement("responseDataRoot");

    	// Validation compares only the first raw value, so "mutable,immutable" sent as one value
    	// fails there. For ?campaignType=mutable&campaignType=bogus, both validation and
    	// getParameter see only "mutable".
    	String[] campaignTypes = sRequest.getParameter("campaignType").split(",");
    	
    	try{
    		sResponse.setContentType("text/plain");	
    		for(int i=0;i<campaignTypes.length;i++){
    			String fName = "";
    			logger.error("Simulating campaign type web service feed for : " + campaignTypes[i]);
    			// Any value other than "mutable" serves immutable.json.
    			if(campaignTypes[i].equals("mutable")){
    				fName = "/ccpro/mutable.json";
    			}
    			else {
    				fName = "/ccpro/immutable.json";
    			}
    			logger.error("getting outputstream");
    			PrintWriter out = sResponse.getWriter();
    			
    			logger.error("getting context");
    			ServletContext cntxt = getServletContext();

    			logger.error("getting input stream from file : "+fName); 
    			logger.error("Real path is : "+cntxt.getRealPath(fName)); 

    			// getResourceAsStream returns null when the file is absent from the web
    			// application; the response body then stays empty and the result is still true.
    			InputStream ins = cntxt.getResourceAsStream(fName);
    			try {
    				if (ins != null) {
    					InputStreamReader isr = new InputStreamReader(ins);
    					BufferedReader reader = new BufferedReader(isr);
    					String line = "";
    					while ((line = reader.readLine()) != null) {
    						logger.error("Writing to output : "+line);
    						out.println(line);
    					}
    				}
    			} catch ( Throwable t ) {
    				logger.error("Something wrong with output of file "+fName,t);
    			} finally {

    				// The writer is closed after each file, which ends the response body.
    				out.close();
    				if (ins != null) {
    					ins.close();
    				}
    			}
    		}
    	}
    	catch(Exception e){
    		bSuccessful = false;
    		logger.error(e);
    	}
    	return(bSuccessful);	
    }

    public static String getResource(String key){
		return(RESOURCE_BUNDLE.getString(key));
    }
    
    private boolean validateRequest(HttpServletRequest sRequest, HttpServletResponse sResponse){

    	boolean bValidRequest = true;
    	Map<String, String[]> expectedParameterMap = expectedParameterMap();
    	// getParameterMap gives each parameter name's values as a String array.
    	Map<String, String[]> requestedParameterMap = sRequest.getParameterMap();

    	if (expectedParameterMap.size() > 0){
    		String strResponseMessage = "Missing parameters or unexpected values.";
	    	Document docResponseData = DocumentHelper.createDocument();
	    	Element responseDataRoot = docResponseData.addElement("responseDataRoot");
    		// Every expected parameter is checked before any response is written, so one error
    		// response can list several problems.
    		Iterator iterator = expectedParameterMap.entrySet().iterator();

    		while(iterator.hasNext()){
    			Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iterator.next();
    			if(!requestedParameterMap.containsKey(entry.getKey())){
    				bValidRequest = false;
    				responseDataRoot.addElement("missingParameter").setText(entry.getKey());
    			}
    			else {
    				if(entry.getValue() != null){
    					List expectedValues = Arrays.asList(entry.getValue());
    					List requestedValues = Arrays.asList(requestedParameterMap.get(entry.getKey().toString()));
    					// Only the first supplied value is compared with the allowed list. For
    					// example, campaignType=other adds a possibleValues element whose text is
    					// "[mutable, immutable]".
    					if(expectedValues.size() > 0 && requestedValues.size() > 0){
    						if(!expectedValues.contains(requestedValues.get(0))) {
    							bValidRequest = false;
    							responseDataRoot.addElement("possibleValues").addAttribute("relatedParameter", entry.getKey()).setText(expectedValues.toString());
    						}
    					}
    					else {
    						// A missingValue element is added only when both the allowed list and
    						// the supplied value array are empty.
    						if(expectedValues.size() == 0 && requestedValues.size() == 0) {
        						bValidRequest = false;
        						Element e = responseDataRoot.addElement("missingValue");
    	    					e.setText("This parameter must have a non empty value.");
    	    					e.addAttribute("relatedParemeter", entry.getKey());
        					}
    					}
    				}
    			}
    		}

    		// The error XML goes to the response, and service then skips processRequest because
    		// this method returns false.
    		if(!bValidRequest){
    			writeResponse(buildXMLResponse(this.getServletName(), strResponseMessage, docResponseData, false), sResponse);
    		}

    	}

    	return (bValidRequest);
    }

    private void writeResponse(String strOutput, HttpServletResponse sResponse) {
		try{
    		sResponse.getWriter().print(strOutput);
    	}
    	catch(IOException e){
    		logger.error("Cannot write the response."); 
    		e.printStackTrace();
    	}
    }

    /**
     * Builds a servletResponse root with action, response (SUCCESS or ERROR), responseMessage and
     * responseData children. The given document's root element is attached under responseData when
     * a document is passed.
     */
    protected String buildXMLResponse(String strAction, String strResponseMessage, Document docResponseData, boolean successful){
    	Document docXMLResponse = DocumentHelper.createDocument();
		Element elServletResponse = docXMLResponse.addElement("servletResponse");
		elServletResponse.addElement("action").setText(strAction);
		elServletResponse.addElement("response").setText(successful ? "SUCCESS" : "ERROR");
		elServletResponse.addElement("responseMessage").setText(strResponseMessage);
		Element elServletResponseData = elServletResponse.addElement("responseData");
		if(docResponseData != null){
			elServletResponseData.add(docResponseData.getRootElement());
		}
		// Both branches log the message at error level.
		if(successful){
    		logger.error(strResponseMessage); 
    	}
    	else {
    		logger.error(strResponseMessage); 
    	}
    	return(docXMLResponse.asXML());
    }
    
}
