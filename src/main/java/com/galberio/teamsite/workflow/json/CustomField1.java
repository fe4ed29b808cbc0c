/*
 * Wraps a "subscriptions" array of SubscriptionElement. Arrays.toString prints "null" when the
 * array was never set.
 */
package com.galberio.teamsite.workflow.json;

import java.util.Arrays;

public class CustomField1 {

	private SubscriptionElement[] subscriptions;

	@Override
	public String toString() {
		return "CustomField1 [subscriptions=" + Arrays.toString(subscriptions) + "]";
	}

	public void setSubscriptions(SubscriptionElement[] subscriptions) {
		this.subscriptions = subscriptions;
	}

	public SubscriptionElement[] getSubscriptions() {
		return subscriptions;
	}

}
