/*
 * Parses JSON text into a CampaignFeed or a single CampaignElement, using a new Jackson
 * ObjectMapper on each call. Each parse logs the raw input and the mapped object, and any
 * exception is logged and rethrown. main reads the mutable file from disk and prints the element
 * it maps to.
 */
package com.galberio.teamsite.workflow.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galberio.teamsite.workflow.httpclient.CampaignJSONHttpClient;

import java.io.File;

import org.apache.log4j.Logger;

public class CampaignJSONHelper {


	/**
	 * The feed files that the web application serves, relative to the project; read only by main here.
	 */
	public static final String mutablejsonFileName = "src/main/webapp/ccpro/mutable.json";
	public static final String immutablejsonFileName = "src/main/webapp/ccpro/immutable.json";

	/**
	 * Registered under the CampaignJSONHttpClient class, so these messages appear in that logger's
	 * category.
	 */
	protected static Logger logger = Logger
			.getLogger(CampaignJSONHttpClient.class);

	/**
	 * The whole response is logged at info level before parsing. With default settings, Jackson
	 * rejects a JSON property that has no matching setter.
	 */
	public CampaignFeed getCampaignFeed(String servletResponse) throws Exception {

		logger.info("In getCampaignFeed(): servlet response string = ");
		logger.info(servletResponse);

		try {


			logger.info("getting json from servlet response");
			ObjectMapper mapper = new ObjectMapper();


			CampaignFeed feed = mapper.readValue(servletResponse, CampaignFeed.class);

			logger.info("got json from servlet response : ");
			logger.info(feed);

			return feed;

		} catch (Exception ex) {

			// Logs only the exception's text, without a stack trace, before rethrowing it to the
			// caller.
			logger.error(ex);

			throw ex;
		}



	}
	
	public CampaignElement getCampaignElement(String servletResponse) throws Exception {

		logger.info("In getCampaignElement(): servlet response string = ");
		logger.info(servletResponse);

		try {


			logger.info("getting json from servlet response");
			ObjectMapper mapper = new ObjectMapper();


			CampaignElement element = mapper.readValue(servletResponse, CampaignElement.class);

			logger.info("got json from servlet response : ");
			logger.info(element);

			return element;

		} catch (Exception ex) {

			logger.error(ex);

			throw ex;
		}



	}

	public static void main(String[] args) {

		try {

			ObjectMapper mapper = new ObjectMapper();
			// The relative path resolves against the working directory, so this works only when
			// run from the project root.
			CampaignElement element = mapper.readValue(new File(mutablejsonFileName), CampaignElement.class);
			System.out.println("Got object from file : " + mutablejsonFileName);
			System.out.println(element);


		} catch (Exception ex) {

			ex.printStackTrace();

		} 

		

	}
}
