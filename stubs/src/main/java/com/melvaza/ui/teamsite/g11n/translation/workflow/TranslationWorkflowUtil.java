// Stand-in for the host's translation API (not the real product): where a translation job keeps
// its files, below the folder named by the system property g11n.translation.dir (default "translation").
package com.melvaza.ui.teamsite.g11n.translation.workflow;

import java.io.File;

import com.melvaza.cssdk.workflow.CSWorkflow;

public class TranslationWorkflowUtil {

    /** The job's manifest: <dir>/<job id>/manifest.txt. */
    public static String getManifestSerializationFilePath(CSWorkflow job) {
        return new File(getExternalTranslationDirPath(job), "manifest.txt").getPath();
    }

    /** The job's folder: <dir>/<job id>. */
    public static String getExternalTranslationDirPath(CSWorkflow job) {
        return new File(System.getProperty("g11n.translation.dir", "translation"), Integer.toString(job.getId())).getPath();
    }
}
