package com.torlano.library.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed server config: editors, channels and the app block.
 */
public final class PressConfig {
	private ArrayList<PressChannel> listChannels = new ArrayList<>();
	private ArrayList<PressEditor> listEditors = new ArrayList<>();
	private String lastVersion;
	private String admobPublisherID;
	private String admobInterstitialID;
	private String admobMediationID;

	/**
	 * Get the channels.
	 * @return The channels.
	 */
	public ArrayList<PressChannel> getChannels() {
		return listChannels;
	}

	/**
	 * Gets the editors.
	 * @return The editors.
	 */
	public ArrayList<PressEditor> getEditors() {
		return listEditors;
	}

	/**
	 * Gets the last version.
	 * @return The last version.
	 */
	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * Gets the admob publisher id.
	 * @return The admob publisher id.
	 */
	public String getAdmobPublisherID() {
		return admobPublisherID;
	}

	/**
	 * Gets the admob interstitial id.
	 * @return The admob interstitial id.
	 */
	public String getAdmobInterstitialID() {
		return admobInterstitialID;
	}

	/**
	 * Gets the admob mediation id.
	 * @return The admob mediation id.
	 */
	public String getAdmobMediationID() {
		return admobMediationID;
	}

	/**
	 * Builds a config object.
	 * @param config A dictionary describing configuration.
	 * @return A config object or null if an error occurred.
	 */
	static PressConfig configFromJSONObject(JSONObject config) {
		// Editors and channels are required; a missing array or malformed entry makes the whole
		// result null.
		PressConfig configObj;
		try {

			// Construction des deux tableaux
			configObj = new PressConfig();

			ArrayList<PressChannel> listChannels = new ArrayList<>();
			ArrayList<PressEditor> listEditors = new ArrayList<>();

			// Recupération des éditeurs
			JSONArray editeurs = config.getJSONArray("editors");

			// Ajout des éditeurs dans listEditors
			for (int i = 0; i < editeurs.length(); i++) {

				JSONObject e = editeurs.getJSONObject(i);

				// Editors that fail to parse are skipped silently.
				PressEditor editor = PressEditor.editorFromJSONObject(e);

				if (editor != null) {
					listEditors.add(editor);
				}
			}

			// Recupération des channels
			JSONArray channels = config.getJSONArray("channels");

			// Ajout des channels dans listChannels
			for (int j = 0; j < channels.length(); j++) {
				JSONObject ch = channels.getJSONObject(j);
				
				PressChannel channel = PressChannel.channelFromJSONObject(ch);
				
				if (channel != null) {
					// Linear search per channel, first editor with a matching ident wins if idents
					// repeat.
					for (PressEditor mEditor : listEditors) {
						if (channel.getEditor().equals(mEditor.getIdent())) {
							channel.setEditorObj(mEditor);
							break;
						}
					}
					
					// Channels whose editor is not in this config are dropped. getEditorObj can
					// also fill it from the Model at this point.
					if (channel.getEditorObj() != null)
						listChannels.add(channel);
				}
			}
			
			// Lists are assigned only after both parse fully, so a failure never leaves a
			// half-filled config.
			configObj.listChannels = listChannels;
			configObj.listEditors = listEditors;
			
		} catch (JSONException e) {
			return null;
		}
		
		// Récupération de l'ID d'admob
		try {
			String identifier = config.getJSONObject("app").getString("admob");
			configObj.admobPublisherID = identifier;
		} catch (JSONException e) { }
		// Récupération de l'ID d'admob Interstitial
		try {
			String identifier = config.getJSONObject("app").getString("interstitial");
			configObj.admobInterstitialID = identifier;
		} catch (JSONException e) { }
		
		// Récupération de l'ID de médiation
		try {
			String identifier = config.getJSONObject("app").getString("mediafb");
			configObj.admobMediationID = identifier;
		} catch (JSONException e) { }
		
		// Récupération du last build
		try {
			JSONObject app = config.getJSONObject("app");
			// optString with null default, so an absent "vers" stays null.
			configObj.lastVersion = app.optString("vers", null);
		} catch (JSONException e) { }
		
		return configObj;
	}
}
