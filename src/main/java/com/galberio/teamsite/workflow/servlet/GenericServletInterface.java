package com.galberio.teamsite.workflow.servlet;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Callbacks used by GenericServlet.service(): setLogger() runs first, then expectedParameterMap()
 * for validation, and processRequest() only when validation passes.
 */
public interface GenericServletInterface {
	/**
	 * Sets the logger object to be used to log response message in buildXMLResponse()
	 */
	public void setLogger();
	
	/**
	 * @return	A HashMap with the parameter as key and the list of possible values as value array.
	 */
	public Map<String, String[]> expectedParameterMap();
	
	/**
	 * 
	 * @param sRequest HttpServletRequest containing request parameters
	 * @return	An array where position 0 is a boolean describing the result of the operation,
	 * 			position 1 has the message to be set in the responseMessage element of the response xml
	 * 			position 2 has the document object to be set in the responseData element of the response xml 
	 */
	public Object[] processRequest(HttpServletRequest sRequest);
}
