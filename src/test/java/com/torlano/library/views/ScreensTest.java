/*
 * Exercises the app's smaller screens under Robolectric: settings, about, welcome, rating prompt,
 * feedback, the two country pickers, redirect and reward. The screens' preferences are read back
 * through the default SharedPreferences, and started intents are taken from the application
 * shadow's queue; started skips unrelated launches. The rating tests write the prompt's state
 * before each main launch and read back what the launch changed. The redirect tests stop the
 * shared news server and run a separate one on the same port with a changed data file, then
 * restart the shared one in finally so that later tests still reach it.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torlano.library.AppTestCase;
import com.torlano.library.NewsServer;
import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, about, welcome, rating, feedback, countries, redirect, reward. */
public class ScreensTest extends AppTestCase {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so work that a click or a dialog answer posted has
		// run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started activity of that class, skipping the others. */
	private static Intent started(Class<?> cls) {
		// Pops intents from the application's queue until one names the class. The intents skipped
		// on the way are used up and a later call cannot see them. When the queue runs dry, for
		// example because the screen never started, it throws.
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** True when the news server keeps the text. */
	private static boolean serverStored(String text) {
		// Looks for the string anywhere in the server's saved state, so the caller needs a unique
		// text to avoid matching an older entry; the feedback test uses a UUID for this.
		return NewsServer.state().contains(text);
	}

	@Test
	public void settingsKeepSwitchesAndShowPlayServicesState() {
		// Under Robolectric the check reports a recoverable error (the services are not genuine)
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app());
		assertNotEquals(ConnectionResult.SUCCESS, result);
		assertTrue(GooglePlayServicesUtil.isUserRecoverableError(result));
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// With the services check failing, the screen shows only the first services cell and hides
		// the push and sound cells.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.gcmParamCell).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.gcmParamCell2).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.pushParamCell).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.soundParamCell).getVisibility());
		setup.findViewById(R.id.gcmParamCell).performClick();
		// Tapping the services cell opens a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		CheckBox push = setup.findViewById(R.id.pushControl);
		assertTrue(push.isChecked());
		// Push starts checked. Unchecking it writes false under G.PREF_PUSH at once and disables
		// the sound box; the default of true in the read makes the check fail if nothing was
		// written.
		push.performClick();
		assertFalse(prefs().getBoolean(G.PREF_PUSH, true));
		assertFalse(setup.findViewById(R.id.soundControl).isEnabled());

		// Kept: a new settings screen shows push off and sound disabled
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		push = setup.findViewById(R.id.pushControl);
		CheckBox sound = setup.findViewById(R.id.soundControl);
		assertFalse(push.isChecked());
		assertFalse(sound.isEnabled());
		// Checking push again re-enables sound, which can then be unchecked; a third screen built
		// afterwards shows it unchecked.
		push.performClick();
		assertTrue(sound.isEnabled());
		sound.performClick();
		assertFalse(prefs().getBoolean(G.PREF_SOUND, true));
		assertFalse(Robolectric.buildActivity(SetupActivity.class).setup().get().<CheckBox>findViewById(R.id.soundControl).isChecked());
	}

	@Test
	public void aboutButtonsSendTheirViewIntents() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		HashSet<String> opened = new HashSet<>();
		// Walks the whole content tree and clicks every view that has a listener. The five
		// configured addresses must each come out, with nothing else; because the result is a set,
		// two buttons opening the same address would count once.
		clickAll(about.findViewById(android.R.id.content), opened);
		assertEquals(new HashSet<>(Arrays.asList(about.getString(R.string.url_web), about.getString(R.string.url_email),
				about.getString(R.string.url_facebook), about.getString(R.string.url_twitter),
				about.getString(R.string.url_google))), opened);
		// The walk also leaves the screen finishing.
		assertTrue(about.isFinishing());
	}

	/** Clicks each view that has a click handler and keeps the address of each VIEW intent sent. */
	private static void clickAll(View view, HashSet<String> opened) {
		if (view.hasOnClickListeners()) {
			view.performClick();
			Intent intent = shadowOf(app()).getNextStartedActivity();
			// A listener that starts nothing leaves the queue empty, so intent is null and nothing
			// is recorded; any intent that is started must be a VIEW intent.
			if (intent != null) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				opened.add(intent.getDataString());
			}
		}
		// For a view that is not a group the loop condition fails at once, so only groups recurse
		// into their children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			clickAll(((ViewGroup) view).getChildAt(i), opened);
		}
	}

	@Test
	public void welcomeOnFirstLaunchThenChannelSelection() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a fresh install the model flags the first launch, and main starts the welcome screen.
		assertTrue(Model.getInstance().firstLaunchAfterInstall);
		Intent intent = started(WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertEquals(welcome.getString(R.string.welcome_title), text(welcome, R.id.welcome_title));
		welcome.findViewById(R.id.welcome_button).performClick();
		assertTrue(welcome.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

		// The welcome screen's OK result is handed back to main. Running 600 ms of looper time
		// lets main's delayed step run, after which main opens the editor picker and asks it to
		// require one choice.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(started(SelectEditorActivity.class).getBooleanExtra("shouldSelectOne", false));
	}

	/** Launches the main screen and gives the rating prompt it shows, or null. */
	private static AlertDialog launchForRating() {
		// The latest dialog is remembered before the launch so that a prompt left over from an
		// earlier launch is not taken for a new one; only a new AlertDialog that is showing
		// counts.
		Dialog before = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != before && dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static void setRating(int uses, long nextTime) {
		// Stores rating state for the current app version: not done, the given use count, and the
		// earliest prompt time in epoch milliseconds. Because the version matches, main keeps
		// counting from uses instead of starting over, as the NB_USES - 2 case below shows.
		prefs().edit().putString("press_rate_version", Model.getInstance(app()).getAppVersion()).putBoolean("press_rate_done", false)
				.putInt("press_rate_uses", uses).putLong("press_rate_time", nextTime).commit();
	}

	@Test
	public void ratingPromptWaitsForUsesAndDays() {
		long now = System.currentTimeMillis();
		// With no stored state the launch counts as the first of this version. Uses becomes 1, and
		// the next time becomes now plus RATE_NB_DAYS days; the upper bound allows one minute for
		// the test's own run.
		assertNull(launchForRating());
		// The first launch of a version starts counting and sets the date
		assertEquals(1, prefs().getInt("press_rate_uses", 0));
		long wait = prefs().getLong("press_rate_time", 0) - now;
		assertTrue(wait >= G.RATE_NB_DAYS * 86400000L && wait < G.RATE_NB_DAYS * 86400000L + 60000);

		// Uses RATE_NB_USES - 2 with a past time: the launch raises the count to RATE_NB_USES - 1,
		// still short, so there is no prompt.
		setRating(G.RATE_NB_USES - 2, now - 1000);
		assertNull(launchForRating());
		assertEquals(G.RATE_NB_USES - 1, prefs().getInt("press_rate_uses", 0));
		// Enough uses but a time one hour ahead: the date still holds the prompt back.
		setRating(G.RATE_NB_USES + 5, now + 3600000);
		assertNull(launchForRating());
		// Uses RATE_NB_USES - 1 with a past time: the launch brings the count to RATE_NB_USES with
		// the time passed, so both conditions hold and the prompt shows.
		setRating(G.RATE_NB_USES - 1, now - 1000);
		assertNotNull(launchForRating());
	}

	@Test
	public void ratingPromptAnswers() {
		setRating(G.RATE_NB_USES, 0);
		// The positive answer opens the store page for this app's own package and marks rating
		// done, so the next launch shows nothing.
		launchForRating().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(app()).getNextStartedActivity();
		// Other intents may be started as well, so the queue is drained until the first VIEW
		// intent.
		while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
			store = shadowOf(app()).getNextStartedActivity();
		}
		assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
		assertTrue(prefs().getBoolean("press_rate_done", false));
		assertNull(launchForRating());

		setRating(G.RATE_NB_USES, 0);
		long now = System.currentTimeMillis();
		// The neutral answer moves the next time to RATE_LATER_HOURS hours from now and leaves
		// done false; a launch before that time shows nothing.
		launchForRating().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		long later = prefs().getLong("press_rate_time", 0) - now;
		assertTrue(later >= G.RATE_LATER_HOURS * 3600000L && later < G.RATE_LATER_HOURS * 3600000L + 60000);
		assertFalse(prefs().getBoolean("press_rate_done", true));
		assertNull(launchForRating());

		setRating(G.RATE_NB_USES, 0);
		// The negative answer marks rating done like the positive one but opens no store page.
		launchForRating().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("press_rate_done", false));
		assertNull(launchForRating());
	}

	@Test
	public void feedbackIsSentAndEmptyOneIsNot() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_email)).setText("reader@example.com");
		feedback.findViewById(R.id.feedback_send).performClick();
		idle();
		assertFalse(feedback.isFinishing());

		// A random UUID makes the text unique, so serverStored cannot match an entry from another
		// run.
		String message = "Feedback " + UUID.randomUUID();
		((EditText) feedback.findViewById(R.id.feedback_message)).setText(message);
		feedback.findViewById(R.id.feedback_send).performClick();
		idleUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_toast_message), ShadowToast.getTextOfLatestToast());
		// No dialog at all also shows that the empty attempt raised no alert.
		assertNull("the empty message was sent", ShadowDialog.getLatestDialog());
		assertTrue(serverStored(message));
	}

	@Test
	public void selectCountryListsCountriesWithCountsAndOpensEditors() {
		Model model = Model.getInstance(app());
		// Making channel 5 a favourite gives the Jordan row, the second one, a badge reading 1;
		// the other rows hide their badge.
		model.addChannelAsFavorite(model.getChannelWithNum(5));
		SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
		AdapterView<?> list = select.findViewById(R.id.list_view);
		String[] names = {"France", "Jordan", "Morocco"};
		String[] subtitles = {"2 sources - 6 channels", "3 sources - 11 channels", "2 sources - 6 channels"};
		assertEquals(3, list.getAdapter().getCount());
		View morocco = null;
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.country_name)).getText().toString());
			assertEquals(subtitles[i], ((TextView) row.findViewById(R.id.country_subtitle)).getText().toString());
			TextView nb = row.findViewById(R.id.country_nb);
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, nb.getVisibility());
			if (i == 1) {
				assertEquals("1", nb.getText().toString());
			}
			if (i == 2) {
				morocco = row;
			}
		}
		// Tapping Morocco, position 2, opens the editor picker with country code MA, and that
		// picker lists only that country's two sources.
		list.performItemClick(morocco, 2, 2);
		Intent intent = started(SelectEditorActivity.class);
		assertEquals("MA", intent.getStringExtra("country"));
		SelectEditorActivity editors = Robolectric.buildActivity(SelectEditorActivity.class, intent).setup().get();
		ExpandableListView sources = editors.findViewById(R.id.list_view);
		HashSet<String> shown = new HashSet<>();
		for (int g = 0; g < sources.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < sources.getExpandableListAdapter().getChildrenCount(g); c++) {
				View row = sources.getExpandableListAdapter().getChildView(g, c, false, null, sources);
				shown.add(((TextView) row.findViewById(R.id.editor_name)).getText().toString());
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("L'Écho de l'Atlantique", "Atlas Post")), shown);
	}

	@Test
	public void changeCountryChangesItAndWillNotCloseWithoutOne() {
		// A stored code that matches no country leaves the model with no selected country; closing
		// then keeps the screen open and shows a dialog.
		prefs().edit().putString("press_country", "XX").commit();
		ChangeCountryActivity change = Robolectric.buildActivity(ChangeCountryActivity.class).setup().get();
		Model model = Model.getInstance();
		assertNull(model.selectedCountry);
		change.onClickClose(null);
		assertFalse(change.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		AdapterView<?> grid = change.findViewById(R.id.list_view);
		// Picking position 2 selects MA, stores its code, finishes the screen and loads that
		// country's five categories.
		grid.performItemClick(null, 2, 2);
		assertTrue(change.isFinishing());
		assertEquals("MA", model.selectedCountry.getCode());
		assertEquals("MA", prefs().getString("press_country", null));
		assertEquals(5, model.categories.size());
		assertEquals("casablanca_echo", model.getEditorsAndChannelsOfCategory(model.categories.get(1)).get(0).getEditor().getIdent());
	}

	/** Runs the news server's replacement on a copy of its data whose app block names a redirect. */
	private static Process startRedirectServer(boolean force) throws Exception {
		// The replacement server has to listen on the port of the configured server URL, because
		// that URL is where the app sends its requests.
		String url = app().getString(R.string.server_url);
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		// Only the English text is filled; the icon is served from the server's own flags path,
		// and redirect_force decides whether the screen can be dismissed.
		data.getJSONObject("app").put("redirect_text_en", "Our news moved to a new app").put("redirect_text_fr", "")
				.put("redirect_text_ar", "").put("redirect_icon", url + "flags/jo.png")
				.put("redirect_play", "com.example.newnews").put("redirect_force", force);
		File file = File.createTempFile("redirect-data", ".json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The shared server is stopped first so that its port is free for the new process.
		NewsServer.stop();
		Process server = new ProcessBuilder("python3", "stubs/server/news_server.py", "--data", file.getPath(),
				"--port", String.valueOf(Uri.parse(url).getPort()),
				"--state", Files.createTempDirectory("redirect-state").toString()).redirectErrorStream(true).start();
		// The read blocks until the process prints its first line. That line must start with the
		// ready message, and it also serves as the failure message when it does not.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(line, line != null && line.startsWith("news server listening"));
		return server;
	}

	private static void stopRedirectServer(Process server) throws Exception {
		// Waiting for the process to end frees the port before the shared server starts again.
		server.destroy();
		server.waitFor();
		NewsServer.start();
	}

	@Test
	public void redirectOpensWithItsTextAndButtons() throws Exception {
		Process server = startRedirectServer(false);
		try {
			// Launching main reads the changed app block and starts the redirect screen; idle lets
			// that start run so started can find it.
			Robolectric.buildActivity(MainActivity.class).setup();
			idle();
			RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, started(RedirectActivity.class)).setup().get();
			assertEquals("Our news moved to a new app", text(redirect, R.id.redirectText));
			assertEquals(redirect.getString(R.string.install), text(redirect, R.id.redirectButton));
			// Without force, the install button opens the store page of the named package, and the
			// cancel button shows and closes the screen.
			redirect.findViewById(R.id.redirectButton).performClick();
			assertEquals("market://details?id=com.example.newnews", shadowOf(app()).getNextStartedActivity().getDataString());
			assertEquals(View.VISIBLE, redirect.findViewById(R.id.redirectCancel).getVisibility());
			redirect.findViewById(R.id.redirectCancel).performClick();
			assertTrue(redirect.isFinishing());
		} finally {
			stopRedirectServer(server);
		}
	}

	@Test
	public void forcedRedirectCannotBeDismissed() throws Exception {
		Process server = startRedirectServer(true);
		try {
			// With force, the cancel button is hidden, back does not finish the screen, and a home
			// intent is started instead.
			RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class).setup().get();
			assertEquals(View.GONE, redirect.findViewById(R.id.redirectCancel).getVisibility());
			redirect.onBackPressed();
			assertFalse(redirect.isFinishing());
			Intent home = shadowOf(app()).getNextStartedActivity();
			while (home != null && !home.hasCategory(Intent.CATEGORY_HOME)) {
				home = shadowOf(app()).getNextStartedActivity();
			}
			assertNotNull("no home screen", home);
		} finally {
			stopRedirectServer(server);
		}
	}

	@Test
	public void rewardWithoutAdIsGranted() {
		RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
		// No reward ad id is configured, so the button grants the reward at once: the screen
		// finishes with RESULT_OK.
		assertNull(Model.getInstance().getAdmobRewardID());
		reward.findViewById(R.id.reward_button).performClick();
		assertTrue(reward.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
	}
}
