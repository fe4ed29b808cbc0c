// Stand-in for the host's site runtime API (not the real product): runs background tasks; here each
// task runs to its end before submitTask returns.
package com.melvaza.livesite.business;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;

public class BusinessTask {
    public BusinessTask(LiveSiteContext context) {
    }

    public void submitTask(Runnable task) {
        task.run();
    }
}
