/*
 * Drives the phone search screen: a keyword typed into the field and submitted with the keyboard's
 * search action lists the matching posts from the news server. Searched keywords are kept in
 * Model.lastKeywords with the newest first, and a new screen opened with no search lists them as
 * rows that search again when tapped. alertMessage and string are also used by other tests in the
 * package.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.AppTestCase;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Searching posts on the phone's search screen. */
public class SearchTest extends AppTestCase {
	/** The text of the alert showing last, or null. */
	static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts; its text is read from the standard message
		// view that AlertDialog fills.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void search(SearchActivity activity, String text) {
		EditText field = activity.findViewById(R.id.search_text);
		field.setText(text);
		// onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The rows of the list: post ids or keywords. */
	private static List<Object> rows(SearchActivity activity) {
		// The list has a header, the search field, so the wrapped adapter is read to get only the
		// data rows. Posts are reduced to their ids so the lists compare with plain numbers, while
		// keywords stay strings.
		Adapter adapter = ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.list_view)).getAdapter()).getWrappedAdapter();
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			rows.add(row instanceof PressPost ? ((PressPost) row).getId() : row);
		}
		return rows;
	}

	@Test
	public void aKeywordFindsItsPostsJoinsTheRecentOnesAndATapSearchesItAgain() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertTrue(rows(activity).isEmpty());
		search(activity, "water");
		idleUntil(() -> rows(activity).equals(Arrays.asList(1001, 1023)));
		assertEquals(string(R.string.search_title) + " : \"water\"", ((TextView) activity.findViewById(R.id.catName)).getText().toString());
		search(activity, "rain");
		idleUntil(() -> rows(activity).equals(Arrays.asList(1008, 1007)));
		// The newest keyword comes first: "rain" was searched after "water".
		assertEquals(Arrays.asList("rain", "water"), Model.getInstance().lastKeywords);

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals(Arrays.asList("rain", "water"), rows(again));
		ListView list = again.findViewById(R.id.list_view);
		// row 0 is the search field
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 1);
		idleUntil(() -> rows(again).equals(Arrays.asList(1001, 1023)));
		// Searching a kept keyword again neither adds it twice nor moves it to the front.
		assertEquals(Arrays.asList("rain", "water"), Model.getInstance().lastKeywords);
	}

	@Test
	public void aShortKeywordIsRefusedAndAFailedSearchIsReported() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(activity, "");
		// Empty text is ignored without an alert, while two characters raise the length error.
		assertNull(alertMessage());
		search(activity, "ab");
		assertEquals(string(R.string.search_text_length_error_text), alertMessage());
		// long enough here, too short for the server once trimmed
		search(activity, "   ");
		// Three spaces pass the screen's length check, but the server rejects them after trimming,
		// so the search error shows and no keyword is kept.
		idleUntil(() -> string(R.string.search_error_text).equals(alertMessage()));
		assertTrue(Model.getInstance().lastKeywords.isEmpty());
	}
}
