/*
 * Workflow task that, after an external translation job, makes the dcrLocale element inside each
 * translated XML file match that file's G11N/Locale extended attribute. execute() loads the job's
 * translation manifest from its serialization file, walks every translation unit's target paths,
 * keeps those whose extension passes filterDCR(), and hands each fetched file to setDCRLocale().
 * That method parses the file, compares the two locale values and rewrites the file only when they
 * differ. Failures are logged per target and per file, so one bad file does not stop the rest, and
 * the same transition closes the task whether the walk finishes or the manifest fails to load.
 */
package com.galberio.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.ui.teamsite.g11n.translation.InstantiationFailureException;
import com.melvaza.ui.teamsite.g11n.translation.TranslationManifest;
import com.melvaza.ui.teamsite.g11n.translation.TranslationManifestFactory;
import com.melvaza.ui.teamsite.g11n.translation.TranslationUnit;
import com.melvaza.ui.teamsite.g11n.translation.workflow.TranslationWorkflowUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class CleanupExternalTranslationResultTask implements CSURLExternalTask {
	/**
	 * Compared case-insensitively by filterDCR(); adding an entry widens which manifest targets
	 * get their locale synchronized.
	 */
	private static final String[] validDCRExtensions = { "xml" };
	private static final Log LOGGER = LogFactory
			.getLog(CleanupExternalTranslationResultTask.class);
	
	public void execute(CSClient client, CSExternalTask task, Hashtable params)
			throws CSException {
		LOGGER.info(new StringBuilder("In ").append(this.getClass().getName())
				.append(" method execute()").toString());
		// Job id is needed to get the manifest serialization file path as well
		// as the external
		// translation directory path
		CSWorkflow job = task.getWorkflow();

		LOGGER.info(new StringBuilder("Job id  = ").append(job.getId())
				.toString());

		LOGGER.info(new StringBuilder("task id  = ").append(task.getId())
				.toString());

		// The manifest path and the external translation directory are both derived from this job.
		String manifestFilePath = TranslationWorkflowUtil
				.getManifestSerializationFilePath(job);
		LOGGER.info(new StringBuilder("manifestFilePath = ").append(
				manifestFilePath).toString());
		TranslationManifest manifest;
		try {
			manifest = TranslationManifestFactory.getInstance(new File(
					manifestFilePath));
			LOGGER.info("Got instance of TranslationManifest");

			String externalTranslationDirPath = TranslationWorkflowUtil
					.getExternalTranslationDirPath(job);
			LOGGER.info(new StringBuilder(
					"External translation directory path = ").append(
					externalTranslationDirPath).toString());

			String extTransDir = TranslationWorkflowUtil
					.getExternalTranslationDirPath(job);
			CSAreaRelativePath dirRelPath = new CSAreaRelativePath(extTransDir);

			LOGGER.info(new StringBuilder(
					"External translation directory relative path = ").append(
					dirRelPath.toString()).toString());

			CSVPath areaPath = task.getArea().getVPath();

			LOGGER.info(new StringBuilder("area path = ").append(
					areaPath.toString()).toString());

			// Each unit's getTargets() map is walked by value, and each value is cast to CSVPath;
			// a failure on one target is caught inside the loop and only that target is skipped.
			List units = manifest.getTranslationUnits();

			TranslationUnit currentUnit;
			CSVPath filePath;
			CSFile dcrFile;
			for (Iterator unitIterator = units.iterator(); unitIterator.hasNext();) {
				currentUnit = (TranslationUnit) unitIterator.next();
				Iterator targetIterator = currentUnit.getTargets().values()
						.iterator();

				while (targetIterator.hasNext()) {
					// each individual translation unit could throw an error,
					// but that shouldn't affect the result of other translation
					// units
					// so catch and skip if need be.
					try {
						filePath = (CSVPath) targetIterator.next();

						LOGGER.info(new StringBuilder("Got file  path = ")
								.append(filePath.toString()).toString());

						// is this is one of the valid DCR files
						if (filterDCR(filePath)) {
							// Only targets with a matching extension are fetched; setDCRLocale
							// catches its own exceptions.
							dcrFile = client.getFile(filePath);
							setDCRLocale(dcrFile);
						}
					} catch (Exception ex) {
						LOGGER.error(ex);
					}
				}
			}
		} catch (InstantiationFailureException e) {
			// A manifest that cannot be loaded is only logged; execution falls through to the
			// transition below with no files touched.
			LOGGER.error("There was an error instantiating the translation manifest from file.");
		}

		// Reached whether or not any file was updated, so per-file failures never change the
		// chosen transition.
		task.chooseTransition("", "DCR cleanup done.");
	}

	private boolean filterDCR(CSVPath dcrVpath) {
		LOGGER.info(new StringBuilder("In ").append(this.getClass().getName())
				.append(".filterDCR() : vpath = ").append(dcrVpath).toString());

		// Starts false, so an extension matching no listed entry is rejected. Example: page.XML
		// matches xml and returns true; page.html returns false.
		Boolean pass = false;

		for (String extn : validDCRExtensions) {
			if (dcrVpath.getExtension().equalsIgnoreCase(extn)) {
				LOGGER.info(new StringBuilder("Extension = ").append(
						dcrVpath.getExtension()).append(" matches ")
						.append(extn).toString());
				pass = true;
				break;
			} else {
				LOGGER.info(new StringBuilder("Extension = ").append(
						dcrVpath.getExtension()).append(" does not match ")
						.append(extn).toString());
				continue;
			}
		}
		LOGGER.info(new StringBuilder("Returning : ").append(pass).toString());
		return pass;
	}

	private void setDCRLocale(CSFile dcrFile) {

		LOGGER.info(new StringBuilder("In ").append(this.getClass().getName())
				.append(".setDCRLocale() : vpath = ").append(dcrFile.getVPath())
				.toString());

		dcrFile.toElement();

		// Only CSSimpleFile instances are read and rewritten; other file kinds are logged and left
		// unchanged.
		if (dcrFile instanceof CSSimpleFile) {
			LOGGER.info("Casting DCR to CSSimpleFile : ");
			try {
				// get the G11N/Locale extended attribute
				CSSimpleFile dcrSimpleFile = (CSSimpleFile) dcrFile;
				// The extended attribute is the source value: it is copied into the DCR, never the
				// other way round.
				CSExtendedAttribute locale_EA = dcrSimpleFile
						.getExtendedAttribute("G11N/Locale");

				if (locale_EA != null) {
					LOGGER.info(new StringBuilder(
							"Locale extended attribute : name = ").append(
							locale_EA.getName()).append(" : value = ").append(
							locale_EA.getValue()).toString());

					// get the DCR
					InputStream dcrInStream = dcrSimpleFile.getInputStream(true);
					// The whole DCR is buffered as UTF-8 text before parsing, and the input stream
					// is closed in finally even when the copy fails.
					StringWriter writer = new StringWriter();
					try {
						IOUtils.copy(dcrInStream, writer, "UTF-8");
					} finally {
						dcrInStream.close();
					}
					// external entities are not resolved while parsing the DCR
					SAXReader reader = new SAXReader();
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document dcrDoc = reader.read(new StringReader(writer
							.toString()));
					LOGGER.info("Printing DCR : ");
					LOGGER.info(dcrDoc.asXML());
					// get the dcrLocale
					Node localeNode = dcrDoc.selectSingleNode("//dcrLocale");
					if (localeNode != null) {
						// set the dcrLocale
						LOGGER.info(new StringBuilder(" Before update : Locale Extended Attribute = ")
								.append(locale_EA.getValue())
								.append(" : DCR locale = ")
								.append(localeNode.getText()).toString());

						// Writing only on a difference leaves files whose locale already matches
						// untouched. Example: attribute fr_FR and dcrLocale en_US sets the element
						// to fr_FR and saves; fr_FR in both just logs that no update is needed.
						if (!locale_EA.getValue().equals(
								localeNode.getText())) {

							localeNode.setText(locale_EA.getValue());
							LOGGER.info(new StringBuilder(" After update : Locale Extended Attribute = ")
									.append(locale_EA.getValue())
									.append(" : DCR locale = ")
									.append(localeNode.getText()).toString());

							// update the dcr
							OutputStream dcrOutStream = (OutputStream) dcrSimpleFile
									.getOutputStream(true);
							// The serialized document replaces the file's content, encoded as
							// UTF-8 to match how it was read.
							dcrOutStream.write(dcrDoc.asXML().getBytes("UTF-8"));
							dcrOutStream.flush();
							dcrOutStream.close();
							LOGGER.info(new StringBuilder(" DCR updated : ")
									.append(dcrSimpleFile.getVPath())
									.toString());

						} else {
							LOGGER.info(" Locales match, no update required : ");
						}
					} else {
						LOGGER.error(new StringBuilder("DCR ")
								.append(dcrFile.getName()).append(
										"  does not have dcrLocale element :  skipping ")
								.toString());
					}
				} else {
					LOGGER.error(new StringBuilder("DCR ").append(
							dcrFile.getName()).append(
							" Locale extended attribute is null : skipping")
							.toString());
				}
			} catch (CSException e) {
				// Each failure is logged and swallowed, so the caller's loop continues with the
				// next target.
				LOGGER.error(e);
			} catch (IOException e) {
				LOGGER.error(e);
			} catch (DocumentException e) {
				LOGGER.error(e);
			} catch (Exception ex) {
				LOGGER.error(ex);
			}

		} else {
			LOGGER.info("DCR file not instanceof CSSimpleFile");
		}

	}

}
