/*
 * Base for servlets that answer every request with one XML envelope. service() first calls the
 * subclass's setLogger(), then checks the request parameters against expectedParameterMap(); a
 * failed check writes an ERROR envelope listing the problems and stops there. Otherwise
 * processRequest() supplies a success flag, a message and optional data, which buildXMLResponse()
 * wraps in servletResponse with action (the servlet name), response, responseMessage and
 * responseData children before writeResponse() prints it.
 */
package com.galberio.teamsite.workflow.servlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * To perform basic tasks, or help future an actual servlet implementation 
 *
 */
@SuppressWarnings("serial")
public abstract class GenericServlet extends HttpServlet implements GenericServletInterface {

	private Logger logger;
	
	/**
	 * Overrides the single service entry point, so every HTTP method takes this path; nothing more
	 * is written after a failed validation because validateRequest has already sent the error
	 * envelope.
	 */
	public void service(HttpServletRequest sRequest, HttpServletResponse sResponse){
		setLogger();
		if(validateRequest(sRequest, sResponse)){
			@SuppressWarnings("unchecked")
			Object[] processResult = processRequest(sRequest);
			// The result array needs at least three entries: a non-null Boolean, a String, and a
			// Document or null; otherwise the index, cast or unboxing throws.
			boolean bSuccessful = (Boolean) processResult[0];
			String strResponseMessage = (String) processResult[1];
			Document docResponseData = (Document) processResult[2];
			
			writeResponse(buildXMLResponse(getServletName(), strResponseMessage, docResponseData, bSuccessful), sResponse);
		}
	}

	protected String buildXMLResponse(String strAction, String strResponseMessage, Document docResponseData, boolean successful) {
		Document docXMLResponse = DocumentHelper.createDocument();
		
		Element elServletResponse = docXMLResponse.addElement("servletResponse");
		
		elServletResponse.addElement("action").setText(strAction);
		
		elServletResponse.addElement("response").setText(successful ? "SUCCESS" : "ERROR");
		
		elServletResponse.addElement("responseMessage").setText(strResponseMessage);
		
		Element elServletResponseData = elServletResponse.addElement("responseData");
		
		if(docResponseData != null){
			// A null document leaves responseData empty; otherwise the data's root element becomes
			// its only child.
			elServletResponseData.add( docResponseData.getRootElement() );
		}
		
		// This dereferences the logger field, so setLogger() must have stored a Logger through
		// setLogger(Logger) before any response is built.
		if(successful){
			logger.info(strResponseMessage);
		}else{
			logger.error(strResponseMessage);
		}
		return docXMLResponse.asXML();
	}
	
	private boolean validateRequest(HttpServletRequest sRequest, HttpServletResponse sResponse) {
		
		boolean bValidRequest = true;
		
		Map<String, String[]> expectedParameterMap = expectedParameterMap();
		Map<String, String[]> requestedParameterMap = sRequest.getParameterMap();
		@SuppressWarnings("rawtypes")
		Iterator iterator;
		
		// An empty expectation map skips every check and accepts the request.
		if(expectedParameterMap.size() > 0){
			String strResponseMessage = "Missing parameters or unexpected values.";
			
			Document docResponseData = DocumentHelper.createDocument();
			
			Element responseDataRoot = docResponseData.addElement("responseDataRoot");
			
			for (iterator = expectedParameterMap.entrySet().iterator(); iterator.hasNext();) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iterator.next();
				
				if(!requestedParameterMap.containsKey(entry.getKey())){
					bValidRequest = false;
					
					responseDataRoot.addElement("missingParameter").setText(entry.getKey());
					
				}else{
					// A null expected array only requires the parameter to be present; any value
					// passes.
					if(entry.getValue() != null){
						List<String> expectedValues = Arrays.asList(entry.getValue());	
						List<String> requestedValues = Arrays.asList(requestedParameterMap.get(entry.getKey().toString()));
						
						if(expectedValues.size() > 0 && requestedValues.size() > 0){
							// Only the first submitted value is checked. Example: expected mode ->
							// [a, b] with request mode=c adds possibleValues
							// relatedParameter="mode" with text "[a, b]".
							if(!expectedValues.contains(requestedValues.get(0))){
								bValidRequest = false;
								responseDataRoot.addElement("possibleValues").addAttribute("relatedParameter", entry.getKey()).setText(expectedValues.toString());
							}							
						}else if(expectedValues.size() == 0 && requestedValues.size() == 0){
							bValidRequest = false;
							Element e = responseDataRoot.addElement("missingValue");
							e.setText("This parameter must have a non empty value.");
							e.addAttribute("relatedParemeter", entry.getKey());
						}
					}
				}
			}

			// Problems are collected first, so one error reply lists every missing or invalid
			// parameter.
			if(!bValidRequest){
				writeResponse(buildXMLResponse(getServletName(), strResponseMessage, docResponseData, false), sResponse);	
			}
		}
		return bValidRequest;
	}
	
	private void writeResponse(String strOutput, HttpServletResponse sResponse) {
		// Write failures are logged and swallowed, so callers never see the IOException.
		try {
			sResponse.getWriter().print(strOutput);
		} catch (IOException e) {
			logger.error("Cannot write the response.");
			e.printStackTrace();
		}
	}

	public void setLogger(Logger logger){
		this.logger = logger;
	}
}
