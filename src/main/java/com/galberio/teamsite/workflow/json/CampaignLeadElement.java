/*
 * Bean for one campaign lead as Jackson maps it. Every value is kept as text, including dates and
 * the active flag, so nothing is parsed or validated here. JSON property names come from the
 * setter method names, not from the parameter names; for example, setLastModifiedDate maps
 * "lastModifiedDate".
 */
package com.galberio.teamsite.workflow.json;

public class CampaignLeadElement {

	/**
	 * Dates are kept in whatever text form the JSON uses; sorting or comparing them as strings
	 * follows character order, not time.
	 */
	private String lastModifiedDate;
	/**
	 * Kept as text, so a JSON "true" or "false" is stored as a string, not a boolean.
	 */
	private String active;
	/**
	 * Holds raw text; when the JSON value for a custom field is an object rather than a string,
	 * the default mapping fails.
	 */
	private String customField2;
	private String customField1;
	private String avatarPath;
	private String firstName;
	private String lastName;
	private String creationDate;
	private String dateOfBirth;
	private String email;
	private String twitterHandle;

	public void setLastModifiedDate(String lastmodifieddate) {
		this.lastModifiedDate = lastmodifieddate;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getActive() {
		return active;
	}

	public void setCustomField2(String customfield2) {
		this.customField2 = customfield2;
	}

	public String getCustomField2() {
		return customField2;
	}

	public void setCustomField1(String customfield1) {
		this.customField1 = customfield1;
	}

	public String getCustomField1() {
		return customField1;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setFirstName(String firstname) {
		this.firstName = firstname;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastname) {
		this.lastName = lastname;
	}

	public String getLastName() {
		return lastName;
	}

	public void setCreationDate(String creationdate) {
		this.creationDate = creationdate;
	}

	/**
	 * The labels here are lower-case, such as "lastmodifieddate", so they differ from the JSON
	 * property names.
	 */
	@Override
	public String toString() {
		return "CampaignLeadElement [lastmodifieddate=" + lastModifiedDate + ", active=" + active
				+ ", customfield2=" + customField2 + ", customfield1=" + customField1 + ", avatarPath=" + avatarPath
				+ ", firstname=" + firstName + ", lastname=" + lastName + ", creationdate="
				+ creationDate + ", dateofbirth=" + dateOfBirth + ", email=" + email + ", twitterhandle="
				+ twitterHandle + "]";
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setDateOfBirth(String dateofbirth) {
		this.dateOfBirth = dateofbirth;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setTwitterHandle(String twitterhandle) {
		this.twitterHandle = twitterhandle;
	}

	public String getTwitterHandle() {
		return twitterHandle;
	}
}
