// Stand-in for the host's campaign API (not the real product): the text of a post.
package com.melvaza.livesite.campaign;

public class TwitterCollateral extends AbstractCollateral {
    private String tweet;

    public String getTweet() {
        return tweet;
    }

    public void setTweet(String tweet) {
        this.tweet = tweet;
    }
}
