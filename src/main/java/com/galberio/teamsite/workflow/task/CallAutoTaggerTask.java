/*
 * Workflow task that sends each file attached to the task to the auto-tagging HTTP client and then
 * moves the workflow on. execute() resolves the task's file paths against its area, posts one
 * dcrPaths argument per file through a single reused AutoTaggerHttpClient, and counts failed
 * calls. The transition named by the task variable iw_success_transition is chosen only when no
 * call failed; a failed call or a thrown exception picks iw_failure_transition instead.
 */
package com.galberio.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.galberio.teamsite.workflow.httpclient.AutoTaggerHttpClient;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallAutoTaggerTask implements CSURLExternalTask {
	private static final Log LOGGER = LogFactory
			.getLog(CallAutoTaggerTask.class);

	public void execute(CSClient client, CSExternalTask task, Hashtable urlParams)
			throws CSException {
		task.getWorkflow();
		try {
			LOGGER.info(new StringBuilder("In ").append(this.getClass().getName()).append("#").append("execute").toString());

			LOGGER.info(new StringBuilder("Task ID = ").append(task.getId()).toString());
			LOGGER.info(new StringBuilder("Task variable name = iw_success_transition value = ").append(task.getVariable("iw_success_transition")).toString());
			LOGGER.info(new StringBuilder("Task variable name = iw_failure_transition value = ").append(task.getVariable("iw_failure_transition")).toString());
			LOGGER.info("Getting workflow :  ");
			task.getWorkflow();
			LOGGER.info("Getting area :  ");
			CSArea area = task.getArea();
			LOGGER.info("Getting files :  ");

			CSAreaRelativePath[] relativePaths = task.getFiles();
			// With no attached files the loop does nothing, failCount stays 0 and the success
			// transition is chosen.
			CSFile[] files = area.getFiles(relativePaths);
			LOGGER.info("Getting http client :  ");
			AutoTaggerHttpClient httpClient = new AutoTaggerHttpClient();
			int failCount = 0;
			for (CSFile file : files) {
				if (filter(file.getVPath())) {
					LOGGER.info(new StringBuilder("Processing vpath : ").append(file.getVPath().toString()).toString());
					// The one client is reused for every file, so its arguments are reset before
					// this file's path is added.
					httpClient.resetArguments();
					httpClient.addArgument("dcrPaths", file.getVPath().toString());
					String result = httpClient.post();
					// post() returns "" when the call failed; that, or ERROR anywhere in the
					// reply, counts as a failure.
					if (result.isEmpty() || result.contains("ERROR")) {
						LOGGER.info(new StringBuilder("Processing failed for vpath=").append(file.getVPath().toString()).toString());
						failCount += 1;
					} else {
						LOGGER.info(new StringBuilder("Processing succeeded for vpath=").append(file.getVPath().toString()).toString());
					}
				}

			}
			// Example: three files with one failed post give failCount 1 and the failure
			// transition; partial success is not reported separately.
			if (failCount == 0) {
				task.chooseTransition(
						task.getVariable("iw_success_transition"),
						"Auto tagging complete");
			} else {
				task.chooseTransition(
						task.getVariable("iw_failure_transition"),
						"Failure from auto tagging");
			}
		} catch (Exception ex) {
			// An exception, whether from resolving files or from a post, abandons the remaining
			// files and routes to the failure transition.
			LOGGER.error("Failure from auto tagging ");
			LOGGER.error(ex);

			task.chooseTransition(
					task.getVariable("iw_failure_transition"),
					"Failure from auto tagging");
		}

	}

	// Every file is currently accepted
	private boolean filter(CSVPath fPath) {
		return true;
	}

}
