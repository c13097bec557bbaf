/*
 * Runs the phone main screen on a 360 by 760 dp screen against the stub news server. It covers
 * start-up, the cached config, the menu, the right-to-left page order, the favourites page, the
 * location page and a change of language. waitFor advances the main looper's clock in small steps
 * so that delayed work and network replies can happen. The page helpers find fragments by their
 * "pos" argument, because the pager builds pages lazily. Every test that stops the server starts
 * it again in a finally block.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppTestCase;
import com.torlano.library.NewsServer;
import com.torlano.library.R;
import com.torlano.library.app.PressApplication;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressPost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The phone's main screen: start, pages, menu, favourites, location and language. */
@Config(qualifiers = "w360dp-h760dp")
public class MainScreenTest extends AppTestCase {

	/** Runs the main looper with its clock moving (delays, animations) until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives the condition 20 seconds of real time. Each turn moves the looper's clock forward
		// 50 ms and sleeps 10 ms so that background threads can run, and the last check fails with
		// "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() returns before the model has loaded, so the test waits for the model as well.
		waitFor(() -> Model.getInstance().isLoaded());
		return activity;
	}

	/** The texts of all the text views under the view. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			// Walks depth first and puts a newline after each text, so that a contains() check
			// cannot match across two views.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	static ViewPager pager(MainActivity activity) {
		return activity.findViewById(R.id.viewPager);
	}

	/** The live page fragment at this pager position, or null. */
	static Fragment page(MainActivity activity, int pos) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Pages without a "pos" argument read as -1, and pages that have no view yet are
			// skipped, so null means the page is not built.
			if (f.getArguments() != null && f.getArguments().getInt("pos", -1) == pos && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	static String pageTexts(MainActivity activity, int pos) {
		Fragment f = page(activity, pos);
		return f != null ? texts(f.getView()) : "";
	}

	/** The editors of the groups of a phone page's list. */
	private static ArrayList<String> editorsOf(MainActivity activity, int pos) {
		ExpandableListView list = page(activity, pos).getView().findViewById(R.id.list_view);
		ArrayList<String> editors = new ArrayList<>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			// Each group of a phone page's list is a ListChannelsForm, and its editor's ident is
			// collected in list order.
			editors.add(((ListChannelsForm) list.getExpandableListAdapter().getGroup(i)).getEditor().getIdent());
		}
		return editors;
	}

	@Test
	public void startShowsOnePagePerCategoryWithEditorsChannelsAndLastPosts() throws Exception {
		MainActivity activity = start();
		Model model = Model.getInstance();
		// 7 categories give 7 pages, with Favourites first.
		assertEquals(7, model.categories.size());
		assertEquals(7, pager(activity).getAdapter().getCount());
		assertEquals("Favourites", model.categories.get(0).getTitle());
		waitFor(() -> model.getLastPostOfChannel(model.getChannelWithNum(1)) != null);
		String title = model.getLastPostOfChannel(model.getChannelWithNum(1)).getTitle();
		// The title of channel 1's last post must show on page 1 once the posts arrive.
		waitFor(() -> pageTexts(activity, 1).contains(title));
		String news = pageTexts(activity, 1);
		assertTrue(news, news.contains("News") && news.contains("Amman"));
		assertEquals("[amman_daily, petra_times, desert_voice]", editorsOf(activity, 1).toString());
		// A successful start also leaves the config cached in the files directory.
		assertTrue(new File(activity.getFilesDir(), "config").exists());
	}

	@Test
	public void configComesFromTheCacheWhenTheServerIsDown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Model.getInstance(app);
		File cache = new File(app.getFilesDir(), "config");
		waitFor(cache::exists);
		// a cache over an hour old makes the model ask the server, which is down
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L));
		resetModel();
		NewsServer.stop();
		try {
			MainActivity activity = start();
			assertEquals(7, Model.getInstance().categories.size());
			assertEquals(7, pager(activity).getAdapter().getCount());
			waitFor(() -> pageTexts(activity, 1).contains("Amman"));
		} finally {
			NewsServer.start();
		}
	}

	@Test
	public void aConfigThatComesWhileTheMainScreenIsShownKeepsItsPages() throws Exception {
		SelectChannelsTest.cacheConfigWhereJordanHasOneCategory();
		File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		long old = System.currentTimeMillis() - 2 * 3600 * 1000L;
		assertTrue(cache.setLastModified(old));
		// With the server down while the screen starts, the cached config is used, and it gives a
		// single page.
		NewsServer.stop();
		ActivityController<MainActivity> controller;
		try {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
		} finally {
			NewsServer.start();
		}
		assertEquals(1, pager(controller.get()).getAdapter().getCount());
		// back in the app, the stale config is asked for again
		controller.pause().stop().start().resume();
		waitFor(() -> cache.lastModified() > old);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager(controller.get()).getAdapter().getCount());
	}

	@Test
	public void withNeitherServerNorCacheTheModelLoadsEmpty() throws Exception {
		NewsServer.stop();
		try {
			MainActivity activity = start();
			// With no server and no cache, the model still finishes loading, with no pages at all.
			assertEquals(0, pager(activity).getAdapter().getCount());
		} finally {
			NewsServer.start();
		}
	}

	private static void tapMenuRow(MainActivity activity, int row) throws InterruptedException {
		View appName = page(activity, pager(activity).getCurrentItem()).getView().findViewById(R.id.appName);
		// the bar's menu button, before the app name
		((ViewGroup) appName.getParent()).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_group).getVisibility());
		ListView list = activity.findViewById(R.id.menu_list);
		assertEquals(7, list.getAdapter().getCount());
		View rowView = list.getAdapter().getView(row, null, list);
		// Each menu row shows the short title of the category at the same position. After the tap,
		// the menu must close.
		assertEquals(Model.getInstance().categories.get(row).getShortTitle(), ((TextView) rowView.findViewById(R.id.menu_text)).getText().toString());
		list.performItemClick(rowView, row, row);
		waitFor(() -> activity.findViewById(R.id.menu_group).getVisibility() == View.GONE);
	}

	@Test
	public void menuListsTheCategoriesAndATapMovesThePager() throws Exception {
		MainActivity activity = start();
		tapMenuRow(activity, 2);
		waitFor(() -> pager(activity).getCurrentItem() == 2);
		waitFor(() -> pageTexts(activity, 2).contains("Sport"));
	}

	@Test
	@Config(qualifiers = "ar-w360dp-h760dp")
	public void arabicMirrorsThePagerAndTheMenu() throws Exception {
		MainActivity activity = start();
		Model model = Model.getInstance();
		// the first category sits on the last page
		assertEquals(6, pager(activity).getCurrentItem());
		waitFor(() -> pageTexts(activity, 6).contains(model.categories.get(0).getTitle()));
		assertEquals("favoris", model.categories.get(0).getCode());
		tapMenuRow(activity, 1);
		waitFor(() -> pager(activity).getCurrentItem() == 5);
		waitFor(() -> pageTexts(activity, 5).contains("أخبار"));
	}

	@Test
	public void favouritesPageShowsTheirPostsAndAPushRefreshesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Model model = Model.getInstance(app);
		// Channel 1 is made a favourite before start. Channel 8 is added later and must not appear
		// until a full push arrives.
		model.addChannelAsFavorite(model.getChannelWithNum(1));
		MainActivity activity = start();
		waitFor(() -> channelsOfFavouritePosts(activity).equals(set(1)));
		model.addChannelAsFavorite(model.getChannelWithNum(8));
		// a push without its editor changes nothing
		Intent bare = new Intent("push_received").putExtra("channel", "tech").setPackage(app.getPackageName());
		// This push has no editor. After ten steps of 100 ms, the page must still list only
		// channel 1's posts.
		app.sendBroadcast(bare);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(set(1), channelsOfFavouritePosts(activity));
		// A push naming the editor, the channel and a post brings channel 8's posts onto the page.
		Intent push = new Intent("push_received").putExtra("channel", "tech").putExtra("editor", "desert_voice")
				.putExtra("post", "1050").setPackage(app.getPackageName());
		app.sendBroadcast(push);
		waitFor(() -> channelsOfFavouritePosts(activity).equals(set(1, 8)));
		assertEquals(View.GONE, page(activity, 0).getView().findViewById(R.id.empty_text).getVisibility());
	}

	private static HashSet<Integer> set(Integer... ids) {
		return new HashSet<>(java.util.Arrays.asList(ids));
	}

	/** The channels of the posts that the favourites page lists. */
	private static HashSet<Integer> channelsOfFavouritePosts(MainActivity activity) {
		HashSet<Integer> channels = new HashSet<>();
		Fragment f = page(activity, 0);
		if (f == null) {
			// Returns an empty set while page 0 is not built, so that waitFor keeps polling.
			return channels;
		}
		ExpandableListView list = f.getView().findViewById(R.id.list_view);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				Object child = list.getExpandableListAdapter().getChild(g, c);
				// Only post children are counted; any other kind of child is skipped.
				if (child instanceof PressPost) {
					channels.add(((PressPost) child).getChannelId());
				}
			}
		}
		return channels;
	}

	@Test
	public void locationNearAmmanListsItsChannelsOnTheGpsPage() throws Exception {
		MainActivity activity = start();
		pager(activity).setCurrentItem(6, false);
		waitFor(() -> page(activity, 6) != null);
		assertEquals("gps", Model.getInstance().categories.get(6).getCode());
		// The gps page is the last of the 7, and it lists no editors before any location is known.
		assertTrue(editorsOf(activity, 6).isEmpty());
		// the user grants the permission that the screen asked for
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		// Grants the permission and passes the grant to the activity's result callback, as the
		// system would after the user's answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertGpsPageListsAmmanAfterALocationNearIt(activity);
	}

	@Test
	public void withThePermissionAlreadyGrantedTheLocationIsFollowedAtStart() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity activity = start();
		// With the permission already granted, the screen must not ask for it.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		pager(activity).setCurrentItem(6, false);
		waitFor(() -> page(activity, 6) != null);
		assertGpsPageListsAmmanAfterALocationNearIt(activity);
	}

	private void assertGpsPageListsAmmanAfterALocationNearIt(MainActivity activity) throws Exception {
		LocationManager manager = activity.getSystemService(LocationManager.class);
		// A location is sent through every provider, because the test does not depend on which
		// provider the screen listens to.
		for (String provider : manager.getAllProviders()) {
			// a few kilometres from Amman, far from Irbid and Aqaba
			Location amman = new Location(provider);
			amman.setLatitude(31.99);
			amman.setLongitude(35.87);
			amman.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(amman);
		}
		waitFor(() -> !editorsOf(activity, 6).isEmpty());
		// Near Amman, the page must list only amman_daily, with its single channel num 3.
		assertEquals("[amman_daily]", editorsOf(activity, 6).toString());
		ExpandableListView list = page(activity, 6).getView().findViewById(R.id.list_view);
		ListChannelsForm group = (ListChannelsForm) list.getExpandableListAdapter().getGroup(0);
		assertEquals(1, group.getListChannel().size());
		assertEquals(3, group.getListChannel().get(0).getNum());
	}

	@Test
	public void languageChangeRefreshesTheCategories() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PressApplication);
		Model model = Model.getInstance(app);
		assertEquals("News", model.categories.get(1).getTitle());
		// Switching the qualifiers to French and passing the new configuration to the application
		// must change category 1's title in place. The category list must not be left empty.
		RuntimeEnvironment.setQualifiers("fr");
		app.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals("Actualités", model.categories.get(1).getTitle());
		assertFalse(model.categories.isEmpty());
	}
}
