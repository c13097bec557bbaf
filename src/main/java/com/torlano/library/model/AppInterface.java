/*
 * Contract an app implements to hand over its fixed settings: feature switches, service
 * identifiers, country and subdomain codes, a registry id and a build string.
 */
package com.torlano.library.model;

public interface AppInterface {
	boolean isManagingLanguages();

	boolean isManagingLocation();

	boolean isSupportingRTL();

	boolean isUsingArabicNumbers();

	boolean isManagingNotificationImage();

	String getAdmobId();

	String getInterstitialId();

	String getMediationId();

	String getFlurryId();

	String getPushId();

	String getSubDomain();

	String getAppCountry();

	String getFacebookId();

	String getLanguages();

	int getAppId();

	String getBuild();
}
