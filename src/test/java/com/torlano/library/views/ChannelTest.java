/*
 * Opens ChannelActivity for one editor's channel and checks its pager, the posts loaded from the
 * stub server, and the favourite and push toggles. The toggle check follows the toggles all the
 * way to the server's push list, the favorites file and a reloaded model. The helpers for intents
 * and the current page are package-visible so that other view tests can use them.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppTestCase;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.PushTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A channel's page, its posts and its favourite and push toggles. */
public class ChannelTest extends AppTestCase {
	/** The intent the main screen starts ChannelActivity with. */
	static Intent channelIntent(String editor, String channel) {
		return new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
				.putExtra("editor", editor).putExtra("channel", channel);
	}

	/** The view of the pager's current page (a FragmentPagerAdapter page). */
	static View currentPage(FragmentActivity activity) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Idling
		// the main looper first lets pending fragment transactions finish before the lookup.
		ViewPager pager = activity.findViewById(R.id.viewPager);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager.getCurrentItem()).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesThroughTheEditorsChannelsWithTheirPostsFromTheServer() throws Exception {
		ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, channelIntent("amman_daily", "sport")).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewPager);
		// The amman_daily editor has four channels, and "sport" opens on page 1.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View page = currentPage(activity);
		assertEquals("Sport", text(page, R.id.catName));
		ExpandableListAdapter posts = ((ExpandableListView) page.findViewById(R.id.list_view)).getExpandableListAdapter();
		// The posts arrive asynchronously. The first group must fill up to 3 posts, with post 1005
		// first and the empty text hidden.
		idleUntil(() -> posts.getChildrenCount(0) == 3);
		assertEquals(1005, ((PressPost) posts.getChild(0, 0)).getId());
		assertEquals(View.GONE, page.findViewById(R.id.empty_text).getVisibility());

		// Right moves from page 1 to page 2. Two presses of left then reach page 0, where the left
		// button is hidden.
		page.findViewById(R.id.rightButton).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Amman", text(currentPage(activity), R.id.catName));
		currentPage(activity).findViewById(R.id.leftButton).performClick();
		currentPage(activity).findViewById(R.id.leftButton).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, currentPage(activity).findViewById(R.id.leftButton).getVisibility());
		// an editor the config does not name has no page to show
		assertTrue(Robolectric.buildActivity(ChannelActivity.class, channelIntent("nobody", null)).create().get().isFinishing());
	}

	@Test
	public void theTogglesChangeTheFavouritesTheServersPushSetAndWhatARestartReads() throws Exception {
		ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, channelIntent("amman_daily", "une")).setup();
		View page = currentPage(controller.get());
		Model model = Model.getInstance();
		PressChannel une = model.getChannelWithCode("amman_daily", "une");
		// push can only be turned off for a favourite
		page.findViewById(R.id.push_button).performClick();
		assertFalse(une.getNoPush());

		// Marking the favourite sends push [1] to the server. Pressing the push text then turns
		// push off, and the list sent becomes [].
		page.findViewById(R.id.favorite_button).performClick();
		assertEquals(Arrays.asList(une), model.getFavoriteChannels());
		idleUntil(() -> "[1]".equals(PushTest.serverState("push")));
		page.findViewById(R.id.push_text).performClick();
		assertTrue(une.getNoPush());
		idleUntil(() -> "[]".equals(PushTest.serverState("push")));

		// Closing the screen finishes it and broadcasts "favorites_updated".
		controller.get().onClickClose(null);
		assertTrue(controller.get().isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "favorites_updated".equals(i.getAction())));

		File favorites = new File(app.getFilesDir(), "favorites");
		// The favorites file is written asynchronously. Once it contains "nopush":true, the model
		// is reset and rebuilt, and the rebuilt model must load the favourite with both of its
		// flags.
		idleUntil(() -> favorites.exists() && read(favorites).contains("\"nopush\":true"));
		resetModel();
		Model restarted = Model.getInstance(app);
		assertEquals(1, restarted.getFavoriteChannels().size());
		PressChannel kept = restarted.getFavoriteChannels().get(0);
		assertEquals("une", kept.getIdent());
		assertTrue(kept.getIsFavori() && kept.getNoPush());
	}

	@Test
	public void aPageWhoseChannelIsGoneShowsNothingAndItsStateIsSaved() {
		ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, channelIntent("amman_daily", "une")).setup();
		// Both fragment kinds are created for a channel that does not exist. They must create no
		// view, and saving the activity's state with them attached must not throw.
		Fragment phone = ChannelFragment.newInstance("amman_daily", "gone", 0, 1);
		Fragment tablet = ChannelFragmentTablet.newInstance("amman_daily", "gone", 0, 1);
		controller.get().getSupportFragmentManager().beginTransaction().add(phone, "phone").add(tablet, "tablet").commitNow();
		assertNull(phone.getView());
		assertNull(tablet.getView());
		controller.saveInstanceState(new Bundle());
	}

	private static String read(File file) {
		try {
			// Any read error returns "", so a polling condition that calls this simply stays false
			// until the file has been written.
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
