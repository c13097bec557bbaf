/*
 * Describes one publisher, built from server JSON or from a Parcel, with ident, name, banner,
 * color and url. setColor shapes the color into a seven-character "#"-prefixed string, and
 * getParseColor turns it into an ARGB int with a fallback. getBanner2x derives a double-resolution
 * banner name. Parcel write and read both follow the order ident, name, banner, color, url.
 */
package com.torlano.library.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressEditor implements Parcelable {
	private String ident;
	private String name;
	private String banner;
	private String color;
	private String url;
	
	public String getBanner() {
		return banner;
	}
	
	public String getBanner2x() {
		if (this.banner != null && this.banner.endsWith(".png")) {
			return this.banner.substring(0, this.banner.length() - 4) + "@2x.png";
		} else {
			return this.banner;
		}
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		// Checks only length and a leading '#', not hex digits. "abc123" becomes "#abc123", while
		// "#abc" and null both become "#333333".
		if (color != null && color.length() == 7 && color.startsWith("#")) {
			this.color = color;
		} else if (color != null && color.length() == 6 && !color.startsWith("#")) {
			this.color = "#" + color;
		} else {
			this.color = "#333333";
		}

	}
	
	/**
	 * Color.parseColor throws on text it cannot read, such as "#12345G", which passes setColor. In
	 * that case the catch leaves the opaque #333333 fallback.
	 */
	public int getParseColor() {
		// Defaults to opaque #333333
		int cl = 0xFF333333;
		
		try {
			cl = Color.parseColor(this.color);
		} catch (Exception e) {
		}
		
		return cl;
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * All five keys are required; any missing key makes the method return null instead of a
	 * partial editor.
	 */
	public static PressEditor editorFromJSONObject(JSONObject editor) {
		if (editor == null) {
			return null;
		}
		
		try {
			PressEditor editorObj = new PressEditor();
			editorObj.setBanner(editor.getString("banner"));
			editorObj.setColor(editor.getString("color"));
			editorObj.setIdent(editor.getString("ident"));
			editorObj.setName(editor.getString("name"));
			editorObj.setUrl(editor.getString("url"));
			
			return editorObj;
			
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ident);
		dest.writeString(this.name);
		dest.writeString(this.banner);
		dest.writeString(this.color);
		dest.writeString(this.url);		
	}
	
	public PressEditor() { }
	
	/**
	 * Reads in writeToParcel's order and assigns color directly, so it skips setColor's
	 * normalisation.
	 */
	public PressEditor(Parcel in) {
		this.ident = in.readString();
		this.name = in.readString();
		this.banner = in.readString();
		this.color = in.readString();
		this.url = in.readString();
	}
	
	public static final Parcelable.Creator<PressEditor> CREATOR = new Parcelable.Creator<PressEditor>() {
	    public PressEditor createFromParcel(Parcel in) {
	        return new PressEditor(in);
	    }
	 
	    public PressEditor[] newArray(int size) {
	        return new PressEditor[size];
	    }
	};
}
