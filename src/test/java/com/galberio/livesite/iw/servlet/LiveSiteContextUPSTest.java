/*
 * Tests the one-time static initialisation of LiveSiteContextUPS, its permission check on areas,
 * and setting and clearing a composite operation on the client's context. sInitialized is static,
 * so it is reset before and after the test to keep runs independent.
 */
package com.galberio.livesite.iw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.melvaza.cssdk.common.CSClient;

/** LiveSiteContextUPS: the context starts once with the project's configuration, checks permissions, groups changes. */
public class LiveSiteContextUPSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // Reset so that later tests in the same JVM can initialise again.
        LiveSiteContextUPS.sInitialized = false;
    }

    @Test
    public void startsOnceAndChecksPermissions() throws Exception {
        new SiteStore(tmp.getRoot()).areas("/default/main/WORKAREA/shared");
        // Cleared first in case an earlier class left it set.
        LiveSiteContextUPS.sInitialized = false;
        try {
            LiveSiteContextUPS.init(tmp.getRoot().getPath(), false);
            fail("a folder without the configuration");
        } catch (RuntimeException e) {
            // A failed init must leave the flag false, or the valid init below would be refused.
            assertFalse(LiveSiteContextUPS.sInitialized);
        }
        LiveSiteContextUPS.init("src/main/resources", false);
        try {
            LiveSiteContextUPS.init("src/main/resources", false);
            fail("second init");
        } catch (IllegalStateException e) {
            assertEquals("LiveSiteContext already initialized.", e.getMessage());
        }

        CSClient client = new CSClient("author");
        LiveSiteContextUPS context = LiveSiteContextUPS.getInstance(client);
        // Permitted on the area SiteStore created, and refused on a path that was never created.
        assertTrue(context.isPermitted("iw.livesite.edit.page", "/default/main/WORKAREA/shared"));
        assertFalse(context.isPermitted("iw.livesite.edit.page", "/default/main/WORKAREA/none"));

        context.setCompositeOperation("iw.livesite.edit.page");
        assertEquals("iw.livesite.edit.page", client.getContext().getCompositeOperationContext().getOperation().getName());
        // Clearing removes the operation context entirely, so it reads back as null rather than
        // empty.
        context.clearCompositeOperation();
        assertNull(client.getContext().getCompositeOperationContext());
    }
}
