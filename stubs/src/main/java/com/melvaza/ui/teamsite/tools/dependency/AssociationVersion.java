// Stand-in for the host's dependency API (not the real product): records the revision a file's
// dependencies were last registered at (attribute TeamSite/Dependency/AssociationVersion).
package com.melvaza.ui.teamsite.tools.dependency;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeHelper;

public class AssociationVersion {
    private static final AssociationVersion INSTANCE = new AssociationVersion();

    public static AssociationVersion getInstance() {
        return INSTANCE;
    }

    public void setAssociationVersion(CSSimpleFile file) throws CSException {
        NodeHelper.setStringEA(file, "TeamSite/Dependency/AssociationVersion", Integer.toString(file.getRevisionNumber()));
    }
}
