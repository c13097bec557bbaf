package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorite channel identified by editor plus ident; saved and reloaded as JSON through the methods
 * below.
 */
public final class PressFavorite {
	private String editor;
	private String ident;
	private boolean nopush;

	/**
	 * Gets the editor.
	 * @return The editor.
	 */
	public String getEditor() {
		return editor;
	}

	/**
	 * Gets the ident.
	 * @return The ident.
	 */
	public String getIdent() {
		return ident;
	}

	/**
	 * Gets the no push.
	 * @return The no push.
	 */
	public boolean getNoPush() {
		return nopush;
	}

	/**
	 * Sets the no push.
	 * @param nopush The no push.
	 */
	public void setNoPush(boolean nopush) {
		this.nopush = nopush;
	}

	/**
	 * Instantiates a new press favorite.
	 */
	public PressFavorite() {

	}

	/**
	 * Instantiates a new press favorite.
	 * @param editor The editor.
	 * @param ident The ident.
	 * @param nopush Non push if true, push if false.
	 */
	public PressFavorite(String editor, String ident, boolean nopush) {
		this.editor = editor;
		this.ident = ident;
		this.nopush = nopush;
	}

	/**
	 * All three keys are required, "nopush" must be boolean; otherwise null.
	 */
	public static PressFavorite favoriteFromJSONObject(JSONObject favorite) {
		if (favorite == null) {
			return null;
		}

		try {
			PressFavorite favoriteObj = new PressFavorite();
			favoriteObj.editor = favorite.getString("editor");
			favoriteObj.ident = favorite.getString("ident");
			favoriteObj.nopush = favorite.getBoolean("nopush");

			return favoriteObj;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Produces the same keys favoriteFromJSONObject reads, so a saved favorite round-trips.
	 */
	public JSONObject getJSONObject() {

		try {
			JSONObject favorite = new JSONObject();
			favorite.put("editor", this.editor);
			favorite.put("ident", this.ident);
			favorite.put("nopush", this.nopush);

			return favorite;
		} catch (JSONException e) {
			return null;
		}
	}
}
