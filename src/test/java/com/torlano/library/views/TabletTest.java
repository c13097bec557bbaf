/*
 * Runs the tablet layouts, forced through the Robolectric qualifier on the class, and reuses
 * MainScreenTest's helpers to start the main screen, reach its pager pages and poll with waitFor.
 * The tests check that a post tapped on the main page opens in the in-activity pager overlay
 * instead of a new activity; that a channel page lists the channel's posts and leaves no scroll
 * listener behind when it is paged away and back; search results; the channel selector inside the
 * main screen; a right-to-left post pager across recreation; and a broadcast that reaches the
 * selector before its list is set. postBlock, hasFragment and countTitles walk views and fragments
 * for these checks.
 */
package com.torlano.library.views;

import static com.torlano.library.views.MainScreenTest.page;
import static com.torlano.library.views.MainScreenTest.pageTexts;
import static com.torlano.library.views.MainScreenTest.pager;
import static com.torlano.library.views.MainScreenTest.start;
import static com.torlano.library.views.MainScreenTest.texts;
import static com.torlano.library.views.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppTestCase;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The tablet screens (sw600dp): main page, post pager overlay, channel page, search and channel selector. */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletTest extends AppTestCase {

	/** The clickable block around the post title that reads this text, or null. */
	private static View postBlock(View view, String title) {
		// Depth-first search for the title view with this text; the first match wins. From it the
		// search climbs to the nearest ancestor with a click listener, the view that takes the
		// tap, or stops at the topmost View ancestor when none has one.
		if (view.getId() == R.id.item_news_title && title.contentEquals(((TextView) view).getText())) {
			View block = view;
			while (!block.hasOnClickListeners() && block.getParent() instanceof View) {
				block = (View) block.getParent();
			}
			return block;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = postBlock(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean hasFragment(androidx.fragment.app.FragmentActivity activity, Class<?> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// A fragment counts only once its view exists, so a fragment that is added but not yet
			// laid out does not pass.
			if (type.isInstance(f) && f.getView() != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void mainPageShowsTheCategoryAndATappedPostOpensInThePagerOverlay() throws Exception {
		MainActivity activity = start();
		Model model = Model.getInstance();
		// Page 1 shows the category page; the test waits for its fragment, the channel's last post
		// and that post's block.
		pager(activity).setCurrentItem(1, false);
		waitFor(() -> page(activity, 1) instanceof MainFragmentTablet);
		waitFor(() -> model.getLastPostOfChannel(model.getChannelWithNum(1)) != null);
		String title = model.getLastPostOfChannel(model.getChannelWithNum(1)).getTitle();
		waitFor(() -> postBlock(page(activity, 1).getView(), title) != null);
		String news = pageTexts(activity, 1);
		assertTrue(news, news.contains("News") && news.contains("Amman"));
		// Queued starts, such as the welcome screen, are drained so that the final check sees only
		// what the tap started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the welcome screen of a first launch
		}
		postBlock(page(activity, 1).getView(), title).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_post_layout).getVisibility());
		ViewPager posts = activity.findViewById(R.id.postPager);
		// The overlay pager holds just the tapped post, and no activity is started for it.
		assertEquals(1, posts.getAdapter().getCount());
		waitFor(() -> hasFragment(activity, PostFragment.class));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	/** How many scroll listeners the window's tree observer holds. */
	private static int scrollListeners(Activity activity) throws Exception {
		// Reads the observer's private listener list by reflection, so the count depends on the
		// platform field name and on its holder class having a size method.
		Field field = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
		field.setAccessible(true);
		Object listeners = field.get(activity.getWindow().getDecorView().getViewTreeObserver());
		Method size = listeners.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(listeners);
	}

	@Test
	public void channelPageShowsTheChannelsPostsFromTheServer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
				.putExtra("editor", "amman_daily").putExtra("channel", "une");
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
		Model model = Model.getInstance();
		PressChannel channel = model.getChannelWithNum(1);
		waitFor(() -> model.getPostsOfChannel(channel) != null);
		String title = model.getPostsOfChannel(channel).get(0).getTitle();
		waitFor(() -> hasFragment(activity, ChannelFragmentTablet.class)
				&& texts(activity.getWindow().getDecorView()).contains(title));
		for (PressPost post : model.getPostsOfChannel(channel)) {
			assertEquals(1, post.getChannelId());
		}
		// paging away and back makes the page's view again and leaves no listener behind
		int listeners = scrollListeners(activity);
		ViewPager pager = activity.findViewById(R.id.viewPager);
		pager.setCurrentItem(3, false);
		pager.setCurrentItem(0, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The count must match the one taken before, so the listener the recreated page view
		// registers must replace the old one rather than add to it.
		assertEquals(listeners, scrollListeners(activity));
	}

	@Test
	public void searchPageFindsThePostsOfAKeyword() throws Exception {
		SearchActivityTablet activity = Robolectric.buildActivity(SearchActivityTablet.class).setup().get();
		EditText text = activity.findViewById(R.id.search_text);
		text.setText("water");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyword reaching lastKeywords is taken as the sign that the results are shown.
		waitFor(() -> Model.getInstance().lastKeywords.contains("water"));
		String shown = texts(activity.findViewById(R.id.news_content));
		assertTrue(shown, shown.contains("Amman council approves new water network plan")
				&& shown.contains("Startup from Amman launches solar water heater app"));
		// Exactly two titles, so the list holds no posts other than the two matches.
		assertEquals(2, countTitles(activity.findViewById(R.id.news_content)));
	}

	private static int countTitles(View view) {
		int n = view.getId() == R.id.item_news_title ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += countTitles(((ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	@Test
	public void channelSelectorOpensInTheMainScreenAndTogglesAFavourite() throws Exception {
		MainActivity activity = start();
		Model model = Model.getInstance();
		// The menu and then the favourites action open the channel selector fragment inside the
		// main screen.
		activity.onClickMenu(null);
		activity.onClickFav(null);
		waitFor(() -> activity.selectChannelFragment != null && activity.selectChannelFragment.getView() != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.select_channel_fragment).getVisibility());
		View view = activity.selectChannelFragment.getView();
		ExpandableListView editors = view.findViewById(R.id.list_editor);
		waitFor(() -> editors.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = editors.getExpandableListAdapter();
		View editorRow = null;
		// The outer loop stops once a group has yielded the editor's row; inside that group the
		// scan runs on to its last child.
		for (int g = 0; g < adapter.getGroupCount() && editorRow == null; g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				Object child = adapter.getChild(g, c);
				if (child instanceof PressEditor && "amman_daily".equals(((PressEditor) child).getIdent())) {
					editorRow = adapter.getChildView(g, c, false, null, editors);
				}
			}
		}
		assertNotNull(editorRow);
		// the close button refuses while a first launch has no favourite
		activity.onClickCloseSelectChannel(null);
		assertNotNull(activity.selectChannelFragment);
		editorRow.findViewById(R.id.bannerParrent).performClick();
		ListView channels = view.findViewById(R.id.list_channel);
		assertEquals(4, channels.getAdapter().getCount());
		View row = channels.getAdapter().getView(0, null, channels);
		assertEquals(model.getChannelWithNum(1), channels.getAdapter().getItem(0));
		row.findViewById(R.id.favorite_button).performClick();
		// Exactly one favourite, channel 1, after the single tap.
		assertEquals(1, model.getFavoriteChannels().size());
		assertTrue(model.getChannelWithNum(1).getIsFavori());
		view.findViewById(R.id.closeButton).performClick();
		waitFor(() -> activity.selectChannelFragment == null
				&& activity.findViewById(R.id.select_channel_fragment).getVisibility() == View.GONE);
		// the favourites page then lists the new favourite's posts
		waitFor(() -> model.getPushedPosts() != null && !model.getPushedPosts().isEmpty());
		ArrayList<PressPost> pushed = model.getPushedPosts();
		assertEquals(1, pushed.get(0).getChannelId());
		waitFor(() -> postBlock(page(activity, 0).getView(), pushed.get(0).getTitle()) != null);
	}

	@Test
	@Config(qualifiers = "ar-sw800dp-w1280dp-h800dp-land")
	public void rightToLeftPostPagerKeepsTheChosenPostThroughARestoreAndANewList() throws Exception {
		PressChannel channel = Model.getInstance(RuntimeEnvironment.getApplication()).getChannelWithNum(1);
		ArrayList<PressPost> posts = PostTest.fetchedPosts(channel);
		assertEquals(4, posts.size());
		ActivityController<SearchActivityTablet> controller = Robolectric.buildActivity(SearchActivityTablet.class).setup();
		// pages run right to left: list index 1 is page 2
		controller.get().presentPostPager(posts, channel, 1, false);
		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.postPager)).getCurrentItem());
		// Recreation rebuilds the activity; the overlay is shown again and the pager returns to
		// page 2.
		controller.recreate();
		ViewPager pager = controller.get().findViewById(R.id.postPager);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.view_post_layout).getVisibility());
		assertEquals(2, pager.getCurrentItem());
		// a new list while the pager is open
		controller.get().presentPostPager(posts, channel, 0, false);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// After 300 ms the open pager has taken the new list, and index 0 maps to page 3.
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void channelSelectorTakesAnUpdateThatComesBeforeItsListIsSet() throws Exception {
		MainActivity activity = start();
		// Running the pending transactions gives the selector its view while its editor list still
		// has no adapter.
		activity.openSelectChannel(false);
		activity.getSupportFragmentManager().executePendingTransactions();
		ExpandableListView editors = activity.selectChannelFragment.getView().findViewById(R.id.list_editor);
		assertEquals(null, editors.getExpandableListAdapter());
		Application app = RuntimeEnvironment.getApplication();
		Intent update = new Intent("list_channels_updated");
		// The update is delivered straight to every registered receiver for that action, so it
		// arrives before the list is set; the selector must then build the list with five groups
		// and the last one expanded.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.getIntentFilter().hasAction(update.getAction())) {
				receiver.getBroadcastReceiver().onReceive(app, update);
			}
		}
		waitFor(() -> editors.getExpandableListAdapter() != null);
		assertEquals(5, editors.getExpandableListAdapter().getGroupCount());
		assertTrue(editors.isGroupExpanded(4));
	}
}
