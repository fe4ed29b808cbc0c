/*
 * Defines one operation that publishes a campaign collateral to a channel for a client; each
 * implementation casts the collateral to its own type.
 */
package com.galberio.teamsite.workflow.task.campaign;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;

public interface CampaignPublishTask{
    public void publish(
            CSClient client,
            CampaignChannel campaignChannel,
            AbstractCollateral collateral) throws RuntimeException;
}
