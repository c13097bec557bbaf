/*
 * Holds one news channel, built either from a server JSON object through setters or from a Parcel.
 * writeToParcel and the Parcel constructor share one fixed field order. The editor object is
 * resolved lazily from the Model singleton by editor code. isFavori, noPush and editorObj are
 * never parceled, so a channel rebuilt from a Parcel starts with false, false and null and looks
 * its editor up again on the first getEditorObj.
 */
package com.torlano.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PressChannel implements Parcelable {
	private int num;
	private String ident;
	private String editor;
	private String name;
	private String lang;
	private String catego;
	private String ville;
	private String dept;
	private String base_url;
	private boolean video;
	private boolean nouveau;
	private boolean cache_img;
	private PressEditor editorObj;
	
	private boolean isFavori = false;
	private boolean noPush = false;
	
	public PressChannel() {}
	
	/**
	 * Must read in exactly the order writeToParcel writes, or every later field gets the wrong
	 * value; the three booleans arrive as ints.
	 */
	public PressChannel(Parcel in) {
		this.num = in.readInt();
		this.ident = in.readString();
		this.editor = in.readString();
		this.name = in.readString();
		this.lang = in.readString();
		this.catego = in.readString();
		this.ville = in.readString();
		this.dept = in.readString();
		this.base_url = in.readString();
		// Any non-zero int reads as true; writeToParcel only ever writes 1 or 0.
		this.video = (in.readInt() == 0 ? false : true);
		this.nouveau = (in.readInt() == 0 ? false : true);
		this.cache_img = (in.readInt() == 0 ? false : true);
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns a printable name for this channel
	 * @return Name of the channel correctly formatted
	 */
	public String getPrintableName() {
		// Only an empty name takes the fallback; a null name is not equal to "" and is returned as
		// null. Example: name "" with lang "fr" gives "La Une".
		if ("".equals(this.name)) {
			if ("ar".equals(this.lang)) {
				return "الأولى";
			} else if ("fr".equals(this.lang)) {
				return "La Une";
			} else {
				// Reached for any language other than "ar" or "fr", including a null lang.
				return "Lastest News";
			}
		} else {
			return name;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getCatego() {
		return catego;
	}

	public void setCatego(String catego) {
		this.catego = catego;
	}

	public String getVille() {
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getBase_url() {
		return base_url;
	}

	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}

	public boolean getIsVideo() {
		return video;
	}

	public void setIsVideo(boolean video) {
		this.video = video;
	}

	public boolean getIsNouveau() {
		return nouveau;
	}

	public void setIsNouveau(boolean nouveau) {
		this.nouveau = nouveau;
	}

	public boolean getIsCacheImg() {
		return cache_img;
	}

	public void setCacheImg(boolean cache_img) {
		this.cache_img = cache_img;
	}

	public PressEditor getEditorObj() {
		// Cached after the first successful lookup; if Model has no editor with this code, the
		// field stays null and the lookup runs again on every call.
		if (this.editorObj == null) {
			this.editorObj = Model.getInstance().getEditorWithCode(this.editor);
		}
		return editorObj;
	}
	
	public void setEditorObj(PressEditor obj) {
		this.editorObj = obj;
	}
	
	public boolean getIsFavori() {
		return this.isFavori;
	}
	
	public void setIsFavori(boolean value) {
		this.isFavori = value;
	}
	
	public boolean getNoPush() {
		return this.noPush;
	}
	
	public void setNoPush(boolean value) {
		this.noPush = value;
	}
	
	/**
	 * Returns the name for cache file
	 * @return The cache file name
	 */
	public String getCacheFileName() {
		// Example: editor "abc" and ident "d1" give "posts_abc_d1.json"; a null field shows up as
		// "null" in the name.
		return "posts_" + this.editor + "_" + this.ident + ".json";
	}
	
	
	/**
	 * Construct a Press Channel object from a dictionnary.
	 * @param channel A dictionnary describing the channel.
	 * @return A PressChannel object or null on error.
	 */
	public static PressChannel channelFromJSONObject(JSONObject channel) {
		if (channel == null) {
			return null;
		}
		
		try {
			PressChannel channelObj = new PressChannel();
			// "id" is optional; when it is absent or null, num keeps its default of 0.
			if (!channel.isNull("id")) {
				channelObj.setNum(channel.getInt("id"));
			}
			
			// These keys and "video" are required; a missing one throws JSONException, which is
			// caught below, so the whole channel is rejected.
			channelObj.setIdent(channel.getString("ident"));
			channelObj.setEditor(channel.getString("editor"));
			channelObj.setName(channel.getString("name"));
			channelObj.setLang(channel.getString("lang"));		
			channelObj.setCatego(channel.getString("catego"));
			channelObj.setVille(channel.getString("ville"));
			channelObj.setDept(channel.getString("dept"));
			channelObj.setBase_url(channel.getString("base_url"));
			channelObj.setIsVideo(channel.getInt("video") != 0);
			
			// "nouv" and "cache_img" are optional and leave the flag false when absent or null.
			if (!channel.isNull("nouv")) {
				channelObj.setIsNouveau(channel.getInt("nouv") != 0);
			}
			
			if (!channel.isNull("cache_img")) {
				channelObj.setCacheImg(channel.getInt("cache_img") != 0);
			}
			
			return channelObj;
		} catch (JSONException e) {
			// Any parse failure yields null rather than a half-filled channel, so callers must
			// check for null.
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {	
		// The write order here is the contract the Parcel constructor reads back; add new fields
		// at the same position in both.
		dest.writeInt(this.num);
		dest.writeString(this.ident);
		dest.writeString(this.editor);
		dest.writeString(this.name);
		dest.writeString(this.lang);
		dest.writeString(this.catego);
		dest.writeString(this.ville);
		dest.writeString(this.dept);
		dest.writeString(this.base_url);
		dest.writeInt(this.video?1:0);
		dest.writeInt(this.nouveau?1:0);
		dest.writeInt(this.cache_img?1:0);
	}
	
	/**
	 * Android uses this creator to rebuild channels and channel arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PressChannel> CREATOR = new Parcelable.Creator<PressChannel>() {
	    public PressChannel createFromParcel(Parcel in) {
	        return new PressChannel(in);
	    }
	 
	    public PressChannel[] newArray(int size) {
	        return new PressChannel[size];
	    }
	};
}
