/*
 * Tests CampaignServiceUtility against the Spring context and the Summer Sale element parsed from
 * the webapp's mutable.json. Each test builds the context, a new utility and the element in setUp,
 * then checks searches, lead reuse and campaign creation.
 */
package com.galberio.teamsite.dao.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.galberio.teamsite.workflow.json.CampaignElement;
import com.galberio.teamsite.workflow.json.CampaignJSONHelper;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.spring.ApplicationContextUtils;

public class CampaignServiceUtilityTest {
    private CampaignServiceUtility utility;
    private CampaignElement summerSale;

    @Before
    public void setUp() throws Exception {
        ApplicationContextUtils.createApplicationContext(new String[] {"file:src/main/resources" + File.separator + "teamsite-resource-config.xml"});
        utility = new CampaignServiceUtility();
        summerSale = new CampaignJSONHelper().getCampaignElement(new String(
                Files.readAllBytes(Paths.get("src/main/webapp/ccpro/mutable.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void searchesGiveNullWhenNothingMatches() {
        // Summer Sale has not been created yet, so the name search gives null.
        assertNull(utility.searchCampaignsByName("Summer Sale"));
        // Spring Launch is found until it is set inactive, after which the same search gives null.
        utility.searchCampaignsByName("Spring Launch").get(0).setActive(false);
        assertNull(utility.searchCampaignsByName("Spring Launch"));
        // A lead from the feed that is not yet stored also gives null.
        assertNull(utility.searchLeads(summerSale.getCampaignLeads()[0]));
    }

    @Test
    public void existingLeadsAreReusedByEmail() {
        // A stored lead with the same email as a feed lead is returned as the same object
        // (assertSame), not a copy. The other feed lead is created new.
        Lead dan = utility.getLeadService().create();
        dan.setEmail("dan.drake@example.com");
        List<Lead> leads = utility.getLeadListService().getLeads(utility.createLeadList(summerSale));
        assertEquals(2, leads.size());
        assertSame(dan, leads.get(0));
        assertEquals("Evans", leads.get(1).getLastName());
    }

    @Test
    public void newCampaignSelectsOnlyMailChannelsWithTheFeedsLeads() {
        // Of the feed's channels only Email is selected, and its first lead list holds both feed
        // leads.
        Campaign campaign = utility.createCampaign(summerSale);
        assertEquals("Summer Sale", campaign.getName());
        List<CampaignChannel> channels = campaign.getSelectedChannels();
        assertEquals(1, channels.size());
        assertEquals("Email", channels.get(0).getName());
        assertEquals(2, utility.getLeadListService().getLeads(channels.get(0).getSelectedLeadLists().get(0)).size());
        // Searching by name still gives null after creation.
        assertNull(utility.searchCampaignsByName("Summer Sale"));
    }
}
