/*
 * Checks the Model's rules by running a real Model against the local news server, then reading the
 * files it writes in the app's files folder and its private fields by reflection. restart() clears
 * the static instance so that a new Model is built from whatever the previous one saved, which is
 * how the tests check what survives a new run. answer() turns each callback request into a
 * returned pair. It runs the main looper until the handler has been called.
 */
package com.torlano.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlano.library.AppTestCase;
import com.torlano.library.NewsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: caches and their timeouts, favourites kept, server errors. */
public class ModelRulesTest extends AppTestCase {
	/**
	 * Names are resolved in the application's files folder, where the tests expect the Model's
	 * cache and favourites files.
	 */
	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private static String read(String name) {
		// Any failure, including a file not written yet, gives null, so idleUntil conditions can
		// wait on read(...) != null.
		try {
			return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A new run of the program: the model is made again from what it kept. */
	private static Model restart() throws Exception {
		// Same reset as AppTestCase.resetModel, but followed by getInstance, so the new Model
		// loads only from the files the old one left.
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return Model.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs a request and gives {error, response} as the screen's RequestHandler gets them. */
	private static Object[] answer(Consumer<Model.RequestHandler> request) throws Exception {
		// The third slot marks that the handler ran, since error and response may both be null.
		Object[] result = new Object[3];
		request.accept((error, response) -> {
			result[0] = error;
			result[1] = response;
			result[2] = true;
		});
		// Fails with "timed out" if the handler is not called within the 20 seconds that idleUntil
		// allows.
		idleUntil(() -> result[2] != null);
		return result;
	}

	@Test
	public void channelPostsAreCachedUntilTheirTimeout() throws Exception {
		Model model = Model.getInstance(RuntimeEnvironment.getApplication());
		PressChannel channel = model.getChannelWithNum(2);
		assertTrue(model.shouldReloadPostsOfChannel(channel));
		Object[] result = answer(h -> model.get_channel_posts_api(h, channel));
		assertEquals(0, result[0]);
		@SuppressWarnings("unchecked")
		ArrayList<PressPost> posts = (ArrayList<PressPost>) result[1];
		// Posts are expected newest first: the first date is never older than the second.
		assertTrue(posts.size() > 1 && posts.get(0).getDate() >= posts.get(1).getDate());
		assertFalse(model.shouldReloadPostsOfChannel(channel));

		@SuppressWarnings("unchecked")
		Map<Integer, Long> times = (Map<Integer, Long>) field(model, "channelPostsTime");
		// The timeout is kept in seconds, so it is turned into milliseconds to compare with load
		// times.
		long timeout = G.POST_UPDATE_TIMEOUT * 1000L;
		// A load time 60 s inside the timeout must not reload, while one 1 s past it must. For
		// example, with a 600 s timeout the load times are 540 s and 601 s ago.
		times.put(2, System.currentTimeMillis() - timeout + 60000);
		assertFalse(model.shouldReloadPostsOfChannel(channel));
		times.put(2, System.currentTimeMillis() - timeout - 1000);
		assertTrue(model.shouldReloadPostsOfChannel(channel));

		// After a restart the posts come from the channel's cache file, and are reloaded
		assertTrue(file("posts_amman_daily_sport.json").exists());
		// Even though the posts come back from the file, the new Model still asks for a reload, so
		// cached posts never count as fresh.
		Model next = restart();
		PressChannel again = next.getChannelWithNum(2);
		ArrayList<PressPost> cached = next.getPostsOfChannel(again);
		assertEquals(posts.size(), cached.size());
		assertEquals(posts.get(0).getId(), cached.get(0).getId());
		assertTrue(next.shouldReloadPostsOfChannel(again));
	}

	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void configIsRefetchedOnlyAfterItsTimeout() throws Exception {
		Model.getInstance(RuntimeEnvironment.getApplication());
		idleUntil(() -> read(G.DATA_CHANNEL_FILE) != null);
		// The name is changed in the cached copy so that the test can tell which copy the Model is
		// showing.
		String cached = read(G.DATA_CHANNEL_FILE).replace("Amman Daily", "Cached Daily");
		Files.write(file(G.DATA_CHANNEL_FILE).toPath(), cached.getBytes(StandardCharsets.UTF_8));
		long timeout = G.CONFIG_UPDATE_TIMEOUT * 1000L;

		// A recent cache is used as it is
		file(G.DATA_CHANNEL_FILE).setLastModified(System.currentTimeMillis() - timeout + 60000);
		Model model = restart();
		assertEquals("Cached Daily", model.getEditorWithCode("amman_daily").getName());
		assertEquals(0, answer(h -> model.get_post_api(h, 1001))[0]);
		assertEquals("Cached Daily", model.getEditorWithCode("amman_daily").getName());

		// An old one is shown at once, then replaced by the server's
		file(G.DATA_CHANNEL_FILE).setLastModified(System.currentTimeMillis() - timeout - 1000);
		// With an old cache, the Model is loaded at once from the file and only later takes the
		// server's config. The file is then rewritten too.
		Model stale = restart();
		assertTrue(stale.isLoaded());
		idleUntil(() -> "Amman Daily".equals(stale.getEditorWithCode("amman_daily").getName()));
		idleUntil(() -> !read(G.DATA_CHANNEL_FILE).contains("Cached Daily"));
	}

	@Test
	public void favouritesAreKeptInTheirFile() throws Exception {
		Model model = Model.getInstance(RuntimeEnvironment.getApplication());
		model.addChannelAsFavorite(model.getChannelWithNum(5));
		model.addChannelAsFavorite(model.getChannelWithNum(8));
		// The wait looks for "true" in the favourites file as the sign that the no-push flag was
		// saved.
		model.setNoPushForChannel(model.getChannelWithNum(8), true);
		idleUntil(() -> read(G.FAVORITES_FILE) != null && read(G.FAVORITES_FILE).contains("true"));

		Model next = restart();
		ArrayList<PressChannel> favourites = next.getFavoriteChannels();
		assertEquals(2, favourites.size());
		assertEquals(5, favourites.get(0).getNum());
		assertFalse(favourites.get(0).getNoPush());
		assertTrue(favourites.get(1).getNoPush() && favourites.get(1).getIsFavori());
		assertEquals(2, next.numberOfFavoriteChannelsForCountry(next.selectedCountry));

		next.removeChannelAsFavorite(next.getChannelWithNum(5));
		assertFalse(next.getChannelWithNum(5).getIsFavori());
		idleUntil(() -> !read(G.FAVORITES_FILE).contains("akhbar"));
		assertEquals(1, restart().getFavoriteChannels().size());
	}

	@Test
	public void serverErrorsReachTheRequestHandler() throws Exception {
		Model model = Model.getInstance(RuntimeEnvironment.getApplication());
		Object[] unknownPost = answer(h -> model.get_post_api(h, 999999));
		// An unknown post or channel gives error 2 with a null response. A two-letter search gives
		// error 1 and records no keywords.
		assertEquals(2, unknownPost[0]);
		assertNull(unknownPost[1]);
		PressChannel unknown = new PressChannel();
		unknown.setNum(999);
		assertEquals(2, answer(h -> model.get_channel_posts_api(h, unknown))[0]);
		assertEquals(1, answer(h -> model.search_posts_api(h, "ab", false))[0]);
		assertTrue(model.lastKeywords.isEmpty());

		NewsServer.stop();
		try {
			Object[] down = answer(h -> model.get_post_api(h, 1001));
			assertNotEquals(0, down[0]);
			assertNull(down[1]);
			assertNotEquals(0, answer(h -> model.get_pushed_posts_api(h))[0]);
		} finally {
			// The server is started again even if an assertion fails, so the later tests in the
			// same JVM still have a server to reach.
			NewsServer.start();
		}
	}
}
