/*
 * Runs the main screen: a ViewPager with one page per model category, a slide-in side menu that
 * jumps between pages, left and right arrow buttons, and a channel selector that is a fragment on
 * tablets and an activity on phones. When isRTL is set the pages run in reverse order, so menu
 * rows and arrows map to mirrored page indices. lastPosition is shared by the pager listener, the
 * menu, the arrows and the lifecycle callbacks, and selectPage reads it as the page being left, so
 * selectPage must be called before lastPosition is updated. onCreate also routes push intents,
 * starts the welcome flow, asks for location, and uses default SharedPreferences to time the rate
 * prompt and the interstitial ad.
 */
package com.torlano.library.views;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;
import java.util.Date;

public final class MainActivity extends ActivityWithPostPager implements PostPagerInterface {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult before
     * location updates start.
     */
    private static final int LOCATION_REQUEST = 1337;

    /**
     * Default-preferences key for the epoch milliseconds of the last shown interstitial; an absent
     * value reads as 0, which means the interval has not started yet.
     */
    private static final String PREF_LAST_INTERSTITIAL = "press_last_interstitial";

    /**
     * Set to true once the user picks rate or the negative button in the rate dialog, which stops
     * further prompts for the current app version.
     */
    private static final String PREF_RATE_DONE = "press_rate_done";

    /**
     * Epoch milliseconds before which the rate dialog is not shown; it is set on a version change
     * and pushed back by the "later" button.
     */
    private static final String PREF_RATE_TIME = "press_rate_time";

    /**
     * Launch count for the current version; reset to 1 when the stored version differs.
     */
    private static final String PREF_RATE_USES = "press_rate_uses";

    /**
     * App version the rate counters belong to; a different stored value resets all of them.
     */
    private static final String PREF_RATE_VERSION = "press_rate_version";

    /**
     * Bundle key that keeps lastPosition across activity recreation.
     */
    private static final String STATE_LAST_POSITION = "menu_last_position";

    /**
     * Bundle key written only on tablets while the channel selector fragment is open, so
     * onRestoreInstanceState can reopen it.
     */
    private static final String STATE_SELECT_CHANNEL = "state_main_select_channel";

    /**
     * Request code for WelcomeActivity, checked in onActivityResult.
     */
    private static final int WELCOME_REQUEST_CODE = 999;

    /**
     * Kept so the ad listener can show the ad once it loads and so onDestroy can detach the
     * listener.
     */
    private InterstitialAd interstitial;

    private ViewPager mPager;

    /**
     * Index of the page last treated as visible; selectPage compares against it to decide which
     * fragment becomes hidden.
     */
    private int lastPosition = 0;

    /**
     * True while the menu slide-out animation runs; it blocks a second hide from restarting the
     * animation or queuing another completion.
     */
    private boolean isHidingMenu = false;

    /**
     * True while the selector close animation runs, so repeated close taps or back presses start
     * it only once.
     */
    private boolean isClosingSelectChannel = false;

    /**
     * Non-null only on tablets while a SelectChannelFragment is attached; onBackPressed and
     * onSaveInstanceState use it to tell that the selector is open.
     */
    Fragment selectChannelFragment;

    /**
     * Created only when a push intent arrives before the model is loaded; unregistered in
     * onDestroy.
     */
    private BroadcastReceiver modelLoadedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tints the platform overscroll glow and edge drawables with the header separator color
        // before any list scrolls.
        brandGlowEffect(this, ContextCompat.getColor(this, R.color.header_separator_color));

        mPager = (ViewPager)this.findViewById(R.id.viewPager);
        if (isRTL) {
        }
        mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // The page margin is 10 density-independent pixels converted to pixels; for example, a
        // density of 2.0 gives 20.
        int pageMargin = (int)(10 * getScreenDensity());
        mPager.setPageMargin(pageMargin);
        mPager.setPageMarginDrawable(R.color.page_margin_color);
        // Swipes are handled only once scrolling settles, so a fling across several pages, or one
        // that bounces back, calls selectPage at most once, for the final page.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = mPager.getCurrentItem();
                    // selectPage must run before lastPosition changes because it captures the old
                    // lastPosition as the page to hide.
                    selectPage(position);
                    lastPosition = position;
                }
            }
        });

        ListView listView = (ListView) this.findViewById(R.id.menu_list);
        listView.setAdapter(new MenuListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The page switch runs only after the menu slide-out ends, so the pager moves once
                // the menu is already gone.
                hideMenu(true, new HideMenuCompletion() {
                    @Override
                    void onCompletion() {
                        int current = mPager.getCurrentItem();
                        int newPos = position;
                        // Menu rows follow category order while pages are reversed in RTL; with 5
                        // categories, row 1 maps to page 5 - 1 - 1 = 3.
                        if (isRTL) {
                            newPos = mPager.getAdapter().getCount() - 1 - newPos;
                        }
                        if (newPos != current) {
                            // Smooth scrolling is used only for an adjacent page; a farther jump,
                            // such as from 0 to 3, switches instantly.
                            mPager.setCurrentItem(newPos, (newPos == current + 1 || newPos == current - 1));
                            selectPage(newPos);
                            lastPosition = newPos;
                        } else {
                            // Tapping the row of the page already shown scrolls that page back to
                            // its top instead; nothing happens if its fragment is not registered
                            // yet.
                            Fragment fragment = ((MainPagerAdapter)mPager.getAdapter()).getRegisteredFragment(newPos);
                            if (fragment != null) {
                                if (onTablet) {
                                    ((MainFragmentTablet)fragment).smoothScrollTop();
                                } else {
                                    ((MainFragment)fragment).smoothScrollTop();
                                }
                            }
                        }
                    }
                });
            }
        });

        // Push extras are handled only on a fresh start that did not come from the recent-apps
        // history, so reopening from recents does not replay an old notification.
        if (savedInstanceState == null && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // Just entered the app from the launcher, or via a notification.
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                if (model.isLoaded()) {
                    this.managePushForIntent(this.getIntent());
                } else {
                    // While the model is still loading, the intent is handled later, when a
                    // "model_loaded" broadcast arrives; the receiver reads getIntent() at that
                    // moment, and the null check keeps at most one receiver registered.
                    if (modelLoadedReceiver == null) {
                        modelLoadedReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                managePushForIntent(MainActivity.this.getIntent());
                            }
                        };
                        IntentFilter filter = new IntentFilter("model_loaded");
                        this.registerReceiver(modelLoadedReceiver, filter);
                    }
                }
            }
        }

        // A restored position comes from the saved state; a fresh start opens the first category,
        // which is the last page index in RTL.
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, 0);
        } else {
            lastPosition = isRTL ? model.categories.size() - 1 : 0;
        }
        // Clamps the position into the page range: with 5 categories a saved 7 becomes 4, and with
        // no categories the RTL start of -1 becomes 0.
        if (lastPosition >= model.categories.size()) {
            lastPosition = model.categories.size() - 1;
        }
        if (lastPosition < 0) {
            lastPosition = 0;
        }
        // The pager already starts on page 0, so only a nonzero position needs an instant jump.
        if (lastPosition > 0) {
            mPager.setCurrentItem(lastPosition, false);
        }

        // The welcome screen shows on the first launch after install, or after an update from a
        // 1.x to a 2.x version (for example "1.4" to "2.0", but not "2.0" to "2.1"); its title,
        // text and button are passed as string resource ids.
        if (savedInstanceState == null) {
            if (model.firstLaunchAfterInstall) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.putExtra("title", R.string.welcome_title);
                intent.putExtra("text", R.string.welcome_text);
                intent.putExtra("button", R.string.welcome_button);
                startActivityForResult(intent, WELCOME_REQUEST_CODE);
            } else if (model.firstLaunchAfterUpdate) {
                if (model.getAppVersion().startsWith("2.")
                        && model.getPreviousAppVersion().startsWith("1.")) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    intent.putExtra("title", R.string.welcome_title_v2);
                    intent.putExtra("text", R.string.welcome_text_v2);
                    intent.putExtra("button", R.string.welcome_button_v2);
                    startActivityForResult(intent, WELCOME_REQUEST_CODE);
                }
            }
        }

        // Coarse location is requested at runtime only on API 23 and later, once per fresh start,
        // and only when the app manages location. Location updates start at once when it is
        // already granted, else in onRequestPermissionsResult once it is granted.
        if (savedInstanceState == null && model.app.isManagingLocation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_REQUEST);
            } else {
                model.startLocationUpdates();
            }
        }

        // The rate check runs only on a fresh start, and each call either counts a use or shows
        // the dialog.
        boolean isShowingRateAlert = false;
        if (savedInstanceState == null) {
            isShowingRateAlert = this.rateTheApp();
        }

        // No interstitial is requested while the rate dialog is up or on a first launch after
        // install or update; unlike the rate check, this also runs on recreation, and
        // shouldPresentInterstitial limits how often it passes.
        if (!isShowingRateAlert && !model.firstLaunchAfterInstall && !model.firstLaunchAfterUpdate
                && this.shouldPresentInterstitial()) {
            this.requestInterstitial();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Intents delivered to the running activity are routed at once, without the fresh-start
        // and model-loaded checks done in onCreate.
        Bundle extras = newIntent.getExtras();
        if (extras != null) {
            this.managePushForIntent(newIntent);
        }
    }

    /**
     * Routes a push intent. With both "editor" and "channel" extras it opens a post or a channel;
     * if either one is missing, "title" and "text" are shown as an alert when both are present.
     * Example: the channel resolves and "post" is "42", so a post stub with id 42 and the
     * channel's number is opened; if "post" is missing or reads "4x", the id stays 0 and the
     * channel screen opens instead. A channel that does not resolve does nothing.
     */
    private void managePushForIntent(Intent theIntent) {
        if (theIntent != null) {
            Bundle extras = theIntent.getExtras();
            if (extras != null) {
                String editorIdent = extras.getString("editor");
                String channelIdent = extras.getString("channel");
                if (editorIdent != null && channelIdent != null) {
                    final PressChannel channel = model.getChannelWithCode(editorIdent, channelIdent);
                    if (channel != null) {
                        int postId = 0;
                        String postStr = extras.getString("post");
                        if (postStr != null) {
                            try {
                                postId = Integer.parseInt(postStr);
                            } catch (NumberFormatException nfe) {
                                postId = 0;
                            }
                        }
                        // Only the id and channel number are set on the post; the post screens
                        // receive a one-item list at position 0 with "more" set to true.
                        if (postId != 0) {
                            PressPost post = new PressPost();
                            post.setId(postId);
                            post.setChannelId(channel.getNum());
                            final ArrayList<PressPost> listPosts = new ArrayList<>();
                            listPosts.add(post);
                            // On tablets the post pager opens inside this activity through a
                            // runnable queued on the UI thread; on phones PostActivity gets the
                            // same list plus the editor and channel codes.
                            if (onTablet) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.presentPostPager(listPosts, channel, 0, true);
                                    }
                                });
                            } else {
                                Intent intent = new Intent(this, PostActivity.class);
                                intent.putExtra("listPosts", listPosts);
                                intent.putExtra("editor", editorIdent);
                                intent.putExtra("channel", channelIdent);
                                intent.putExtra("pos", 0);
                                intent.putExtra("more", true);
                                startActivity(intent);
                                this.overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        } else {
                            // Without a usable post id, the channel screen opens from the editor
                            // and channel codes alone.
                            Intent intent = new Intent(this, ChannelActivity.class);
                            intent.putExtra("editor", editorIdent);
                            intent.putExtra("channel", channelIdent);
                            startActivity(intent);
                            this.overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                        }
                    }
                } else {
                    String title = extras.getString("title");
                    String text = extras.getString("text");
                    if (title != null && text != null) {
                        dialogAlert(title, text);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the welcome screen returns OK, the channel selector opens with animation 500 ms
        // later. After a first install it always opens; after a 1.x to 2.x update it opens only if
        // no channel is a favorite yet.
        if (requestCode == WELCOME_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if ((model.firstLaunchAfterInstall)
                        || (model.firstLaunchAfterUpdate
                        && model.getAppVersion().startsWith("2.")
                        && model.getPreviousAppVersion().startsWith("1.")
                        && model.getFavoriteChannels().size() == 0)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.openSelectChannel(true);
                        }
                    }, 500);

                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lastPosition is saved so onCreate can bring back the same page after recreation.
        outState.putInt(STATE_LAST_POSITION, lastPosition);
        if (onTablet && selectChannelFragment != null) {
            outState.putBoolean(STATE_SELECT_CHANNEL, true);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (onTablet && savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_SELECT_CHANNEL, false)) {
            // The selector that the fragment manager restored gives way to the one opened here.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.select_channel_fragment);
            if (restored != null) {
                getSupportFragmentManager().beginTransaction().remove(restored).commit();
            }
            // Opened without animation, as a restore of a selector that was already on screen.
            this.openSelectChannel(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks the permission again rather than reading grantResults; location updates start
        // only when coarse location is now granted, and a denial leaves them off.
        if (requestCode == LOCATION_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // we can manage location
                    model.startLocationUpdates();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter and the ad listener leaves null fields that the pending pager
        // runnables and the ad callback check for; the receiver registered in onCreate is
        // unregistered here, before super.onDestroy.
        if (mPager != null) {
            mPager.setAdapter(null);
            mPager = null;
        }
        if (interstitial != null) {
            interstitial.setAdListener(null);
            interstitial = null;
        }
        if (modelLoadedReceiver != null) {
            this.unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the menu group and its background, and slides the menu layout in, only when the group
     * is currently gone; it also clears isHidingMenu.
     */
    private void showMenu() {
        isHidingMenu = false;
        final View menuGroup = this.findViewById(R.id.menu_group);
        if (menuGroup.getVisibility() == View.GONE) {
            menuGroup.setVisibility(View.VISIBLE);
            View menuBack = this.findViewById(R.id.menu_background);
            menuBack.setVisibility(View.VISIBLE);
            View menuLayout = this.findViewById(R.id.menu_layout);
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.menu_slide_in);
            menuLayout.startAnimation(anim1);
        }
    }

    private void hideMenu() {
        hideMenu(true, null);
    }

    /**
     * Hides the menu only when it is visible and no hide is under way. The background goes at
     * once; the animated path hides the group when the slide-out ends, resets the list to its top
     * and runs the completion 50 ms later. The non-animated path hides at once and never runs the
     * completion; every caller in this class passes true.
     */
    private void hideMenu(boolean withAnimation, final HideMenuCompletion completion) {
        if (!isHidingMenu) {
            final View menuGroup = this.findViewById(R.id.menu_group);
            if (menuGroup.getVisibility() == View.VISIBLE) {
                View menuBack = this.findViewById(R.id.menu_background);
                menuBack.setVisibility(View.GONE);
                if (withAnimation) {
                    isHidingMenu = true;
                    View menuLayout = this.findViewById(R.id.menu_layout);
                    Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.menu_slide_out);
                    anim1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuGroup.setVisibility(View.GONE);
                            // Scrolls the list back to its first row so the menu reopens at the
                            // top.
                            ListView listView = (ListView) findViewById(R.id.menu_list);
                            listView.setSelection(0);
                            listView.setSelectionFromTop(0, 0);
                            if (completion != null) {
                                menuGroup.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.onCompletion();
                                    }
                                }, 50);
                            }
                            isHidingMenu = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    menuLayout.startAnimation(anim1);
                } else {
                    menuGroup.setVisibility(View.GONE);
                    ListView listView = (ListView) this.findViewById(R.id.menu_list);
                    listView.setSelection(0);
                    listView.setSelectionFromTop(0, 0);
                    isHidingMenu = false;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paints the window background in the page margin color on every start.
        this.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.page_margin_color));

        // After 100 ms, the page at lastPosition is told it is visible again; if its fragment is
        // not registered yet, or the activity was destroyed in between, nothing is called.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPager != null && mPager.getAdapter() != null) {
                    Fragment lastFragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(lastPosition);
                    if (lastFragment != null) {
                        if (onTablet) {
                            ((MainFragmentTablet)lastFragment).fragmentBecomeVisible();
                        } else {
                            ((MainFragment) lastFragment).fragmentBecomeVisible();
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks up the platform overscroll drawables by name, where an id of 0 means the platform has
     * no such drawable, and tints each one with SRC_IN so its shape takes the given color.
     */
    private static void brandGlowEffect(Context context, int color) {
        //glow
        int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId != 0) {
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            if (androidGlow != null) {
                androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        //edge
        int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = ContextCompat.getDrawable(context, edgeDrawableId);
            if (androidEdge != null) {
                androidEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void onClickMenu(View v) {
        this.showMenu();
    }

    public void onClickSearch(View v) {
        // Opens the tablet or phone search activity; the opening animation is mirrored in RTL.
        Intent intent = new Intent(this, onTablet ? SearchActivityTablet.class : SearchActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(isRTL ? R.anim.activity_top_left_open : R.anim.activity_top_right_open, R.anim.activity_no_mouve);
    }

    public void onClickAbout(View v) {
        // The about, setup and favorites actions wait for the menu slide-out to finish before
        // opening their screen.
        this.hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(isRTL ? R.anim.activity_top_right_open : R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickSetup(View v) {
        this.hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(isRTL ? R.anim.activity_top_right_open : R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickFav(View v) {
        this.hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                MainActivity.this.openSelectChannel(true);
            }
        });
    }

    /**
     * On tablets the selector is added as a fragment in its container, not on the back stack, and
     * back presses reach it through onBackPressed. On phones SelectEditorActivity starts with
     * "shouldSelectOne" set to true on a first install or a 1.x to 2.x update.
     */
    public void openSelectChannel(boolean withAnim) {
        if (onTablet) {
            View view = this.findViewById(R.id.select_channel_fragment);
            view.setVisibility(View.VISIBLE);
            selectChannelFragment = SelectChannelFragment.newInstance(withAnim);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.disallowAddToBackStack();
            ft.add(R.id.select_channel_fragment, selectChannelFragment).commit();
            isClosingSelectChannel = false;
        } else {
            Intent intent = new Intent(this, SelectEditorActivity.class);
            intent.putExtra("shouldSelectOne",
                    (model.firstLaunchAfterInstall ||
                    (model.firstLaunchAfterUpdate
                            && model.getAppVersion().startsWith("2.")
                            && model.getPreviousAppVersion().startsWith("1."))));
            this.startActivity(intent);
            this.overridePendingTransition(isRTL ? R.anim.activity_top_right_open : R.anim.activity_top_left_open, R.anim.activity_no_mouve);
        }
    }

    public void onClickCloseSelectChannel(View v) {
        // Further calls do nothing while a close animation runs. On a first install or a 1.x to
        // 2.x update with no favorite channel yet, closing is refused with a warning, so at least
        // one channel has to be picked first.
        if (!isClosingSelectChannel) {
            if ((model.firstLaunchAfterInstall || (model.firstLaunchAfterUpdate
                    && model.getAppVersion().startsWith("2.")
                    && model.getPreviousAppVersion().startsWith("1.")))
                    && model.getFavoriteChannels().size() == 0) {
                this.dialogAlert(R.string.warning, R.string.select_one);
            } else {
                isClosingSelectChannel = true;
                View innerView = this.findViewById(R.id.select_channel_layout_anim);
                Animation animation = AnimationUtils.loadAnimation(this, isRTL ? R.anim.activity_top_right_close : R.anim.activity_top_left_close);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (selectChannelFragment != null) {
                            // commitAllowingStateLoss lets the removal go through even if the
                            // animation ends after the state was saved, where commit would throw.
                            MainActivity.this.getSupportFragmentManager().beginTransaction().remove(selectChannelFragment).commitAllowingStateLoss();
                            selectChannelFragment = null;
                        }
                        MainActivity.this.findViewById(R.id.select_channel_fragment).setVisibility(View.GONE);
                        isClosingSelectChannel = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                innerView.startAnimation(animation);
            }
        }
    }

    public void onClickClose(View v) {
        this.hideMenu();
    }

    /**
     * Does nothing when the position equals lastPosition. After 100 ms it tells the new page that
     * it is visible and the previous page, captured now from lastPosition, that it is hidden; each
     * call is skipped if that fragment is not registered.
     */
    private void selectPage(final int position) {
        if (mPager != null && position != lastPosition) {
            final int previousPos = lastPosition;
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null && mPager.getAdapter() != null) {
                        Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(position);
                        if (fragment != null) {
                            if (onTablet) {
                                ((MainFragmentTablet)fragment).fragmentBecomeVisible();
                            } else {
                                ((MainFragment) fragment).fragmentBecomeVisible();
                            }
                        }
                        Fragment lastFragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(previousPos);
                        if (lastFragment != null) {
                            if (onTablet) {
                                ((MainFragmentTablet)lastFragment).fragmentBecomeHidden();
                            } else {
                                ((MainFragment) lastFragment).fragmentBecomeHidden();
                            }
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Goes one page back in LTR and one page forward in RTL, and stops at the end; with 5 pages in
     * LTR on page 0 it stays put. selectPage runs before lastPosition changes.
     */
    public void onClickLeftButton(View v) {
        int position = mPager.getCurrentItem();
        if (isRTL) {
            if (position < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(position + 1, true);
                selectPage(position + 1);
                lastPosition = position + 1;
            }
        } else {
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
                selectPage(position - 1);
                lastPosition = position - 1;
            }
        }
    }

    /**
     * Mirrors the left button: forward in LTR, back in RTL; for example, LTR on page 4 of 5 does
     * nothing.
     */
    public void onClickRightButton(View v) {
        int position = mPager.getCurrentItem();
        if (isRTL) {
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
                selectPage(position - 1);
                lastPosition = position - 1;
            }
        } else {
            if (position < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(position + 1, true);
                selectPage(position + 1);
                lastPosition = position + 1;
            }
        }
    }

    @Override
    public void onBackPressed() {
        View menuGroup = this.findViewById(R.id.menu_group);
        if (menuGroup.getVisibility() == View.VISIBLE) {
            this.hideMenu();
        } else if (selectChannelFragment != null) {
            this.onClickCloseSelectChannel(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the pager is put back on lastPosition without animation
        // 100 ms later and its scroll is recomputed.
        if (mPager != null) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(lastPosition, false);
                        mPager.computeScroll();
                    }
                }
            }, 100);
        }
    }

    /**
     * Returns true only when the dialog was shown. If the stored version matches and the prompt is
     * not done, the use count goes up: a stored 2 becomes 3, and if now is before the stored time
     * or 3 is below RATE_NB_USES, the 3 is saved; otherwise the dialog shows and the count is not
     * saved. A different or missing version (read as "xx") resets the counters and holds off the
     * first prompt for RATE_NB_DAYS days.
     */
    private boolean rateTheApp() {
        boolean didShowAlert = false;
        String app_version = model.getAppVersion();
        long now = new Date().getTime();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String version = preferences.getString(PREF_RATE_VERSION, "xx");
        boolean done = preferences.getBoolean(PREF_RATE_DONE, false);
        long next_time = preferences.getLong(PREF_RATE_TIME, 0);
        int nb_uses = preferences.getInt(PREF_RATE_USES, 0);
        if (version.equals(app_version)) {
            if (!done) {
                nb_uses = nb_uses + 1;
                if (now < next_time || nb_uses < G.RATE_NB_USES) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(PREF_RATE_USES, nb_uses);
                    editor.apply();
                } else {
                    showRateDialog();
                    didShowAlert = true;
                }
            }
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_RATE_VERSION, app_version);
            editor.putBoolean(PREF_RATE_DONE, false);
            editor.putInt(PREF_RATE_USES, 1);
            // Converts days to milliseconds: a value of 3 gives 3 × 86,400,000 = 259,200,000 ms
            // after now.
            editor.putLong(PREF_RATE_TIME, now + (G.RATE_NB_DAYS * 24 * 3600 * 1000));
            editor.apply();
        }
        return didShowAlert;
    }

    /**
     * The dialog can only be left through a button. The positive and negative buttons both mark
     * the prompt done for this version; "later" moves the next allowed time RATE_LATER_HOURS hours
     * ahead (24 hours is 86,400,000 ms), and the use count then keeps growing from its last saved
     * value.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.rate_title);
        // The "%@" marker in the message string is replaced by the app name.
        String message = this.getString(R.string.rate_message).replace("%@", model.getAppName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Tries the store app's market scheme first, then the web store page; the prompt
                // is marked done whether or not either activity could start.
                Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getApplicationContext().getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
                if (!myStartActivity(marketIntent)) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.this.getApplicationContext().getPackageName());
                    Intent marketIntent2 = new Intent(Intent.ACTION_VIEW,uri);
                    if (!myStartActivity(marketIntent2)) {
                    }
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREF_RATE_DONE, true);
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                long now = new Date().getTime();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(PREF_RATE_TIME, now + (G.RATE_LATER_HOURS * 3600 * 1000));
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.rate_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREF_RATE_DONE, true);
                editor.apply();
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void setDateLastInterstitialNow() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_LAST_INTERSTITIAL, new Date().getTime());
        editor.apply();
    }

    /**
     * Returns true when at least INTERSTITIAL_DELAY hours lie between now and the stored time; a
     * value of 12 needs 43,200,000 ms. With no stored time, it stores now and returns false, so
     * the first interval starts on first use. Math.abs also lets a clock set back by that much
     * count as elapsed.
     */
    private boolean shouldPresentInterstitial() {
        boolean answer = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long last_time = preferences.getLong(PREF_LAST_INTERSTITIAL, 0);
        if (last_time == 0) {
            // First time use: start counting from now
            this.setDateLastInterstitialNow();
        } else {
            long current_time = new Date().getTime();
            if (Math.abs(current_time - last_time) >= G.INTERSTITIAL_DELAY * 3600 * 1000) {
                answer = true;
            }
        }
        return answer;
    }

    /**
     * Requested only when the model gives a non-empty ad unit id. The ad shows as soon as it
     * loads, provided model.isStarted() is true, and only then is the last-shown time updated, so
     * a loaded ad that is not shown leaves the interval open.
     */
    private void requestInterstitial() {
        String identifier = model.getAdmobInterstitialID();
        if (identifier != null && identifier.length() > 0) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(identifier);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitial != null && interstitial.isLoaded() && model.isStarted()) {
                        interstitial.show();
                        MainActivity.this.setDateLastInterstitialNow();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                    // Logs an analytics event when the ad opens, and a separate one when a click
                    // leaves the app.
                    FlurryAgent.logEvent("ADMOB-INTERSTITIAL");
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                    FlurryAgent.logEvent("ADMOB-INTERSTITIAL-LEAVE");
                }
            });

            // Registers the emulator as a test device; any exception while building or loading the
            // request is caught, and no ad is shown.
            AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            try {
                AdRequest adRequest = builder.build();
                interstitial.loadAd(adRequest);
            } catch (Exception e) {
                // Just in case...
            }
        }
    }

    /**
     * Builds pages by category index, as tablet or phone fragments. registeredFragments mirrors
     * the fragments the pager holds right now: it is filled in instantiateItem and cleared in
     * destroyItem, so lookups return null for pages the pager is not holding.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return model.categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            return onTablet ? MainFragmentTablet.newInstance(position) : MainFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may hand back a fragment the FragmentManager already holds for
            // this position instead of calling getItem, so registering here also catches reused
            // fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Shows one menu row per category, with ids equal to positions. Rows are recycled through a
     * ViewHolder kept as the view tag, and a position past the end of the category list shows
     * "???".
     */
    private class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return model.categories.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return position < model.categories.size() ? model.categories.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.item_menu, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.menu_text);
                // Text is forced to the left only in LTR; in RTL the gravity from the row layout
                // stays.
                if (!isRTL) {
                    viewHolder.textView.setGravity(Gravity.LEFT);
                }
                convertView.setTag(viewHolder);
            }

            PressCategory category = (PressCategory) getItem(position);
            if (category != null) {
                viewHolder.textView.setText(category.getShortTitle());
            } else {
                viewHolder.textView.setText("???");
            }

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Callback run 50 ms after the menu slide-out animation ends.
     */
    private abstract class HideMenuCompletion {
        abstract void onCompletion();
    }
}
