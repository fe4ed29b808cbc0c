/*
 * Contract for publishing a campaign's collateral on one channel during a web workflow task, with
 * access to the task context and the HTTP request and response.
 */
package com.melvaza.livesite.workflow.web.task.campaign;

import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CampaignPublishWebTask {

	void publish (WebTaskContext context, HttpServletRequest httpServletRequest,
				  HttpServletResponse httpServletResponse,
				  CampaignChannel campaign,
				  AbstractCollateral collateral) throws RuntimeException;
}
