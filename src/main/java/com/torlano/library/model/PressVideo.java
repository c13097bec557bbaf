package com.torlano.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Représente un objet vidéo
 */
public final class PressVideo implements Parcelable {

    /** id unique de la vidéo */
    private int num;

    //identifiant pays (ISO 3166-1 Alpha-2 code), peut être nul
    private String country;

    /** editor code (identifier in the json) */
    private String editor;
    /** editor on which this video is attached */
    private PressEditor editorObj;
    /** Titre de la vidéo */
    private String title;
    /** Lien vers la vidéo ou code à afficher sur le site web */
    private String code;
    /** Langue de la vidéo */
    private String lang;
    /** Indique si la vidéo est nouvelle */
    private boolean nouveau;

    /** Version de l'objet pour le parcelable */
    private static final int versionParcel = 1;

    /**
     * Constructeur sans paramètre
     */
    public PressVideo () {}

    /**
     * Returns null when "editor" or "title" is missing. A missing "id" gives 0, and "nouv" counts
     * as new for any non-zero value.
     */
    public static PressVideo fromJSONObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        PressVideo video = null;
        try {
            video = new PressVideo();

            video.num = obj.optInt("id", 0);
            video.country = obj.optString("country", null);
            video.editor = obj.getString("editor"); // attention si une video n'a jamais d'editeur
            video.title = obj.getString("title");
            video.code = obj.optString("code");
            video.lang = obj.optString("lang");
            video.nouveau = (obj.optInt("nouv", 0) != 0);

        } catch (JSONException e) {
            return null;
        }

        return video;
    }

    public int getNum() {
        return num;
    }

    public String getCountry() {
        return country;
    }

    public String getEditor() {
        return editor;
    }


    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getLang() {
        return lang;
    }

    public boolean isNouveau() {
        return nouveau;
    }

    /**
     * The editor is looked up once and cached. The lookup is scoped by country when one is set,
     * otherwise done on the editor code alone. A null result is not cached, so the lookup is tried
     * again on the next call.
     */
    public PressEditor getEditorObj() {
        if (editorObj == null) {
            if (country != null) {
                editorObj = Model.getInstance().getConfig().getEditorWithCode(country, editor);
            } else {
                editorObj = Model.getInstance().getConfig().getEditorWithCode(editor);
            }
        }
        return editorObj;
    }

    public void setEditorObj(PressEditor editorObj) {
        this.editorObj = editorObj;
    }

    /**
     * @see Parcelable
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see Parcelable
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The version is written first; the Parcel constructor reads the fields back in exactly
        // this order, so both must change together. editorObj is not written and is looked up
        // again after unparceling.
        dest.writeInt(versionParcel);

        dest.writeInt(num);
        dest.writeString(country);
        dest.writeString(editor);
        dest.writeString(title);
        dest.writeString(code);
        dest.writeString(lang);



        dest.writeInt(nouveau?1:0);
    }

    /**
     * @see Parcelable
     */
    public static final Parcelable.Creator<PressVideo> CREATOR = new Parcelable.Creator<PressVideo>() {
        @Override
        public PressVideo createFromParcel(Parcel pc) {
            return new PressVideo(pc);
        }
        @Override
        public PressVideo[] newArray(int size) {
            return new PressVideo[size];
        }
    };

    /**
     * Constructeur utilise par Parcelable
     * @param pc parcelable data
     */
    public PressVideo(Parcel pc) {
        // The version value is read only to move past it; it is not checked.
        pc.readInt(); //la version du parceler

        this.num = pc.readInt();
        this.country = pc.readString();
        this.editor = pc.readString();
        this.title = pc.readString();
        this.code = pc.readString();
        this.lang = pc.readString();

        this.nouveau = (pc.readInt() != 0);
    }

}
