/*
 * Supplies this app's fixed settings through AppInterface: feature switches, ad, analytics, push
 * and Facebook identifiers, a country code and subdomain, a registry id and a build string. Every
 * getter returns a compile-time constant, so the values never change at runtime and there is no
 * state to set up before calling them.
 */
package com.torlano.jordan;

import com.torlano.library.model.AppInterface;
import com.torlano.library.model.G;

public final class App implements AppInterface {
	private static final String ADMOB_ID = "YOUR_ADMOB_ID";
	private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_ID";
	private static final boolean SUPPORT_RTL = true;
	private static final boolean USE_ARABIC_NUMBER = true;
	private static final boolean MANAGE_LANGUAGES = false;
	private static final boolean MANAGE_LOCATION = true;
	private static final boolean MANAGE_NOTIFICATION_IMAGE = true;
	/**
	 * Empty string, returned unchanged by getLanguages.
	 */
	private static final String LANGUAGES = "";
	private static final String MEDIATION_ID = "YOUR_MEDIATION_ID";
	private static final String FLURRY_ID = "YOUR_FLURRY_ID";
	private static final String PUSH_ID = "YOUR_PUSH_SENDER_ID";
	/**
	 * Country and subdomain carry the same two letters in different case, returned as-is by
	 * getAppCountry and getSubDomain.
	 */
	private static final String APP_COUNTRY = "JO";
	private static final String SUB_DOMAIN = "jo";
	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public App() {
	}

	@Override
	public boolean isManagingLanguages() {
		return MANAGE_LANGUAGES;
	}

	@Override
	public boolean isManagingLocation() {
		return MANAGE_LOCATION;
	}

	@Override
	public boolean isSupportingRTL() {
		return SUPPORT_RTL;
	}

	@Override
	public boolean isUsingArabicNumbers() {
		return USE_ARABIC_NUMBER;
	}

	@Override
	public boolean isManagingNotificationImage() {
		return MANAGE_NOTIFICATION_IMAGE;
	}

	@Override
	public String getAdmobId() {
		return ADMOB_ID;
	}

	@Override
	public String getInterstitialId() {
		return INTERSTITIAL_ID;
	}

	@Override
	public String getMediationId() {
		return MEDIATION_ID;
	}

	@Override
	public String getFlurryId() {
		return FLURRY_ID;
	}

	@Override
	public String getPushId() {
		return PUSH_ID;
	}

	@Override
	public String getAppCountry() {
		return APP_COUNTRY;
	}

	@Override
	public String getSubDomain() {
		return SUB_DOMAIN;
	}
	
	@Override
	public String getFacebookId() {
		return FB_APP_ID;
	}

	@Override
	public String getLanguages() {
		return LANGUAGES;
	}

	@Override
	public int getAppId() {
		// Picks this app's entry in G's registry list, where JORDAN_PRESS is 7.
		return G.JORDAN_PRESS;
	}

	@Override
	public String getBuild() {
		// The build is a literal inside the method rather than a field, so changing it means
		// editing this line.
		return "53";
	}
}
