/*
 * Checks a business-site object taken from the "author" context. The store holds three
 * default-branch workareas, a component workarea and component staging, with owners recorded for
 * two of the workareas. It also holds a master file data/a.xml whose renditions attribute names a
 * French and a German copy. One test checks which workareas each branch lists, with and without an
 * admin role granted through a system property. The other checks rendition and non-rendition
 * locales as translation statuses change and one copy is unlinked.
 */
package com.galberio.livesite.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

/** BaseBusiness: a branch's workareas, and translation status and locales of a master file with renditions. */
public class BaseBusinessTest {
    /**
     * The file helper resolves the area from this path, so all data files land in the "shared"
     * workarea.
     */
    private static final String DATA = "/default/main/WORKAREA/shared/data/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteStore store;

    @Before
    public void store() throws Exception {
        store = new SiteStore(tmp.getRoot()).areas("/default/main/WORKAREA/shared", "/default/main/WORKAREA/mine",
                "/default/main/WORKAREA/bobs", "/livesite/main/component/WORKAREA/c1", "/livesite/main/component/STAGING");
        // "shared" gets no owner file, "mine" belongs to author and "bobs" to bob, and the
        // workarea listing test depends on this split.
        store.owner("/default/main/WORKAREA/mine", "author").owner("/default/main/WORKAREA/bobs", "bob");
        // Four locales are configured. The copies cover fr_FR and de_DE, so getNonRenditionLocales
        // is expected to return en_US and es_ES in this order.
        System.setProperty("livesite.locales", "en_US,fr_FR,de_DE,es_ES");
        // The master lists its renditions relative to the workarea, in the order French then
        // German, and that order shows up in getRenditionLocales.
        store.file(DATA + "a.xml", "<a/>", "G11N/Locale=en_US", "G11N/Renditions=data/fr/a.xml;data/de/a.xml");
        store.file(DATA + "fr/a.xml", "<a/>", "G11N/Locale=fr_FR", "G11N/Parent=data/a.xml", "G11N/TranslationStatus=TRANSLATED");
        store.file(DATA + "de/a.xml", "<a/>", "G11N/Locale=de_DE", "G11N/Parent=data/a.xml");
    }

    @After
    public void clear() {
        // Both properties are JVM-wide and would leak into later tests. The store root needs no
        // clearing because each test's new store replaces it.
        System.clearProperty("livesite.locales");
        System.clearProperty("cssdk.roles.author");
    }

    private static String values(BeanList list) {
        return String.join(" ", list.getValues());
    }

    @Test
    public void listsWorkareasWithStagingFirstForComponents() {
        BusinessSite business = SiteStore.context("author").getBusinessSite();
        // Without a role, author is expected to see the own workarea and the unowned "shared" one
        // but not bob's.
        assertEquals("/default/main/WORKAREA/mine /default/main/WORKAREA/shared",
                values(business.getLivesiteWorkareas(new com.melvaza.cssdk.filesys.CSVPath("/default/main"))));
        // On the component branch the STAGING area is expected before the workarea.
        assertEquals("/livesite/main/component/STAGING /livesite/main/component/WORKAREA/c1",
                values(business.getLivesiteWorkareas(new com.melvaza.cssdk.filesys.CSVPath("/livesite/main/component"))));
        // Granting the admin role through the property makes bob's workarea appear in the list
        // too.
        System.setProperty("cssdk.roles.author", "admin");
        assertEquals("/default/main/WORKAREA/bobs /default/main/WORKAREA/mine /default/main/WORKAREA/shared",
                values(business.getLivesiteWorkareas(new com.melvaza.cssdk.filesys.CSVPath("/default/main"))));
    }

    @Test
    public void setsTranslationStatusAndListsRenditionLocales() {
        BusinessSite business = SiteStore.context("author").getBusinessSite();
        Locale fr = Locale.FRANCE;
        Locale de = Locale.GERMANY;
        assertEquals(Arrays.asList(fr, de), business.getRenditionLocales(DATA + "a.xml"));
        assertEquals(Arrays.asList(Locale.US, new Locale("es", "ES")), business.getNonRenditionLocales(DATA + "a.xml"));

        // Only the German copy becomes IN_TRANSLATION, while the French copy keeps TRANSLATED from
        // setup.
        business.setTranslationStatus(DATA + "a.xml", Collections.singleton(de), TranslationStatus.IN_TRANSLATION);
        // The test expects renditions whose status is in the given set to be dropped. German is in
        // translation and French is not, so only French remains.
        assertEquals(Arrays.asList(fr), business.getRenditionLocales(DATA + "a.xml", Collections.singleton(TranslationStatus.IN_TRANSLATION)));
        // The single-path overload is applied to the rendition itself. Now both copies are in
        // translation, so the filtered list is empty.
        business.setTranslationStatus(DATA + "fr/a.xml", TranslationStatus.IN_TRANSLATION);
        assertEquals(Collections.emptyList(), business.getRenditionLocales(DATA + "a.xml",
                new HashSet<TranslationStatus>(Arrays.asList(TranslationStatus.IN_TRANSLATION))));

        // Once the German copy is unlinked, even the unfiltered list names only French.
        business.breakLinkageToMaster(DATA + "de/a.xml");
        assertEquals(Arrays.asList(fr), business.getRenditionLocales(DATA + "a.xml"));
    }
}
