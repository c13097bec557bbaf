package com.torlano.library.model;

/**
 * G = Globals
 * <p/>
 * This class contains all static final variables used for entire project
 */
public final class G {
	// Only display development information
	public static final boolean D = false;
	// Server info
	public static final boolean USE_LOCAL_SERVER = false;
	/**
	 * Test switches; all must stay false in a shipped build.
	 */
	public static final boolean FORCE_FIRST_LAUNCH_AFTER_UPDATE = false;
	public static final boolean FORCE_FIRST_LAUNCH_AFTER_INSTALL = false;
	public static final boolean FORCE_TEST_DEVICE = false;
	public static final boolean FORCE_UPDATE_POSTS = false;
	public static final boolean FORCE_UPDATE_CHANNELS = false;
	public static final boolean DO_NOT_SHOW_ADS = false;
	public static final boolean DO_NOT_USE_CACHE_SERVER = false;
	// For testing
	// Disable the interstitial ads
	public static final boolean DO_NOT_SHOW_INTERSTITIAL = false;
	// Display the interstitial ads every open
	public static final boolean FORCE_INTERSTITIAL = false;
	public static final boolean FORCE_RATE = false;
	// System specific
	public static final String SYS_OS = "2";
	/**
	 * QUERY API
	 */
	public static final String GET_CHANNELS_URL = "get_config.php";
	/**
	 * Endpoint file names, relative to a server base chosen elsewhere.
	 */
	public static final String GET_PUSHED_POSTS_URL = "get_pushed_posts.php";
	public static final String GET_CHANNEL_POSTS_URL = "get_channel_posts.php";
	public static final String GET_LAST_POSTS_URL = "get_last_posts.php";
	public static final String GET_POST_URL = "get_post_cache.php";
	public static final String SEARCH_POSTS_URL = "search_posts.php";
	public static final String NEW_SESSION_URL = "new_session.php";
	public static final String ADD_CHANNEL_PUSH_URL = "add_channel_push.php";
	public static final String REMOVE_CHANNEL_PUSH_URL = "remove_channel_push.php";
	public static final String UPDATE_CHANNELS_PUSH_URL = "update_channels_push.php";
	public static final String UPDATE_TOKEN_URL = "update_token.php";
	public static final String SEND_FEEDBACK_URL = "send_feedback.php";
	// Cached files
	public static final String DATA_MENU_FILE = "menus";
	public static final String DATA_VILLES_FILE = "villes";
	public static final String DATA_DEPT_FILE = "geo";
	public static final String DATA_CHANNEL_FILE = "config";
	public static final String FAVORITES_FILE = "favorites";
	// Prefs
	public static final String PREF_SOUND = "soundControl";
	public static final String PREF_PUSH = "pushControl";
	public static final String PREF_LANGUAGES = "lng";
	// Geolib
	public static final int MIN_DISTANCE = 50000;
	public static final int PREFERED_ACCURACY = 2500;
	// Registry id
	public static final int MAROC_PRESSE = 1;
	public static final int MAROC_BLOG = 2;
	public static final int ALGERIE_PRESSE = 3;
	public static final int TUNISIE_PRESSE = 4;
	public static final int EGYPT_PRESS = 5;
	public static final int LEBANON_PRESS = 6;
	public static final int JORDAN_PRESS = 7;
	public static final int FRANCE_PRESSE = 8;
	public static final int UK_PRESS = 9;
	public static final int CANADA_PRESS = 10;
	public static final int TOP_GEEK = 11;
	public static final int TOP_GEEK_FR = 12;
	public static final int GULF_PRESS = 13;
	public static final int NIGERIA_PRESS = 14;
	public static final int INDIA_PRESS = 15;
	// Timeout of Config update
	public static final int CONFIG_UPDATE_TIMEOUT = 60 * 60;
	// Timeout of post update
	public static final int POST_UPDATE_TIMEOUT = 10 * 60;
	// Session length
	public static final int SESSION_LENGTH = 120;
	// Time for holding image in cache
	public static final int IMAGE_CACHE_VALIDITY = 7;
	// Connect timeout in ms
	public static final int CONNECT_TIMEOUT = 20000;
	// Read timeout in ms
	public static final int READ_TIMEOUT = 20000;
	// Database
	public static final String DATABASE_NAME = "presse.db";
	// Rate conditions
	public static final int RATE_NB_USES = 30;
	/**
	 * Rating prompt thresholds: uses, days and postpone hours.
	 */
	public static final int RATE_NB_DAYS = 15;
	public static final int RATE_LATER_HOURS = 48;
	// Interstitial delay between two display
	public static final int INTERSTITIAL_DELAY = 8;
	// Broadcast types
	// Model is loaded
	public static final String BROADCAST_MODEL_LOADED = "model_loaded";
	// Selection has changed
	public static final String BROADCAST_DID_CHANGE_SELECTION = "did_change_selection";
	// Favorites list has been updated
	public static final String BROADCAST_FAVORITES_UPDATED = "favorites_updated";
	// List of channels has been updated
	public static final String BROADCAST_LIST_CHANNELS_UPDATED = "list_channels_updated";
	// List of languages has been updated
	public static final String BROADCAST_LANGUAGES_UPDATED = "languages_updated";
	// User localization has been updated
	public static final String BROADCAST_USER_LOCATION_UPDATED = "user_location_updated";
	// Last posts have been refreshed
	public static final String BROADCAST_LAST_POSTS_UPDATED = "last_posts_updated";
	// Last keyword have been updated
	public static final String BROADCAST_KEYWORDS_UPDATED = "keywords_updated";
	// A push has been received
	public static final String BROADCAST_PUSH = "push_received";
}
