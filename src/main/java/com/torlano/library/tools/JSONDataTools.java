package com.torlano.library.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lecture des fichiers de données livrés dans les ressources.
 */
public final class JSONDataTools {

	private JSONDataTools() {}

	/**
	 * Texte d'une ressource raw, lu en UTF-8.
	 * @param context Any context of the app.
	 * @param resId The raw resource id.
	 * @return The text, or an empty string when the resource cannot be read.
	 */
	public static String readFileFromResource(Context context, int resId) {
		try (InputStream is = context.getResources().openRawResource(resId)) {
			return readStream(is);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Texte d'un flux, lu en UTF-8 jusqu'au bout.
	 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
