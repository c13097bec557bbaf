/*
 * Checks the parsers that turn the server's JSON into channels, editors, categories, countries,
 * cities, favourites and a whole config. Each check starts from an input that parses, removes or
 * breaks one part, and then asserts whether the result is null, defaulted or skipped. The config
 * tests read the stub server's data file and change a fresh copy of it for every case, so no
 * change carries over into the next case.
 */
package com.torlano.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlano.library.AppTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The parsers of the server's answers and the config they build. */
public class ParsersTest extends AppTestCase {
	/**
	 * Swaps single quotes for double quotes so that fixtures can be written without escapes. Any
	 * apostrophe inside a value would also become a quote.
	 */
	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text.replace('\'', '"'));
	}

	/** The config the server sends, from its data. */
	private static JSONObject serverConfig() throws Exception {
		// Reads the file relative to the working directory and parses a new object on every call,
		// so a test can change the result freely. With "posts" removed, only the config keys are
		// left.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		data.remove("posts");
		return data;
	}

	/**
	 * The name, ville and dept keys are present but empty. The loop below shows that each of these
	 * keys must be present even when its value is empty.
	 */
	private static final String CHANNEL = "{'id':7,'ident':'une','editor':'ed','name':'','lang':'ar','catego':'news',"
			+ "'ville':'','dept':'','base_url':'u','video':2}";

	@Test
	public void channelsAndEditorsNeedTheirKeys() throws Exception {
		// The video value 2 reads as true, and the cache file name joins the editor and the ident:
		// "ed" and "une" give "posts_ed_une.json".
		PressChannel channel = PressChannel.channelFromJSONObject(json(CHANNEL));
		assertEquals(7, channel.getNum());
		assertTrue(channel.getIsVideo());
		assertFalse(channel.getIsNouveau() || channel.getIsCacheImg());
		// The name field is empty, yet a printable name still comes back, and it must match this
		// fixed string.
		assertEquals("الأولى", channel.getPrintableName());
		assertEquals("posts_ed_une.json", channel.getCacheFileName());
		JSONObject noId = json(CHANNEL);
		noId.remove("id");
		// The id is the only optional key here: without it the channel still parses, with num 0.
		assertEquals(0, PressChannel.channelFromJSONObject(noId).getNum());
		// Each other key, when removed, makes the parse return null. The key is passed as the
		// assertion message, so a failure names the key that caused it.
		for (String key : new String[] {"ident", "editor", "name", "lang", "catego", "ville", "dept", "base_url", "video"}) {
			JSONObject missing = json(CHANNEL);
			missing.remove(key);
			assertNull(key, PressChannel.channelFromJSONObject(missing));
		}
		assertNull(PressChannel.channelFromJSONObject(null));

		String editor = "{'ident':'ed','name':'Ed','url':'u','color':'1f5fa8','banner':'ed.png'}";
		PressEditor ed = PressEditor.editorFromJSONObject(json(editor));
		assertEquals("#1f5fa8", ed.getColor());
		assertEquals("ed@2x.png", ed.getBanner2x());
		// A colour that is not hex falls back to #333333. The "#zzzzzz" case shows that the parsed
		// colour is the same grey as an opaque ARGB int.
		assertEquals("#333333", PressEditor.editorFromJSONObject(json(editor.replace("1f5fa8", "blue"))).getColor());
		assertEquals(0xFF333333, PressEditor.editorFromJSONObject(json(editor.replace("1f5fa8", "#zzzzzz"))).getParseColor());
		for (String key : new String[] {"ident", "name", "url", "color", "banner"}) {
			JSONObject missing = json(editor);
			missing.remove(key);
			assertNull(key, PressEditor.editorFromJSONObject(missing));
		}
	}

	@Test
	public void categoriesCountriesCitiesAndFavourites() throws Exception {
		String category = "{'code':'news','titre':'News','titre-court':'N','expand':true}";
		PressCategory cat = PressCategory.categoryFromJSONObject(json(category));
		assertTrue(cat.isExpandedByDefault());
		assertFalse(cat.isGroup());
		// All four category keys are required, including the boolean "expand".
		for (String key : new String[] {"code", "titre", "titre-court", "expand"}) {
			JSONObject missing = json(category);
			missing.remove(key);
			assertNull(key, PressCategory.categoryFromJSONObject(missing));
		}
		assertNull(PressCategory.categoryFromJSONObject(null));

		PressCountry country = PressCountry.fromJSONObject(json("{'code':'JO','name':'Jordan'}"));
		assertEquals("", country.getName_fr());
		assertEquals("", country.getNews_lang());
		assertFalse(country.isNouveau());
		assertTrue(country.getCategories().isEmpty() && country.getEditors().isEmpty());
		assertNull(PressCountry.fromJSONObject(json("{'code':'JO'}")));
		assertNull(PressCountry.fromJSONObject(json("{'name':'Jordan'}")));

		// A city needs "lat". The latitude is given here as the string '31.9' and is still read as
		// 31.9, and the city has no country until something links one.
		assertNull(PressCity.fromJSONObject(json("{'code':'AMM','long':35.9}")));
		PressCity city = PressCity.fromJSONObject(json("{'code':'AMM','lat':'31.9','long':35.9}"));
		assertEquals(31.9, city.getLatitude(), 1e-9);
		assertNull(city.getCountry());

		PressFavorite favorite = new PressFavorite("ed", "une", true);
		// A favourite survives the trip through its own JSON form. The lines below show that
		// "nopush" must be present and must be a boolean: a missing value or the number 3 gives
		// null.
		PressFavorite back = PressFavorite.favoriteFromJSONObject(favorite.getJSONObject());
		assertEquals("ed", back.getEditor());
		assertEquals("une", back.getIdent());
		assertTrue(back.getNoPush());
		assertNull(PressFavorite.favoriteFromJSONObject(json("{'editor':'ed','ident':'une'}")));
		assertNull(PressFavorite.favoriteFromJSONObject(json("{'editor':'ed','ident':'une','nopush':3}")));
	}

	@Test
	public void configNeedsEditorsAndChannels() throws Exception {
		// Creates the model singleton for the application before any config is parsed.
		Model.getInstance(RuntimeEnvironment.getApplication());
		JSONObject config = serverConfig();
		config.remove("editors");
		assertNull(PressConfig.configFromJSONObject(config));
		config = serverConfig();
		config.remove("channels");
		assertNull(PressConfig.configFromJSONObject(config));
		config = serverConfig();
		// A channel entry that is not an object, here the number 5, rejects the whole config. This
		// differs from a broken channel object, which the case below shows is only skipped.
		config.getJSONArray("channels").put(5);
		assertNull(PressConfig.configFromJSONObject(config));

		// A bad editor is skipped, and so are a bad channel and a channel of an unknown editor
		config = serverConfig();
		// Editor 0 loses its banner and is dropped. The assertion on amman_daily and the count of
		// 6 editors show this.
		config.getJSONArray("editors").getJSONObject(0).remove("banner");
		// The channel at index 4 loses "video", and the channel at index 7 points at an editor
		// that does not exist. The count check and the loop show that exactly these two are
		// dropped, as nums 5 and 8.
		config.getJSONArray("channels").getJSONObject(4).remove("video");
		config.getJSONArray("channels").getJSONObject(7).put("editor", "nobody");
		// Without the "app" section, the last version, the redirect values and the AdMob publisher
		// ID stay null, and redirect_force stays false.
		config.remove("app");
		PressConfig parsed = PressConfig.configFromJSONObject(config);
		assertNull(parsed.getEditorWithCode("amman_daily"));
		assertEquals(6, parsed.getEditors().size());
		assertEquals(config.getJSONArray("channels").length() - 2, parsed.getChannels().size());
		for (PressChannel channel : parsed.getChannels()) {
			assertTrue(channel.getNum() != 5 && channel.getNum() != 8);
		}
		assertNull(parsed.getLastVersion());
		assertNull(parsed.redirect_play);
		assertNull(parsed.getAdmobPublisherID());
		assertFalse(parsed.redirect_force);
	}

	@Test
	public void configCountriesAndLookups() throws Exception {
		Model.getInstance(RuntimeEnvironment.getApplication());
		JSONObject json = serverConfig();
		// Three changes are made: one country gets the unknown editor "nobody", another loses its
		// Arabic categories, and a country with no code is appended. The last one must not count,
		// which leaves 3 countries.
		json.getJSONArray("countries").getJSONObject(0).getJSONArray("editors").put("nobody");
		json.getJSONArray("countries").getJSONObject(1).getJSONObject("categories").remove("ar");
		json.getJSONArray("countries").put(new JSONObject().put("name", "No code"));
		PressConfig config = PressConfig.configFromJSONObject(json);
		assertEquals("53", config.getLastVersion());

		// The countries come back sorted by local name: France, Jordan, Morocco.
		ArrayList<PressCountry> countries = config.getSortedCountries();
		assertEquals(3, countries.size());
		assertEquals("France", countries.get(0).getLocalName());
		assertEquals("Morocco", countries.get(2).getLocalName());
		PressCountry jordan = countries.get(1);
		assertEquals(3, jordan.getEditors().size());
		// Each of Jordan's 11 channels must belong to one of its 3 editors, compared as objects.
		assertEquals(11, jordan.getChannels().size());
		assertEquals(3, jordan.getCities().size());
		for (PressChannel channel : jordan.getChannels()) {
			assertTrue(jordan.getEditors().contains(channel.getEditorObj()));
		}

		PressEditor amman = config.getEditorWithCode("amman_daily");
		// The two-argument lookup is limited to the named country. JO finds the same instance,
		// France does not carry the editor, and an unknown country code or a null code gives null.
		assertSame(amman, config.getEditorWithCode("JO", "amman_daily"));
		assertNull(config.getEditorWithCode("FR", "amman_daily"));
		assertNull(config.getEditorWithCode("XX", "amman_daily"));
		assertNull(config.getEditorWithCode(null));

		// Categories in the language asked, English when the country has none in it
		config.fillCategoriesForLanguage("ar");
		// The second country in the JSON lost its "ar" list. It sorts first, as France, so its
		// second category must carry the English title from the same position.
		JSONArray english = json.getJSONArray("countries").getJSONObject(1).getJSONObject("categories").getJSONArray("en");
		assertEquals(english.getJSONObject(1).getString("titre"), countries.get(0).getCategories().get(1).getTitle());
		assertEquals("أخبار", jordan.getCategories().get(1).getTitle());
		assertNotNull(jordan.getCategories().get(0).getShortTitle());
	}
}
