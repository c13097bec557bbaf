package com.torlano.library.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed server config: editors, channels, countries and the app block.
 */
public final class PressConfig {
	private ArrayList<PressChannel> listChannels = new ArrayList<>();
	private ArrayList<PressEditor> listEditors = new ArrayList<>();
	private ArrayList<PressCountry> listCountries = new ArrayList<>();
	/** catégories de chaque pays par langue ("en", "fr", "ar"), telles que reçues, dans l'ordre des pays */
	private JSONArray countriesCategories = new JSONArray();
	private String lastVersion;
	private String admobPublisherID;
	private String admobInterstitialID;
	private String admobMediationID;

	/** Redirection vers une autre application (RedirectActivity), présente seulement si le serveur en nomme une */
	public String redirect_text_en;
	public String redirect_text_fr;
	public String redirect_text_ar;
	public String redirect_icon;
	public String redirect_play;
	public boolean redirect_force;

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
	 * Gets the countries.
	 * @return The countries, in the server's order.
	 */
	ArrayList<PressCountry> getCountries() {
		return listCountries;
	}

	/**
	 * Gets the countries sorted by their name in the current language.
	 * @return A new sorted list.
	 */
	public ArrayList<PressCountry> getSortedCountries() {
		ArrayList<PressCountry> sorted = new ArrayList<>(listCountries);
		final Collator collator = Collator.getInstance();
		Collections.sort(sorted, new Comparator<PressCountry>() {
			@Override
			public int compare(PressCountry c1, PressCountry c2) {
				return collator.compare(c1.getLocalName(), c2.getLocalName());
			}
		});
		return sorted;
	}

	/**
	 * Retourne l'éditeur de cet identifiant.
	 * @param code editor code in the json
	 * @return PressEditor or null if no editor matches the code
	 */
	public PressEditor getEditorWithCode(String code) {
		if (code != null) {
			for (PressEditor editor : listEditors) {
				if (code.equals(editor.getIdent())) {
					return editor;
				}
			}
		}
		return null;
	}

	/**
	 * Retourne l'éditeur de cet identifiant parmi ceux d'un pays.
	 * @param country country code (ISO 3166-1 Alpha-2 code)
	 * @param code editor code in the json
	 * @return PressEditor or null if the country or the editor is unknown
	 */
	public PressEditor getEditorWithCode(String country, String code) {
		for (PressCountry countryObj : listCountries) {
			if (countryObj.getCode().equals(country)) {
				return countryObj.editorWithCode(code);
			}
		}
		return null;
	}

	/**
	 * Remplit les catégories de chaque pays dans la langue donnée ; l'anglais sert quand la langue
	 * manque.
	 * @param lang Language code: en, fr or ar.
	 */
	void fillCategoriesForLanguage(String lang) {
		for (int i = 0; i < listCountries.size(); i++) {
			PressCountry country = listCountries.get(i);
			country.getCategories().clear();
			JSONObject categories = countriesCategories.optJSONObject(i);
			if (categories == null) {
				continue;
			}
			JSONArray list = categories.optJSONArray(lang);
			if (list == null) {
				list = categories.optJSONArray("en");
			}
			for (int j = 0; list != null && j < list.length(); j++) {
				PressCategory category = PressCategory.categoryFromJSONObject(list.optJSONObject(j));
				if (category != null) {
					country.getCategories().add(category);
				}
			}
		}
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
					
					// Channels whose editor is neither in this config nor in the Model (getEditorObj
					// looks there) are dropped.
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
			configObj.admobPublisherID = config.getJSONObject("app").getString("admob");
		} catch (JSONException e) { }
		// Récupération de l'ID d'admob Interstitial
		try {
			configObj.admobInterstitialID = config.getJSONObject("app").getString("interstitial");
		} catch (JSONException e) { }
		
		// Récupération de l'ID de médiation
		try {
			configObj.admobMediationID = config.getJSONObject("app").getString("mediafb");
		} catch (JSONException e) { }
		
		// Récupération des pays : leurs villes, leurs éditeurs et les chaînes de ces éditeurs. Les
		// catégories sont remplies par fillCategoriesForLanguage.
		JSONArray countries = config.optJSONArray("countries");
		for (int k = 0; countries != null && k < countries.length(); k++) {
			JSONObject c = countries.optJSONObject(k);
			PressCountry country = PressCountry.fromJSONObject(c);
			if (country == null) {
				continue;
			}
			JSONArray cities = c.optJSONArray("cities");
			for (int i = 0; cities != null && i < cities.length(); i++) {
				PressCity city = PressCity.fromJSONObject(cities.optJSONObject(i));
				if (city != null) {
					country.getCities().add(city);
				}
			}
			JSONArray editors = c.optJSONArray("editors");
			for (int i = 0; editors != null && i < editors.length(); i++) {
				PressEditor editor = configObj.getEditorWithCode(editors.optString(i));
				if (editor != null) {
					country.getEditors().add(editor);
				}
			}
			for (PressChannel channel : configObj.listChannels) {
				if (country.getEditors().contains(channel.getEditorObj())) {
					country.getChannels().add(channel);
				}
			}
			configObj.listCountries.add(country);
			configObj.countriesCategories.put(c.optJSONObject("categories"));
		}

		// Récupération de la redirection
		JSONObject appBlock = config.optJSONObject("app");
		if (appBlock != null) {
			configObj.redirect_text_en = appBlock.optString("redirect_text_en", null);
			configObj.redirect_text_fr = appBlock.optString("redirect_text_fr", null);
			configObj.redirect_text_ar = appBlock.optString("redirect_text_ar", null);
			configObj.redirect_icon = appBlock.optString("redirect_icon", null);
			configObj.redirect_play = appBlock.optString("redirect_play", null);
			configObj.redirect_force = appBlock.optBoolean("redirect_force", false);
		}

		// Récupération du last build
		try {
			JSONObject app = config.getJSONObject("app");
			// optString with null default, so an absent "vers" stays null.
			configObj.lastVersion = app.optString("vers", null);
		} catch (JSONException e) { }
		
		return configObj;
	}
}
