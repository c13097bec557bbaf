/*
 * Checks the editor and channel pickers used to choose favourites. The editor picker groups a
 * country's editors by category and opens the channel picker for a tapped editor. A favourite
 * toggled there updates the model at once and the server's push state soon after.
 * cacheConfigWhereJordanHasOneCategory writes a reduced config into the app's files before a
 * screen starts, so that a later country change shows how the list treats new categories. The
 * editor picker refuses to close while it must have a favourite.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.AppTestCase;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.tools.PushTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Choosing favourites, editor by editor. */
public class SelectChannelsTest extends AppTestCase {
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theEditorsAreListedByCategoryAndOpenTheirChannels() {
		SelectEditorActivity activity = Robolectric.buildActivity(SelectEditorActivity.class).setup().get();
		ExpandableListView list = activity.findViewById(R.id.list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Each group becomes a line "Category: editor editor", so a single string comparison
			// checks the categories, their order and the editors in each.
			shown.append(text(adapter.getGroupView(g, true, null, list), R.id.category_name)).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				shown.append(' ').append(text(adapter.getChildView(g, c, false, null, list), R.id.editor_name));
			}
			shown.append('\n');
		}
		assertEquals("News: Amman Daily Petra Times Desert Voice\nSport: Amman Daily\nEconomy: Petra Times Desert Voice\n"
				+ "Tech: Desert Voice\nVideos: Amman Daily Desert Voice\n", shown.toString());

		// Group 1 is Sport and its child 0 is amman_daily; tapping the row's banner opens the
		// channel picker for that editor.
		adapter.getChildView(1, 0, false, null, list).findViewById(R.id.bannerParrent).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectChannelActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("amman_daily", intent.getStringExtra("editor"));
	}

	/** A fresh config kept from an earlier run, in which Jordan had one category of sources. */
	static void cacheConfigWhereJordanHasOneCategory() throws Exception {
		// Copies the server's data without its posts and keeps only category index 1 of the first
		// country in each of the three languages, so the picker starts with one group.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		config.remove("posts");
		JSONObject categories = config.getJSONArray("countries").getJSONObject(0).getJSONObject("categories");
		for (String lang : new String[] {"en", "fr", "ar"}) {
			categories.put(lang, new JSONArray().put(categories.getJSONArray(lang).get(1)));
		}
		// The file goes into the app's files directory under "config" before the activity is
		// built, so the model loads it at start-up.
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		Files.write(cache.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void categoriesThatAnUpdateAddsAreListedOpen() throws Exception {
		cacheConfigWhereJordanHasOneCategory();
		SelectEditorActivity activity = Robolectric.buildActivity(SelectEditorActivity.class).setup().get();
		ExpandableListView list = activity.findViewById(R.id.list_view);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		Model model = Model.getInstance();
		// Changing to MA replaces the categories; after idle the list shows three groups and every
		// one is expanded, so the added categories open by default.
		model.changeCountry(model.getCountryWithCode("MA"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		for (int g = 0; g < 3; g++) {
			assertTrue(list.isGroupExpanded(g));
		}
	}

	@Test
	public void aChannelIsToggledAndAScreenThatNeedsOneWaitsForIt() throws Exception {
		SelectEditorActivity editors = Robolectric.buildActivity(SelectEditorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectEditorActivity.class).putExtra("shouldSelectOne", true)).setup().get();
		// Opened with shouldSelectOne and no favourite yet, the picker refuses to close and shows
		// the select-one alert.
		editors.onClickClose(null);
		assertFalse(editors.isFinishing());
		assertEquals(SearchTest.string(R.string.select_one), SearchTest.alertMessage());

		SelectChannelActivity channels = Robolectric.buildActivity(SelectChannelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectChannelActivity.class).putExtra("editor", "desert_voice")).setup().get();
		assertEquals("Desert Voice", text(channels.getWindow().getDecorView(), R.id.nav_title));
		ListView list = channels.findViewById(R.id.list_view);
		// desert_voice has four channels, and the first row is Technology.
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Technology", text(row, R.id.channel_name));
		PressChannel tech = Model.getInstance().getChannelWithCode("desert_voice", "tech");
		// The tap marks the channel as favourite in the model at once, while the server's push
		// state changes later, so the test waits for it.
		row.findViewById(R.id.favorite_button).performClick();
		assertTrue(tech.getIsFavori());
		idleUntil(() -> "[8]".equals(PushTest.serverState("push")));
		channels.onClickClose(null);
		shadowOf(Looper.getMainLooper()).idle();

		// With a favourite now set, closing succeeds and a favorites_updated broadcast is sent.
		editors.onClickClose(null);
		assertTrue(editors.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "favorites_updated".equals(i.getAction())));

		// and off again
		row.findViewById(R.id.favorite_button).performClick();
		assertFalse(tech.getIsFavori());
		idleUntil(() -> "[]".equals(PushTest.serverState("push")));
	}
}
