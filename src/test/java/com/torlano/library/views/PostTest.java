/*
 * Drives the post screen under Robolectric with posts fetched from the local news server through
 * the model, then checks the page's counter, the HTML given to its web view and the intents its
 * three buttons start. postIntent builds the launch intent that every test uses. fetchedPosts
 * waits on the model's callback for a channel's posts. pushed builds a list holding a bare post,
 * so the screen has to fetch the rest by id. loaded reads back the last HTML the page's web view
 * received, which stays null until the page has loaded something.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlano.library.AppTestCase;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** A post in its template, a post fetched by its id, and the post's buttons. */
public class PostTest extends AppTestCase {
	/**
	 * Every test launches with the same editor and "more" flag; only the post list, the channel
	 * code and the starting index pos vary.
	 */
	private static Intent postIntent(ArrayList<PressPost> posts, String channel, int pos) {
		return new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("listPosts", posts)
				.putExtra("editor", "amman_daily").putExtra("channel", channel).putExtra("pos", pos).putExtra("more", true);
	}

	private static ShadowWebView.LoadDataWithBaseURL loaded(View page) {
		// The shadow records the last loadDataWithBaseURL call, so callers can read its base URL,
		// encoding and HTML; the result is null before any load, which the by-id test polls on.
		return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
	}

	/** A post as the push gives it: its id and channel only. */
	private static ArrayList<PressPost> pushed(int id, int channel) {
		PressPost post = new PressPost();
		post.setId(id);
		post.setChannelId(channel);
		ArrayList<PressPost> posts = new ArrayList<>();
		posts.add(post);
		return posts;
	}

	/** The channel's posts as the server gives them. */
	static ArrayList<PressPost> fetchedPosts(PressChannel channel) throws InterruptedException {
		// The callback may run later, so its result is collected in a list the lambda can add to,
		// and idleUntil keeps running until exactly one answer is in; the error argument is not
		// checked.
		ArrayList<ArrayList<PressPost>> answer = new ArrayList<>();
		Model.getInstance(RuntimeEnvironment.getApplication())
				.get_channel_posts_api((error, posts) -> answer.add((ArrayList<PressPost>) posts), channel);
		idleUntil(() -> answer.size() == 1);
		return answer.get(0);
	}

	@Test
	public void showsThePostInItsTemplateAndItsButtonsSendTheirIntents() throws Exception {
		ArrayList<PressPost> posts = fetchedPosts(Model.getInstance(RuntimeEnvironment.getApplication()).getChannelWithNum(1));
		// Index 1 is the second post, the same position passed as pos in the intent below, so the
		// page shows this post.
		PressPost post = posts.get(1);

		PostActivity activity = Robolectric.buildActivity(PostActivity.class, postIntent(posts, "une", 1)).setup().get();
		View page = ChannelTest.currentPage(activity);
		// The counter is one-based over the fetched list: pos 1 plus one, over the four posts,
		// reads "2 / 4".
		assertEquals("2 / 4", ((TextView) page.findViewById(R.id.catName)).getText().toString());
		ShadowWebView.LoadDataWithBaseURL html = loaded(page);
		// The base URL ends with the channel code "une" given in the intent.
		assertEquals("https://example.com/amman-daily/une", html.baseUrl);
		assertEquals("UTF-8", html.encoding);
		assertTrue(html.data.contains(post.getTitle()));
		assertTrue(html.data.contains(post.getContent()));
		assertTrue(html.data.contains("Amman Daily"));

		page.findViewById(R.id.full_button).performClick();
		// Each click is followed at once by popping the next started intent, so every button is
		// checked against the intent it started itself and not against an earlier one.
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, full.getAction());
		assertEquals(post.getLink(), full.getDataString());
		page.findViewById(R.id.share_button).performClick();
		// The send intent arrives wrapped inside the started intent under EXTRA_INTENT, so it is
		// unwrapped before its action and extras are read.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(post.getLink(), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(post.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
		page.findViewById(R.id.more_button).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("une", more.getStringExtra("channel"));
	}

	@Test
	public void aPostKnownOnlyByItsIdIsFetched() throws Exception {
		// Post 1005 of channel 2 carries only its id and channel, so the page has nothing to
		// render until it fetches the post; the test waits until the web view has received HTML.
		PostActivity activity = Robolectric.buildActivity(PostActivity.class, postIntent(pushed(1005, 2), "sport", 0)).setup().get();
		View page = ChannelTest.currentPage(activity);
		idleUntil(() -> loaded(page) != null);
		assertTrue(loaded(page).data.contains("Amman United win the derby after a late goal"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.full_button).getVisibility());
	}

	@Test
	public void anUnknownPostIsReportedAndCanBeRetried() throws Exception {
		// Id 99999 is not on the server, so the fetch fails; the test waits until the retry button
		// shows and then checks that the alert holds the post loading error.
		PostActivity activity = Robolectric.buildActivity(PostActivity.class, postIntent(pushed(99999, 2), "sport", 0)).setup().get();
		View retry = ChannelTest.currentPage(activity).findViewById(R.id.retryButton);
		idleUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(SearchTest.string(R.string.error_loading_post_text), SearchTest.alertMessage());
		// Tapping retry hides the button while the new fetch runs, and the same failure brings it
		// back.
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		idleUntil(() -> retry.getVisibility() == View.VISIBLE);
	}
}
