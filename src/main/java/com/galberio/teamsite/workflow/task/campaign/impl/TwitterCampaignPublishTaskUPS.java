/*
 * Posts the tweet text of a Twitter collateral through an injected Twitter service; the client and
 * the channel are not used.
 */
package com.galberio.teamsite.workflow.task.campaign.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.TwitterCollateral;
import com.melvaza.livesite.social.impl.TwitterService;
import com.galberio.teamsite.workflow.task.campaign.CampaignPublishTask;

public class TwitterCampaignPublishTaskUPS implements CampaignPublishTask{
    /**
     * Must be set through setTwitterService before publish is called.
     */
    private TwitterService twitterService;
    
    /**
     * Posts the collateral's tweet once, with no lead or channel handling.
     */
    public void publish(
            CSClient client,
            CampaignChannel campaignChannel,
            TwitterCollateral selectedCollateral) throws RuntimeException{
        // publish the tweet
        twitterService.post(selectedCollateral.getTweet());
    }

    public TwitterService getTwitterService() {
        return twitterService;
    }

    public void setTwitterService(TwitterService twitterService) {
        this.twitterService = twitterService;
    }   

    @Override
    public void publish(CSClient client, CampaignChannel campaignChannel, AbstractCollateral collateral) throws RuntimeException {
        // Casts the generic collateral; anything other than a TwitterCollateral raises a
        // ClassCastException.
        publish(client, campaignChannel, (TwitterCollateral) collateral);
    }
}
