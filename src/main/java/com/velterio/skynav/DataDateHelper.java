/*
 * Passes forceUpdate straight to a new UserComponent and returns its subscription expiry date
 * unchanged.
 */
package com.velterio.skynav;

import java.util.Date;

/**
 * The date until which the account may download data: its subscription's expiry.
 */
class DataDateHelper {

	Date getLatestDataDate(boolean forceUpdate) {
		return new UserComponent().getSubscriptionExpiryDate(forceUpdate);
	}
}
