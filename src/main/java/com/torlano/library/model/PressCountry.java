package com.torlano.library.model;

import com.torlano.library.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Représente un objet pays
 */
public final class PressCountry {

    /** code pays (ISO 3166-1 Alpha-2 code) */
    private String code;
    /** nom pays */
    private String name;
    /** nom pays en français */
    private String name_fr;
    /** nom pays en arabe */
    private String name_ar;
    /** nouveau pays, indicateur "nouv" dans le json */
    private boolean nouveau;
    /** langue des news, identifiant "news_lang" dans le json */
    private String news_lang;
    /** liste des categories de ce pays */
    private ArrayList<PressCategory> categories;
    /** liste des villes de ce pays */
    private ArrayList<PressCity> cities;
    /** liste des editeurs associes avec ce pays */
    private ArrayList<PressEditor> editors;
    private ArrayList<PressChannel> channels;

    /** Indique si il y a une categorie "Toutes les pages" / "All Pages" dans la liste des categories */
    private boolean haveCategoryAll;


    /**
     * Returns null when "code" or "name" is missing; the optional names and news language may stay
     * null. The four lists always start empty and are filled elsewhere.
     */
    static PressCountry fromJSONObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        PressCountry country = null;
        try {
            country = new PressCountry();
            country.code = obj.getString("code");
            country.name = obj.getString("name");
            country.name_fr = obj.optString("name_fr", null);
            country.name_ar = obj.optString("name_ar", null);
            country.nouveau = obj.optBoolean("nouv", false);
            country.news_lang = obj.optString("news_lang", null);

            country.categories = new ArrayList<>();
            country.cities = new ArrayList<>();
            country.editors = new ArrayList<>();
            country.channels = new ArrayList<>();

        } catch (JSONException e) {
            return null;
        }

        return country;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The name getters return an empty string instead of null so callers can use them
        // directly.
        return name != null ? name : "";
    }

    public String getName_fr() {
        return name_fr != null ? name_fr : "";
    }

    public String getName_ar() {
        return name_ar != null ? name_ar : "";
    }

    /**
     * get local name depending on current language
     * @return name (french, arabic) or english name
     */
    public String getLocalName() {
        // Uses the no-argument Model instance, so the model must already have been created with a
        // context before this is called.
        String lang = Model.getInstance().getAppContext().getString(R.string.current_language);

        // Falls back to the English name when the localized name is null or empty, for example
        // "fr" with no name_fr.
        if ("fr".equals(lang) && (name_fr != null && name_fr.length()>0)) {
            return name_fr;
        } else if("ar".equals(lang) && (name_ar!= null && name_ar.length()>0)) {
            return name_ar;
        }
        return getName();
    }

    public boolean isNouveau() {
        return nouveau;
    }

    public String getNews_lang() {
        return news_lang != null ? news_lang : "";
    }

    public ArrayList<PressCategory> getCategories() {
        return categories;
    }

    public ArrayList<PressCity> getCities() {
        return cities;
    }

    public ArrayList<PressEditor> getEditors() {
        return editors;
    }


    public ArrayList<PressChannel> getChannels () {
    return channels;
}

    /**
     * Retourne l'objet editor corresponding a son identifiant dans le json
     * @param code editor code in the json
     * @return PressEditor or null if no object matches the code
     */
    public PressEditor editorWithCode(String code) {
        // Returns the first editor whose ident matches; a null code always gives null.
        PressEditor editor = null;
        if (code != null) {
            for (PressEditor ed : editors) {
                if (code.equals(ed.getIdent())) {
                    editor = ed;
                    break;
                }
            }
        }
        return editor;
    }

    public boolean haveCategoryAll() {
        return haveCategoryAll;
    }

    public void setHaveCategoryAll(boolean haveCategoryAll) {
        this.haveCategoryAll = haveCategoryAll;
    }
}
