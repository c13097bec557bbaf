package com.torlano.library.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.torlano.library.R;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.views.ListChannelsForm;
import com.torlano.library.views.RedirectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modèle partagé par tous les écrans : la config du serveur (éditeurs, chaînes, pays), les
 * favoris, les articles et les requêtes au serveur de news.
 * <p/>
 * Le réseau et les fichiers travaillent hors du thread principal ; les callbacks reçus par les
 * écrans et les broadcasts partent du thread principal. Le chargement ne demande jamais le thread
 * principal, qui peut donc attendre dans waitUntilLoaded.
 */
public final class Model {

	/**
	 * Answer of a server request, on the main thread: error is 0 on success, the server's code or
	 * ERROR_NETWORK otherwise.
	 */
	public interface RequestHandler {
		void onComplete(int error, Object response);
	}

	/**
	 * Receives a list of posts, or null when there is none, on the main thread.
	 */
	public interface PostArrayCompletion {
		void onComplete(ArrayList<PressPost> posts);
	}

	/**
	 * Tells whether a request succeeded, on the main thread.
	 */
	public interface Generic_Callback {
		void onCompleted(boolean success);
	}

	/** error given when the server could not be reached or its answer could not be read */
	private static final int ERROR_NETWORK = -1;

	private static final String PREF_DEVICE = "press_device";
	private static final String PREF_COUNTRY = "press_country";
	private static final String PREF_VERSION = "press_app_version";
	private static final String PREF_KEYWORDS = "press_keywords";
	private static final String PREF_TOKEN = "press_push_token";
	private static final String PREF_REWARD_TIME = "press_reward_time";
	private static final String PUSHED_POSTS_FILE = "posts_pushed.json";
	private static final int MAX_KEYWORDS = 10;

	private static volatile Model instance;

	/** réglages propres à l'application (com.torlano.<pays>.App) */
	public final AppInterface app;
	/** catégories du pays choisi, dans la langue courante */
	public volatile ArrayList<PressCategory> categories = new ArrayList<>();
	public final boolean firstLaunchAfterInstall;
	public final boolean firstLaunchAfterUpdate;
	public volatile PressCountry selectedCountry;
	/** derniers mots cherchés, le plus récent en tête */
	public final ArrayList<String> lastKeywords = new ArrayList<>();
	public final boolean isFlurryAvailable;

	private final Context context;
	private final SharedPreferences preferences;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** one thread, so that push registrations reach the server in the order they were made */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final String serverUrl;
	private final String deviceId;
	private final String appVersion;
	private final String previousAppVersion;

	private final Object loadLock = new Object();
	private volatile boolean loaded = false;
	private boolean loadingConfig = false;
	private volatile PressConfig config = new PressConfig();
	/** date (ms) de la config en main : celle du fichier en cache, puis celle de la réponse du serveur */
	private volatile long configTime = 0;

	private final ArrayList<PressFavorite> favorites = new ArrayList<>();

	private final Map<Integer, PressPost> lastPosts = new ConcurrentHashMap<>();
	private volatile long lastPostsTime = 0;
	private final Map<Integer, ArrayList<PressPost>> channelPosts = new ConcurrentHashMap<>();
	private final Map<Integer, Long> channelPostsTime = new ConcurrentHashMap<>();
	private volatile ArrayList<PressPost> pushedPosts;
	private volatile long pushedPostsTime = 0;

	private volatile Location userLocation;
	private volatile HashSet<String> nearCityCodes = new HashSet<>();
	private LocationListener locationListener;

	private int createdActivities = 0;
	private volatile int startedActivities = 0;
	private long lastStopTime = 0;
	private boolean redirectShown = false;

	/**
	 * Creates the shared model on first call and starts loading.
	 * @param context Any context; the model keeps the application context.
	 */
	public static Model getInstance(Context context) {
		synchronized (Model.class) {
			if (instance == null) {
				instance = new Model(context.getApplicationContext());
				instance.load();
			}
		}
		return instance;
	}

	/**
	 * @return The shared model, or null before getInstance(Context) was called.
	 */
	public static Model getInstance() {
		return instance;
	}

	private Model(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		serverUrl = context.getString(R.string.server_url);
		app = createApp(context);
		isFlurryAvailable = app.getFlurryId() != null && app.getFlurryId().length() > 0;

		String device = preferences.getString(PREF_DEVICE, null);
		if (device == null) {
			device = UUID.randomUUID().toString();
			preferences.edit().putString(PREF_DEVICE, device).apply();
		}
		deviceId = device;

		// Version lancée la dernière fois contre la version courante
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appVersion = version != null ? version : "";
		previousAppVersion = preferences.getString(PREF_VERSION, "");
		firstLaunchAfterInstall = G.FORCE_FIRST_LAUNCH_AFTER_INSTALL || !preferences.contains(PREF_VERSION);
		firstLaunchAfterUpdate = G.FORCE_FIRST_LAUNCH_AFTER_UPDATE
				|| (!firstLaunchAfterInstall && !previousAppVersion.equals(appVersion));
		preferences.edit().putString(PREF_VERSION, appVersion).apply();

		try {
			JSONArray keywords = new JSONArray(preferences.getString(PREF_KEYWORDS, "[]"));
			for (int i = 0; i < keywords.length(); i++) {
				lastKeywords.add(keywords.getString(i));
			}
		} catch (JSONException e) {
		}

		String favoritesText = readFile(G.FAVORITES_FILE);
		if (favoritesText != null) {
			try {
				JSONArray array = new JSONArray(favoritesText);
				for (int i = 0; i < array.length(); i++) {
					PressFavorite favorite = PressFavorite.favoriteFromJSONObject(array.optJSONObject(i));
					if (favorite != null) {
						favorites.add(favorite);
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * The App class of the build: the class named App in the manifest package.
	 */
	private static AppInterface createApp(Context context) {
		try {
			return (AppInterface) Class.forName(context.getPackageName() + ".App").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No App class in " + context.getPackageName(), e);
		}
	}

	/* loading */

	/**
	 * La config en cache est lue tout de suite, pour démarrer hors ligne ; celle du serveur est
	 * demandée quand le cache est trop vieux. Sans cache (premier lancement), on attend la réponse
	 * du serveur : l'écran principal construit ses pages avec les catégories dès sa création.
	 */
	private void load() {
		File cache = new File(context.getFilesDir(), G.DATA_CHANNEL_FILE);
		String cached = readFile(G.DATA_CHANNEL_FILE);
		if (cached != null) {
			try {
				if (applyConfig(new JSONObject(cached))) {
					configTime = cache.lastModified();
				}
			} catch (JSONException e) {
			}
		}
		if (shouldUpdateConfig()) {
			updateConfig();
		}
		waitUntilLoaded();
	}

	private boolean shouldUpdateConfig() {
		return G.FORCE_UPDATE_CHANNELS || !loaded
				|| System.currentTimeMillis() - configTime > G.CONFIG_UPDATE_TIMEOUT * 1000L;
	}

	/**
	 * Demande la config au serveur ; une config différente de celle du cache la remplace. Un échec
	 * sans aucune config laisse le modèle chargé mais vide, pour que personne n'attende toujours.
	 */
	private void updateConfig() {
		synchronized (loadLock) {
			if (loadingConfig) {
				return;
			}
			loadingConfig = true;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.GET_CHANNELS_URL);
				JSONObject configJSON = errorOf(answer) == 0 ? answer.optJSONObject("config") : null;
				if (configJSON != null) {
					String text = configJSON.toString();
					boolean changed = !text.equals(readFile(G.DATA_CHANNEL_FILE));
					if (!changed || applyConfig(configJSON)) {
						writeFile(G.DATA_CHANNEL_FILE, text);
						configTime = System.currentTimeMillis();
					}
				}
				synchronized (loadLock) {
					loadingConfig = false;
				}
				if (setLoaded()) {
					sendBroadcast(G.BROADCAST_MODEL_LOADED);
				}
			}
		});
	}

	/**
	 * Installs a config: favourites applied to its channels, the selected country and its
	 * categories; then the model is loaded and the screens are told. The main screen's pages are
	 * made once from the categories, so a config that comes while the model is loaded keeps them
	 * until the next start.
	 * @return false when the config cannot be parsed.
	 */
	private boolean applyConfig(JSONObject configJSON) {
		PressConfig newConfig = PressConfig.configFromJSONObject(configJSON);
		if (newConfig == null) {
			return false;
		}
		newConfig.fillCategoriesForLanguage(getCurrentLanguage());
		for (PressChannel channel : newConfig.getChannels()) {
			applyFavorite(channel);
		}
		config = newConfig;
		selectedCountry = getCountryWithCode(getSelectedCountryCode());
		if (!loaded) {
			categories = buildCategories();
		}
		updateNearCities();

		sendBroadcast(setLoaded() ? G.BROADCAST_MODEL_LOADED : G.BROADCAST_LIST_CHANNELS_UPDATED);
		updateLastPosts(true);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showRedirectIfNeeded();
			}
		});
		return true;
	}

	/**
	 * @return true when this call made the model loaded.
	 */
	private boolean setLoaded() {
		synchronized (loadLock) {
			if (loaded) {
				return false;
			}
			loaded = true;
			loadLock.notifyAll();
			return true;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Blocks the caller until the model is loaded; loading never needs the caller's thread.
	 */
	public void waitUntilLoaded() {
		synchronized (loadLock) {
			while (!loaded) {
				try {
					loadLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public PressConfig getConfig() {
		return config;
	}

	/**
	 * Rebuilds the categories in the current language (after a language change).
	 */
	public void updateCategories() {
		config.fillCategoriesForLanguage(getCurrentLanguage());
		categories = buildCategories();
	}

	private ArrayList<PressCategory> buildCategories() {
		return getCategoriesOfCountry(selectedCountry);
	}

	/**
	 * Catégories du pays ; "gps" seulement quand l'application gère la localisation.
	 */
	public ArrayList<PressCategory> getCategoriesOfCountry(PressCountry country) {
		ArrayList<PressCategory> list = new ArrayList<>();
		if (country != null) {
			for (PressCategory category : country.getCategories()) {
				if (!"gps".equals(category.getCode()) || app.isManagingLocation()) {
					list.add(category);
				}
			}
		}
		return list;
	}

	/**
	 * Opens the redirect screen once per run when the config names a redirect target and a screen
	 * is showing.
	 */
	private void showRedirectIfNeeded() {
		String target = config.redirect_play;
		if (!redirectShown && startedActivities > 0 && target != null && target.length() > 0) {
			redirectShown = true;
			Intent intent = new Intent(context, RedirectActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/* activities */

	public void onCreateActivity(Activity activity) {
		createdActivities++;
	}

	/**
	 * A return to the app after G.SESSION_LENGTH seconds opens a new session; stale config and last
	 * posts are refreshed.
	 */
	public void onStartActivity(Activity activity) {
		startedActivities++;
		if (startedActivities == 1) {
			if (System.currentTimeMillis() - lastStopTime > G.SESSION_LENGTH * 1000L) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						request(G.NEW_SESSION_URL);
					}
				});
			}
			if (shouldUpdateConfig()) {
				updateConfig();
			}
			updateLastPosts(false);
		}
		showRedirectIfNeeded();
	}

	public void onStopActivity(Activity activity) {
		startedActivities--;
		if (startedActivities == 0) {
			lastStopTime = System.currentTimeMillis();
		}
	}

	/**
	 * Location updates stop with the last screen.
	 */
	public void onDestroyActivity(Activity activity) {
		createdActivities--;
		if (createdActivities == 0 && locationListener != null) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	public boolean isStarted() {
		return startedActivities > 0;
	}

	public boolean isAppInForeground() {
		return startedActivities > 0;
	}

	/* app */

	public Context getAppContext() {
		return context;
	}

	public String getAppName() {
		return context.getString(R.string.app_name);
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @return The version of the previous launch, "" after an install.
	 */
	public String getPreviousAppVersion() {
		return previousAppVersion;
	}

	private String getCurrentLanguage() {
		return context.getString(R.string.current_language);
	}

	/* lookups */

	public PressEditor getEditorWithCode(String code) {
		return config.getEditorWithCode(code);
	}

	public PressChannel getChannelWithCode(String editor, String ident) {
		if (editor != null && ident != null) {
			for (PressChannel channel : config.getChannels()) {
				if (editor.equals(channel.getEditor()) && ident.equals(channel.getIdent())) {
					return channel;
				}
			}
		}
		return null;
	}

	public PressChannel getChannelWithNum(int num) {
		for (PressChannel channel : config.getChannels()) {
			if (channel.getNum() == num) {
				return channel;
			}
		}
		return null;
	}

	public PressChannel getChannelFromPost(PressPost post) {
		return getChannelWithNum(post.getChannelId());
	}

	public PressEditor getEditorOfChannel(PressChannel channel) {
		return channel != null ? getEditorWithCode(channel.getEditor()) : null;
	}

	/**
	 * Gives a channel restored from a parcel its editor object back.
	 */
	public void updateEditorOfChannel(PressChannel channel) {
		if (channel != null) {
			channel.setEditorObj(getEditorWithCode(channel.getEditor()));
		}
	}

	/**
	 * Channels of an editor, in the selected languages.
	 */
	public ArrayList<PressChannel> getChannelsOfEditor(PressEditor editor) {
		ArrayList<PressChannel> channels = new ArrayList<>();
		for (PressChannel channel : config.getChannels()) {
			if (editor.getIdent().equals(channel.getEditor()) && isLanguageSelected(channel)) {
				channels.add(channel);
			}
		}
		return channels;
	}

	public ArrayList<PressEditor> getEditorsOfCategory(PressCategory category) {
		return getEditorsOfCategory(selectedCountry, category);
	}

	/**
	 * Editors of the country with at least one channel of this category.
	 */
	public ArrayList<PressEditor> getEditorsOfCategory(PressCountry country, PressCategory category) {
		ArrayList<PressEditor> editors = new ArrayList<>();
		for (ListChannelsForm group : getEditorsAndChannelsOfCategory(country, category)) {
			editors.add(group.getEditor());
		}
		return editors;
	}

	public ArrayList<ListChannelsForm> getEditorsAndChannelsOfCategory(PressCategory category) {
		return getEditorsAndChannelsOfCategory(selectedCountry, category);
	}

	/**
	 * One group per editor of the country with its channels of this category: "favoris"
	 * holds the favourites, "gps" the channels of the cities near the user, the others the channels
	 * of that code. Only the selected languages count.
	 */
	private ArrayList<ListChannelsForm> getEditorsAndChannelsOfCategory(PressCountry country, PressCategory category) {
		ArrayList<ListChannelsForm> groups = new ArrayList<>();
		if (country == null) {
			return groups;
		}
		String code = category.getCode();
		HashSet<String> cities = nearCityCodes;
		for (PressEditor editor : country.getEditors()) {
			ArrayList<PressChannel> channels = new ArrayList<>();
			boolean nouveau = false;
			for (PressChannel channel : country.getChannels()) {
				boolean inCategory;
				if ("favoris".equals(code)) {
					inCategory = channel.getIsFavori();
				} else if ("gps".equals(code)) {
					inCategory = cities.contains(channel.getVille());
				} else {
					inCategory = code.equals(channel.getCatego());
				}
				if (inCategory && channel.getEditorObj() == editor && isLanguageSelected(channel)) {
					channels.add(channel);
					nouveau |= channel.getIsNouveau();
				}
			}
			if (channels.size() > 0) {
				ListChannelsForm group = new ListChannelsForm(editor, channels, category.isExpandedByDefault());
				group.setNouveau(nouveau);
				groups.add(group);
			}
		}
		return groups;
	}

	public PressCountry getCountryWithCode(String code) {
		for (PressCountry country : config.getCountries()) {
			if (country.getCode().equals(code)) {
				return country;
			}
		}
		return null;
	}

	public int getNbChannelOfCountry(PressCountry country) {
		return country.getChannels().size();
	}

	public int getNbEditorOfCountry(PressCountry country) {
		return country.getEditors().size();
	}

	/**
	 * Channels of the selected country in this language.
	 */
	public int getNbChannelWithLanguage(String lang) {
		int nb = 0;
		PressCountry country = selectedCountry;
		if (country != null) {
			for (PressChannel channel : country.getChannels()) {
				if (lang.equals(channel.getLang())) {
					nb++;
				}
			}
		}
		return nb;
	}

	/**
	 * Editors of the selected country with at least one channel in this language.
	 */
	public int getNbEditorWithLanguage(String lang) {
		HashSet<String> editors = new HashSet<>();
		PressCountry country = selectedCountry;
		if (country != null) {
			for (PressChannel channel : country.getChannels()) {
				if (lang.equals(channel.getLang())) {
					editors.add(channel.getEditor());
				}
			}
		}
		return editors.size();
	}

	/* country */

	private String getSelectedCountryCode() {
		return preferences.getString(PREF_COUNTRY, app.getAppCountry());
	}

	/**
	 * Makes this country the selected one, kept between runs, and rebuilds the lists.
	 */
	public void changeCountry(PressCountry country) {
		preferences.edit().putString(PREF_COUNTRY, country.getCode()).apply();
		selectedCountry = getCountryWithCode(country.getCode());
		categories = buildCategories();
		updateNearCities();
		sendBroadcast(G.BROADCAST_LIST_CHANNELS_UPDATED);
		updateLastPosts(true);
	}

	/* languages */

	/**
	 * @return The selected language codes, comma separated, starting from app.getLanguages().
	 */
	public String getSelectedLanguages() {
		return preferences.getString(G.PREF_LANGUAGES, app.getLanguages());
	}

	public void selectLanguage(String lang) {
		ArrayList<String> languages = getSelectedLanguageList();
		if (!languages.contains(lang)) {
			languages.add(lang);
			saveSelectedLanguages(languages);
		}
	}

	public void deselectLanguage(String lang) {
		ArrayList<String> languages = getSelectedLanguageList();
		if (languages.remove(lang)) {
			saveSelectedLanguages(languages);
		}
	}

	private ArrayList<String> getSelectedLanguageList() {
		ArrayList<String> languages = new ArrayList<>();
		for (String lang : getSelectedLanguages().split("[^a-z]+")) {
			if (lang.length() > 0) {
				languages.add(lang);
			}
		}
		return languages;
	}

	private void saveSelectedLanguages(ArrayList<String> languages) {
		StringBuilder text = new StringBuilder();
		for (String lang : languages) {
			text.append(text.length() > 0 ? "," : "").append(lang);
		}
		preferences.edit().putString(G.PREF_LANGUAGES, text.toString()).apply();
	}

	private boolean isLanguageSelected(PressChannel channel) {
		return !app.isManagingLanguages() || getSelectedLanguageList().contains(channel.getLang());
	}

	/* location */

	/**
	 * Starts coarse location updates; the cities within G.MIN_DISTANCE of the user make the "gps"
	 * category.
	 */
	public void startLocationUpdates() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null || locationListener != null) {
			return;
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			return;
		}
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				setUserLocation(location);
			}

			// Abstract before API 30
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				setUserLocation(last);
			}
			locationManager.requestLocationUpdates(provider, 60000, G.PREFERED_ACCURACY, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			locationListener = null;
		}
	}

	private void setUserLocation(Location location) {
		userLocation = location;
		updateNearCities();
		sendBroadcast(G.BROADCAST_USER_LOCATION_UPDATED);
	}

	private void updateNearCities() {
		HashSet<String> codes = new HashSet<>();
		Location location = userLocation;
		PressCountry country = selectedCountry;
		if (location != null && country != null) {
			float[] distance = new float[1];
			for (PressCity city : country.getCities()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.getLatitude(), city.getLongitude(), distance);
				if (distance[0] <= G.MIN_DISTANCE) {
					codes.add(city.getCode());
				}
			}
		}
		nearCityCodes = codes;
	}

	/* favourites */

	private PressFavorite getFavorite(PressChannel channel) {
		synchronized (favorites) {
			for (PressFavorite favorite : favorites) {
				if (favorite.getEditor().equals(channel.getEditor()) && favorite.getIdent().equals(channel.getIdent())) {
					return favorite;
				}
			}
		}
		return null;
	}

	private void applyFavorite(PressChannel channel) {
		PressFavorite favorite = getFavorite(channel);
		channel.setIsFavori(favorite != null);
		channel.setNoPush(favorite != null && favorite.getNoPush());
	}

	/**
	 * Updates the favourite flags of the channel and of its current copy in the config, then saves
	 * the favourites.
	 */
	private void favoritesChanged(PressChannel channel) {
		applyFavorite(channel);
		PressChannel current = getChannelWithCode(channel.getEditor(), channel.getIdent());
		if (current != null) {
			applyFavorite(current);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				saveFavorites();
			}
		});
	}

	/**
	 * Reads the favourites and writes them under the lock of writeFile, so the last write holds
	 * the latest ones.
	 */
	private synchronized void saveFavorites() {
		JSONArray array = new JSONArray();
		synchronized (favorites) {
			for (PressFavorite favorite : favorites) {
				array.put(favorite.getJSONObject());
			}
		}
		writeFile(G.FAVORITES_FILE, array.toString());
	}

	/**
	 * Favourite channels, in the order they were added.
	 */
	public ArrayList<PressChannel> getFavoriteChannels() {
		ArrayList<PressChannel> channels = new ArrayList<>();
		synchronized (favorites) {
			for (PressFavorite favorite : favorites) {
				PressChannel channel = getChannelWithCode(favorite.getEditor(), favorite.getIdent());
				if (channel != null) {
					channels.add(channel);
				}
			}
		}
		return channels;
	}

	public void addChannelAsFavorite(PressChannel channel) {
		synchronized (favorites) {
			if (getFavorite(channel) == null) {
				favorites.add(new PressFavorite(channel.getEditor(), channel.getIdent(), false));
			}
		}
		favoritesChanged(channel);
	}

	public void removeChannelAsFavorite(PressChannel channel) {
		synchronized (favorites) {
			favorites.remove(getFavorite(channel));
		}
		favoritesChanged(channel);
	}

	public void setNoPushForChannel(PressChannel channel, boolean noPush) {
		PressFavorite favorite = getFavorite(channel);
		if (favorite != null) {
			favorite.setNoPush(noPush);
			favoritesChanged(channel);
		}
	}

	public int numberOfFavoriteChannelsForEditor(PressEditor editor) {
		int nb = 0;
		for (PressChannel channel : getFavoriteChannels()) {
			if (editor.getIdent().equals(channel.getEditor())) {
				nb++;
			}
		}
		return nb;
	}

	public int numberOfFavoriteChannelsForCountry(PressCountry country) {
		int nb = 0;
		for (PressChannel channel : country.getChannels()) {
			if (channel.getIsFavori()) {
				nb++;
			}
		}
		return nb;
	}

	/* push */

	public void add_channel_push_api(PressChannel channel) {
		sendInBackground(G.ADD_CHANNEL_PUSH_URL, "channel", String.valueOf(channel.getNum()));
	}

	public void remove_channel_push_api(PressChannel channel) {
		sendInBackground(G.REMOVE_CHANNEL_PUSH_URL, "channel", String.valueOf(channel.getNum()));
	}

	/**
	 * Keeps the push token and sends it; a new token also gets the whole set of pushed channels.
	 */
	public void update_token_api(String token) {
		boolean changed = !token.equals(preferences.getString(PREF_TOKEN, null));
		preferences.edit().putString(PREF_TOKEN, token).apply();
		sendInBackground(G.UPDATE_TOKEN_URL, "token", token);
		if (changed) {
			ArrayList<PressChannel> pushed = new ArrayList<>();
			for (PressChannel channel : getFavoriteChannels()) {
				if (!channel.getNoPush()) {
					pushed.add(channel);
				}
			}
			sendInBackground(G.UPDATE_CHANNELS_PUSH_URL, "channels", getIds(pushed));
		}
	}

	/**
	 * Sends the kept push token again.
	 */
	public void update_token_api() {
		String token = preferences.getString(PREF_TOKEN, null);
		if (token != null) {
			update_token_api(token);
		}
	}

	/* posts */

	/**
	 * Fetches the posts of a channel and keeps them, in memory and in the channel's cache file.
	 */
	public void get_channel_posts_api(final RequestHandler handler, final PressChannel channel) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.GET_CHANNEL_POSTS_URL, "channel", String.valueOf(channel.getNum()));
				int error = errorOf(answer);
				ArrayList<PressPost> posts = null;
				if (error == 0) {
					JSONArray array = answer.optJSONArray("posts");
					posts = getPosts(array);
					if (posts != null) {
						channelPosts.put(channel.getNum(), posts);
						channelPostsTime.put(channel.getNum(), System.currentTimeMillis());
						writeFile(channel.getCacheFileName(), array.toString());
					}
				}
				deliver(handler, error, posts);
			}
		});
	}

	/**
	 * @return The posts last fetched for this channel (from its cache file after a restart), or null.
	 */
	public ArrayList<PressPost> getPostsOfChannel(PressChannel channel) {
		if (channel == null) {
			return null;
		}
		ArrayList<PressPost> posts = channelPosts.get(channel.getNum());
		if (posts == null) {
			posts = getPosts(readJSONArrayFile(channel.getCacheFileName()));
			if (posts != null) {
				channelPosts.put(channel.getNum(), posts);
			}
		}
		return posts;
	}

	public boolean shouldReloadPostsOfChannel(PressChannel channel) {
		Long time = channel != null ? channelPostsTime.get(channel.getNum()) : null;
		return G.FORCE_UPDATE_POSTS || time == null || System.currentTimeMillis() - time > G.POST_UPDATE_TIMEOUT * 1000L;
	}

	public PressPost getLastPostOfChannel(PressChannel channel) {
		return lastPosts.get(channel.getNum());
	}

	/**
	 * Fetches the last post of each channel of the selected country, when older than
	 * G.POST_UPDATE_TIMEOUT or when forced.
	 */
	private void updateLastPosts(boolean force) {
		final PressCountry country = selectedCountry;
		long now = System.currentTimeMillis();
		if (country == null || (!force && !G.FORCE_UPDATE_POSTS && now - lastPostsTime < G.POST_UPDATE_TIMEOUT * 1000L)) {
			return;
		}
		lastPostsTime = now;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.GET_LAST_POSTS_URL, "channels", getIds(country.getChannels()));
				ArrayList<PressPost> posts = errorOf(answer) == 0 ? getPosts(answer.optJSONArray("posts")) : null;
				if (posts == null) {
					lastPostsTime = 0;
					return;
				}
				for (PressPost post : posts) {
					lastPosts.put(post.getChannelId(), post);
				}
				sendBroadcast(G.BROADCAST_LAST_POSTS_UPDATED);
			}
		});
	}

	/**
	 * Fetches the latest posts of the favourite channels (the favourites page) and keeps them.
	 */
	public void get_pushed_posts_api(final RequestHandler handler) {
		final String ids = getIds(getFavoriteChannels());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.GET_PUSHED_POSTS_URL, "channels", ids);
				int error = errorOf(answer);
				ArrayList<PressPost> posts = null;
				if (error == 0) {
					JSONArray array = answer.optJSONArray("posts");
					posts = getPosts(array);
					if (posts != null) {
						pushedPosts = posts;
						pushedPostsTime = System.currentTimeMillis();
						writeFile(PUSHED_POSTS_FILE, array.toString());
					}
				}
				deliver(handler, error, posts);
			}
		});
	}

	/**
	 * @return The favourites page posts, null until fetched in this run.
	 */
	public ArrayList<PressPost> getPushedPosts() {
		return pushedPosts;
	}

	/**
	 * Gives the favourites page posts, read from their cache file when not fetched in this run.
	 */
	public void getPushedPosts(final PostArrayCompletion completion) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (pushedPosts == null) {
					pushedPosts = getPosts(readJSONArrayFile(PUSHED_POSTS_FILE));
				}
				final ArrayList<PressPost> posts = pushedPosts;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						completion.onComplete(posts);
					}
				});
			}
		});
	}

	public boolean shouldReloadPushedPosts() {
		return G.FORCE_UPDATE_POSTS || System.currentTimeMillis() - pushedPostsTime > G.POST_UPDATE_TIMEOUT * 1000L;
	}

	/**
	 * Fetches a post known only by its id (from a push).
	 */
	public void get_post_api(final RequestHandler handler, final int id) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.GET_POST_URL, "id", String.valueOf(id));
				int error = errorOf(answer);
				PressPost post = error == 0 ? PressPost.postFromJSONObject(answer.optJSONObject("post")) : null;
				deliver(handler, error == 0 && post == null ? ERROR_NETWORK : error, post);
			}
		});
	}

	/**
	 * Searches the posts; a keyword not taken from lastKeywords joins them once the search succeeds.
	 * @param fromKeywords True when the keyword was picked in lastKeywords.
	 */
	public void search_posts_api(final RequestHandler handler, final String keyword, final boolean fromKeywords) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = request(G.SEARCH_POSTS_URL, "keyword", keyword);
				final int error = errorOf(answer);
				final ArrayList<PressPost> posts = error == 0 ? getPosts(answer.optJSONArray("posts")) : null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error == 0 && !fromKeywords) {
							addKeyword(keyword);
						}
						handler.onComplete(error, posts);
					}
				});
			}
		});
	}

	private void addKeyword(String keyword) {
		lastKeywords.remove(keyword);
		lastKeywords.add(0, keyword);
		while (lastKeywords.size() > MAX_KEYWORDS) {
			lastKeywords.remove(lastKeywords.size() - 1);
		}
		preferences.edit().putString(PREF_KEYWORDS, new JSONArray(lastKeywords).toString()).apply();
		sendBroadcast(G.BROADCAST_KEYWORDS_UPDATED);
	}

	/**
	 * Date and time of the post in the current language; "" when the post has no date.
	 */
	public String getFormattedDate(PressPost post) {
		if (post == null || post.getDate() == 0) {
			return "";
		}
		String lang = getCurrentLanguage();
		Locale locale = "ar".equals(lang) && !app.isUsingArabicNumbers() ? Locale.forLanguageTag("ar-u-nu-latn") : new Locale(lang);
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(new Date(post.getDate() * 1000L));
	}

	/**
	 * @return The post's image on the server's image cache, or "" when its channel does not use it.
	 */
	public String getURLOfImageOfPostOfChannelWithFormat(PressPost post, PressChannel channel, String format) {
		if (G.DO_NOT_USE_CACHE_SERVER || channel == null || !channel.getIsCacheImg()) {
			return "";
		}
		return serverUrl + "img_cache.php?id=" + post.getId() + "&format=" + Uri.encode(format);
	}

	public String getBannerFolderURL() {
		return serverUrl + "banners/";
	}

	public String getFlagFolderURL() {
		return serverUrl + "flags/";
	}

	/* ads and rewards */

	public String getAdmobPublisherID() {
		if (G.DO_NOT_SHOW_ADS) {
			return null;
		}
		return orDefault(config.getAdmobPublisherID(), app.getAdmobId());
	}

	public String getAdmobInterstitialID() {
		if (G.DO_NOT_SHOW_ADS || G.DO_NOT_SHOW_INTERSTITIAL) {
			return null;
		}
		return orDefault(config.getAdmobInterstitialID(), app.getInterstitialId());
	}

	public String getAdmobMediationID() {
		if (G.DO_NOT_SHOW_ADS) {
			return null;
		}
		return orDefault(config.getAdmobMediationID(), app.getMediationId());
	}

	/**
	 * The config's id, else the App's.
	 */
	private static String orDefault(String configId, String appId) {
		return configId != null && configId.length() > 0 ? configId : appId;
	}

	/**
	 * Neither the config nor the App names a rewarded ad unit, so there is none: RewardActivity
	 * then grants the reward directly.
	 */
	public String getAdmobRewardID() {
		return null;
	}

	/**
	 * Keeps the time of the reward.
	 */
	public void saveReward() {
		preferences.edit().putLong(PREF_REWARD_TIME, System.currentTimeMillis()).apply();
	}

	/* feedback */

	public void send_feedback_api(final String email, final String message, final Generic_Callback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean success = errorOf(request(G.SEND_FEEDBACK_URL, "email", email, "message", message)) == 0;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(success);
					}
				});
			}
		});
	}

	/* files */

	/**
	 * Writes the object in a file of the app; readSerializableFromFile reads it back.
	 */
	public void saveSerializableToFile(Object object, String fileName) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
			out.writeObject(object);
		} catch (IOException e) {
		}
	}

	/**
	 * @return The object saved under this name, or null.
	 */
	public Object readSerializableFromFile(String fileName) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), fileName)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	private String readFile(String name) {
		File file = new File(context.getFilesDir(), name);
		if (!file.exists()) {
			return null;
		}
		try (InputStream is = new FileInputStream(file)) {
			return JSONDataTools.readStream(is);
		} catch (IOException e) {
			return null;
		}
	}

	private JSONArray readJSONArrayFile(String name) {
		String text = readFile(name);
		try {
			return text != null ? new JSONArray(text) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Écrit d'abord un fichier temporaire, pour ne jamais laisser un fichier à moitié écrit.
	 */
	private synchronized void writeFile(String name, String text) {
		File tmp = new File(context.getFilesDir(), name + ".tmp");
		try (OutputStream os = new FileOutputStream(tmp)) {
			os.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			return;
		}
		tmp.renameTo(new File(context.getFilesDir(), name));
	}

	/* server */

	/**
	 * POSTs the common parameters and the given name/value pairs to an endpoint, off the main
	 * thread.
	 * @return The answer, or null when the server could not be reached or read.
	 */
	private JSONObject request(String endpoint, String... params) {
		HttpURLConnection connection = null;
		try {
			String[] common = {"app", String.valueOf(app.getAppId()), "os", G.SYS_OS, "build", app.getBuild(),
					"device", deviceId, "country", getSelectedCountryCode(), "lang", getCurrentLanguage()};
			StringBuilder body = new StringBuilder();
			appendParams(body, common);
			appendParams(body, params);

			connection = (HttpURLConnection) new URL(serverUrl + endpoint).openConnection();
			connection.setConnectTimeout(G.CONNECT_TIMEOUT);
			connection.setReadTimeout(G.READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(body.toString().getBytes("UTF-8"));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream is = connection.getInputStream()) {
				return new JSONObject(JSONDataTools.readStream(is));
			}
		} catch (IOException | JSONException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void appendParams(StringBuilder body, String[] params) throws IOException {
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "")
					.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1] != null ? params[i + 1] : "", "UTF-8"));
		}
	}

	private static int errorOf(JSONObject answer) {
		return answer != null ? answer.optInt("error", ERROR_NETWORK) : ERROR_NETWORK;
	}

	/**
	 * Sends a request whose answer nobody waits for.
	 */
	private void sendInBackground(final String endpoint, final String... params) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				request(endpoint, params);
			}
		});
	}

	private static ArrayList<PressPost> getPosts(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<PressPost> posts = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			PressPost post = PressPost.postFromJSONObject(array.optJSONObject(i));
			if (post != null) {
				posts.add(post);
			}
		}
		return posts;
	}

	private static String getIds(ArrayList<PressChannel> channels) {
		StringBuilder ids = new StringBuilder();
		for (PressChannel channel : channels) {
			ids.append(ids.length() > 0 ? "," : "").append(channel.getNum());
		}
		return ids.toString();
	}

	private void deliver(final RequestHandler handler, final int error, final Object response) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.onComplete(error, response);
			}
		});
	}

	private void sendBroadcast(final String action) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(action);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		});
	}
}
