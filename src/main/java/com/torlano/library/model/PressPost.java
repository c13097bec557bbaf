package com.torlano.library.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article d'une chaîne, tel que le serveur l'envoie ; voyage dans les intents (Parcelable) et dans
 * les fichiers que les écrans passent à PostActivity (Serializable).
 */
public final class PressPost implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int channelId;
	private String title;
	/** date de publication, en secondes depuis 1970 (UTC) */
	private long date;
	private String img;
	private int width;
	private String link;
	private String content;

	public PressPost() {}

	/**
	 * Read order must mirror writeToParcel exactly or fields shift.
	 */
	public PressPost(Parcel in) {
		this.id = in.readInt();
		this.channelId = in.readInt();
		this.title = in.readString();
		this.date = in.readLong();
		this.img = in.readString();
		this.width = in.readInt();
		this.link = in.readString();
		this.content = in.readString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getTitle() {
		return title;
	}

	public long getDate() {
		return date;
	}

	public String getImg() {
		return img;
	}

	public int getWidth() {
		return width;
	}

	public String getLink() {
		return link;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Identifiant de la vidéo dans un lien YouTube (watch?v=ID ou youtu.be/ID).
	 * @return L'identifiant, ou une chaîne vide si le lien n'en contient pas.
	 */
	public String getVideoIdFromLink() {
		if (link == null || link.length() == 0) {
			return "";
		}
		Uri uri = Uri.parse(link);
		String videoId = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
		if (videoId == null && "youtu.be".equals(uri.getHost())) {
			videoId = uri.getLastPathSegment();
		}
		return videoId != null ? videoId : "";
	}

	/**
	 * Construit un article depuis le JSON du serveur.
	 * @param post A dictionary describing the post.
	 * @return A PressPost object or null when "id" is missing.
	 */
	static PressPost postFromJSONObject(JSONObject post) {
		if (post == null) {
			return null;
		}
		try {
			PressPost postObj = new PressPost();
			postObj.id = post.getInt("id");
			// Text fields default to "" so the screens can use them without null checks.
			postObj.channelId = post.optInt("channel_id", 0);
			postObj.title = post.optString("title", "");
			postObj.date = post.optLong("date", 0);
			postObj.img = post.optString("img", "");
			postObj.width = post.optInt("width", 0);
			postObj.link = post.optString("link", "");
			postObj.content = post.optString("content", "");
			return postObj;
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
		// Write order must match the Parcel constructor.
		dest.writeInt(this.id);
		dest.writeInt(this.channelId);
		dest.writeString(this.title);
		dest.writeLong(this.date);
		dest.writeString(this.img);
		dest.writeInt(this.width);
		dest.writeString(this.link);
		dest.writeString(this.content);
	}

	public static final Parcelable.Creator<PressPost> CREATOR = new Parcelable.Creator<PressPost>() {
		public PressPost createFromParcel(Parcel in) {
			return new PressPost(in);
		}

		public PressPost[] newArray(int size) {
			return new PressPost[size];
		}
	};
}
