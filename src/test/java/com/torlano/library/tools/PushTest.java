/*
 * Drives the push service through Robolectric and checks what it produces: notifications, a
 * "push_received" broadcast while a screen is showing, and a registration sent to the stub news
 * server. The notification checks replay the notification's saved content intent into MainActivity
 * and follow the activity it starts next. serverState is shared with other tests: it reads the
 * stub server's state for this device.
 */
package com.torlano.library.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.AppTestCase;
import com.torlano.library.NewsServer;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;
import com.torlano.library.views.ChannelActivity;
import com.torlano.library.views.MainActivity;
import com.torlano.library.views.PostActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages become notifications and broadcasts; a new token reaches the server. */
public class PushTest extends AppTestCase {
	private Application app;
	private Model model;
	private FcmListenerService service;

	/**
	 * What the news server keeps for this device (push, token), or "" while it keeps nothing.
	 */
	public static String serverState(String key) {
		// The device id comes from the default preferences. Under it, the server's "devices" map
		// holds values such as the token, or "push" as a list like "[1]".
		String device = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("press_device", "");
		String state = NewsServer.state();
		try {
			// An empty server state counts as knowing no device, so every key reads as "" rather
			// than failing.
			JSONObject devices = state.isEmpty() ? new JSONObject() : new JSONObject(state).getJSONObject("devices");
			return devices.has(device) ? devices.getJSONObject(device).get(key).toString() : "";
		} catch (JSONException e) {
			// The checked exception is wrapped so that this method can be called inside the
			// lambdas passed to idleUntil.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void createService() {
		app = RuntimeEnvironment.getApplication();
		model = Model.getInstance(app);
		// A new service is created for every test, through the normal service creation step.
		service = Robolectric.buildService(FcmListenerService.class).create().get();
	}

	private static RemoteMessage message(String... data) {
		// The arguments are read as key and value pairs, so an odd count runs past the end of the
		// array at data[i + 1].
		RemoteMessage.Builder builder = new RemoteMessage.Builder("1234@fcm.googleapis.com");
		for (int i = 0; i < data.length; i += 2) {
			builder.addData(data[i], data[i + 1]);
		}
		return builder.build();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Intent pushBroadcast() {
		// Returns the first broadcast with the push action, or null if none was sent.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "push_received".equals(i.getAction())).findFirst().orElse(null);
	}

	/** The next activity the screen started of this class (the welcome screen may come first). */
	private static Intent started(Activity activity, Class<?> type) {
		Intent intent;
		do {
			// Takes started intents one at a time and skips those with no component or for another
			// class, so a welcome screen started first does not hide the one wanted. Returns null
			// once the queue is empty.
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
		return intent;
	}

	@Test
	public void aPostPushIsNotifiedAndItsNotificationOpensThePost() {
		// A message with a title, an editor, a channel and a post id.
		service.onMessageReceived(message("title", "Amman Daily", "text", "Amman United win the derby",
				"editor", "amman_daily", "channel", "sport", "post", "1005"));
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Amman Daily", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Amman United win the derby", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// no screen is showing: nothing to refresh
		assertNull(pushBroadcast());

		// The notification's saved intent is replayed into a new MainActivity, which must go on to
		// start PostActivity with post 1005 and the channel.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Intent post = started(main, PostActivity.class);
		ArrayList<PressPost> posts = post.getParcelableArrayListExtra("listPosts");
		assertEquals(1005, posts.get(0).getId());
		assertEquals("sport", post.getStringExtra("channel"));
	}

	@Test
	public void aChannelPushInTheForegroundIsBroadcastAndItsNotificationOpensTheChannel() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// While MainActivity is showing, the same kind of message is also broadcast. Because this
		// message has no title, the notification takes the app name as its title.
		service.onMessageReceived(message("text", "New in Sport", "editor", "amman_daily", "channel", "sport"));
		assertEquals("sport", pushBroadcast().getStringExtra("channel"));
		Notification notification = notifications().get(0);
		assertEquals(model.getAppName(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The intent is delivered as a new intent to the activity that is already running, not by
		// starting a new one.
		main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		Intent channel = started(main.get(), ChannelActivity.class);
		assertEquals("amman_daily", channel.getStringExtra("editor"));
		assertEquals("sport", channel.getStringExtra("channel"));
	}

	@Test
	public void withPushTurnedOffOnlyMessagesThatAreNoNewsAreNotified() {
		// With push turned off, a message that names an editor and a channel gives no
		// notification. One without them is still shown.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pushControl", false).commit();
		service.onMessageReceived(message("text", "New in Sport", "editor", "amman_daily", "channel", "sport"));
		assertTrue(notifications().isEmpty());
		service.onMessageReceived(message("title", "Jordan News", "text", "A word from the team"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void aNewTokenReachesTheServerWithTheChannelsThatPush() throws Exception {
		PressChannel une = model.getChannelWithNum(1);
		PressChannel sport = model.getChannelWithNum(2);
		model.addChannelAsFavorite(une);
		model.addChannelAsFavorite(sport);
		// Channels 1 and 2 are favourites, and channel 2 has push turned off. So the token must be
		// sent with a push list of just [1].
		model.setNoPushForChannel(sport, true);
		service.onNewToken("token-1");
		// The registration is sent asynchronously, so the test polls the server's state rather
		// than checking once.
		idleUntil(() -> "token-1".equals(serverState("token")) && "[1]".equals(serverState("push")));
	}
}
