/*
 * One subscription as Jackson maps it: a name, a single company_media string and three string
 * arrays. The setter setCompany_media maps the JSON property "company_media", underscore included.
 * Any array absent from the JSON stays null, and toString prints it as "null".
 */
package com.galberio.teamsite.workflow.json;

import java.util.Arrays;

public class SubscriptionElement {

	/**
	 * Each array is stored as given and stays null when the JSON omits it, so callers must check
	 * before iterating.
	 */
	private String[] companyInformation;
	private String[] socialResponsibility;
	private String subscriptionName;
	private String company_media;
	private String[] productsAndServices;

	public void setCompanyInformation(String[] companyInformation) {
		this.companyInformation = companyInformation;
	}

	public String[] getCompanyInformation() {
		return companyInformation;
	}

	public void setSocialResponsibility(String[] socialResponsibility) {
		this.socialResponsibility = socialResponsibility;
	}

	public String[] getSocialResponsibility() {
		return socialResponsibility;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	@Override
	public String toString() {
		return "SubscriptionElement [companyInformation=" + Arrays.toString(companyInformation)
				+ ", socialResponsibility=" + Arrays.toString(socialResponsibility) + ", subscriptionName="
				+ subscriptionName + ", company_media=" + company_media + ", productsAndServices="
				+ Arrays.toString(productsAndServices) + "]";
	}

	public void setCompany_media(String company_media) {
		this.company_media = company_media;
	}

	public String getCompany_media() {
		return company_media;
	}

	public void setProductsAndServices(String[] productsAndServices) {
		this.productsAndServices = productsAndServices;
	}

	public String[] getProductsAndServices() {
		return productsAndServices;
	}

}
