package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category read from the server config; instances are only built by categoryFromJSONObject.
 */
public final class PressCategory {
	private String code;
	private String title;
	private String shortTitle;
	private boolean expandedByDefault;
	private boolean group;

	/**
	 * Gets the code.
	 * @return The code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Gets the title.
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the short title.
	 * @return The short title.
	 */
	public String getShortTitle() {
		return shortTitle;
	}

	/**
	 * Gets the expanded by default.
	 * @return The expanded by default.
	 */
	public boolean isExpandedByDefault() {
		return expandedByDefault;
	}

	/**
	 * Gets the group.
	 * @return The group.
	 */
	public boolean isGroup() {
		return group;
	}

	/**
	 * Builds a category object.
	 * @param category A dictionary describing a category.
	 * @return A category object or null if an error occurred.
	 */
	static PressCategory categoryFromJSONObject(JSONObject category) {
		// Null input gives null rather than an exception.
		if (category == null) {
			return null;
		}

		try {
			PressCategory categoryObj = new PressCategory();
			categoryObj.code = category.getString("code");
			categoryObj.title = category.getString("titre");
			categoryObj.shortTitle = category.getString("titre-court");
			// "expand" is required and a missing key fails the whole parse, while "group" defaults
			// to false.
			categoryObj.expandedByDefault = category.getBoolean("expand");
			categoryObj.group = category.optBoolean("group", false);

			return categoryObj;
		} catch (JSONException e) {

		}

		// Reached when any required key is missing or of the wrong type.
		return null;
	}
}
