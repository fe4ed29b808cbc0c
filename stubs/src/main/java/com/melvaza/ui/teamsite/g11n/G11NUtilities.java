// Stand-in for the host's globalization API (not the real product): locale tests on files. A file is
// of the master locale when it has no locale, its branch has no master locale, or the two agree.
package com.melvaza.ui.teamsite.g11n;

import java.util.Locale;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.ui.teamsite.g11n.ea.Localizable;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

public class G11NUtilities {
    public static boolean isFileOfMasterLocale(CSClient client, CSSimpleFile file) throws CSException {
        String locale = NodeHelper.getStringEA(file, GlobalizationHelper.EA_LOCALE);
        Locale master = new BusinessBranchConfig(LiveSiteContext.getInstance(client))
                .getMasterLocale(client.getBranch(file.getVPath(), false));
        return locale == null || master == null || master.toString().equals(locale);
    }

    public static boolean isFileLocalizable(CSSimpleFile file) throws CSException {
        return !Localizable.FALSE.toString().equals(NodeHelper.getStringEA(file, GlobalizationHelper.EA_LOCALIZABLE));
    }

    /** The locale and status a new rendition starts with. */
    public static CSExtendedAttribute[] getEAsForNewlyRenditionedFiles(Locale locale) {
        return new CSExtendedAttribute[] { new CSExtendedAttribute(GlobalizationHelper.EA_LOCALE, locale.toString()),
                new CSExtendedAttribute(GlobalizationHelper.EA_STATUS, TranslationStatus.UNTRANSLATED.name()) };
    }
}
