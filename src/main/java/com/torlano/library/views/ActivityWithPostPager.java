/*
 * Shows a list of posts in a ViewPager inside a post layout that sits over the activity's own
 * content, and manages two ads: a banner in admob_linear and a second ad shown inside the post
 * layout. presentPostPager opens the layout or refills it, and onClickClosePostPager fades it out,
 * drops its fragments and the post ad, and clears the stored list. Back presses close the layout
 * first. When isRTL is set, page indexes run opposite to list indexes, so the adapter, the arrow
 * buttons and state restore all mirror them. The banner is requested 100 ms after the model is
 * loaded, either at creation or when a "model_loaded" broadcast arrives, and it is rebuilt on
 * tablets when a configuration change calls for a different size.
 */
package com.torlano.library.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses open the pager through presentPostPager with a list index; once the pager is open,
 * lastPostPosition holds a page index, which is what gets saved.
 */
public class ActivityWithPostPager extends ParentActivity implements PostPagerInterface {

    /**
     * Bundle keys, written only on tablets while the post layout is visible with a list.
     */
    private static final String STATE_POSTS = "listPosts";
    private static final String STATE_CHANNEL = "channelOfPosts";
    private static final String STATE_POSITION = "lastPostPosition";
    private static final String STATE_MORE = "showMore";

    /**
     * Created only when the model is not yet loaded in onCreate, and unregistered in onDestroy.
     */
    private BroadcastReceiver modelLoadedReceiver;

    private AdView adView;
    private boolean adViewDidLoad = false;
    /**
     * Height that getAdmobHeight returned when the banner was built, so onConfigurationChanged can
     * tell whether the new screen size needs a different banner.
     */
    private int adViewHeight = 0;
    private AdView adViewPost;
    /**
     * True once adViewPost has been added to the postAds layout; it stops a later load from adding
     * the view twice and tells removeAdViewPost whether there is a view to detach.
     */
    private boolean adViewPostDidLoad = false;

    /**
     * Counts nested startLoading calls; the indicator is hidden only when stopLoading brings it to
     * zero or below.
     */
    private int loadingCount = 0;
    /**
     * Set during the 200 ms fade-out so a second close request is ignored; presentPostPager clears
     * it.
     */
    private boolean isClosingPostPager = false;

    /**
     * Data of the current pager opening; listPosts is null while the layout is closed, which is
     * how onSaveInstanceState knows there is nothing to save.
     */
    ArrayList<PressPost> listPosts;
    PressChannel channelOfPosts;
    private int lastPostPosition;
    boolean showMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingCount = 0;

        // With the model already loaded the banner is requested at once; otherwise the request
        // waits for the broadcast.
        if (model.isLoaded()) {
            onModelLoaded();
        } else if (modelLoadedReceiver == null) {
            // Register the receiver for the model loaded broadcast
            modelLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onModelLoaded();
                }
            };

            IntentFilter filter = new IntentFilter("model_loaded");
            registerReceiver(modelLoadedReceiver, filter);
        }
    }

    /**
     * The Handler is created on the calling thread, which is the main thread from both onCreate
     * and onReceive, so requestAdMob runs 100 ms later on the UI thread.
     */
    private void onModelLoaded() {
        // Launch the admob here
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAdMob();
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Either ad may be null when its ad unit ID is missing or the post layout is closed.
        if (adView != null) {
            adView.resume();
        }
        if (adViewPost != null) {
            adViewPost.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ads are paused before super.onPause, the reverse of onResume.
        if (adView != null) {
            adView.pause();
        }
        if (adViewPost != null) {
            adViewPost.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before destroy so no load callback reaches a half-destroyed
        // activity.
        if (adView != null) {
            adView.setAdListener(null);
            LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
            layout.removeView(adView);
            adView.destroy();
            adView = null;
            adViewDidLoad = false;
            adViewHeight = 0;
        }

        removeAdViewPost();

        if (modelLoadedReceiver != null) {
            unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only on tablets; if the layout is hidden the keys are absent, and restore then
        // reads a null list.
        if (onTablet) {
            View view_post_layout = this.findViewById(R.id.view_post_layout);
            if (view_post_layout != null && view_post_layout.getVisibility() == View.VISIBLE && listPosts != null) {
                outState.putParcelableArrayList(STATE_POSTS, listPosts);
                outState.putParcelable(STATE_CHANNEL, channelOfPosts);
                outState.putInt(STATE_POSITION, lastPostPosition);
                outState.putBoolean(STATE_MORE, showMore);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (onTablet && savedInstanceState != null) {
            listPosts = savedInstanceState.getParcelableArrayList(STATE_POSTS);
            channelOfPosts = savedInstanceState.getParcelable(STATE_CHANNEL);
            // The restored channel is handed to the model before the pager is rebuilt from it.
            model.updateEditorOfChannel(channelOfPosts);
            lastPostPosition = savedInstanceState.getInt(STATE_POSITION, 0);
            showMore = savedInstanceState.getBoolean(STATE_MORE, false);
            // A null list means nothing was saved (overlay closed), so the pager is not reopened.
            // The saved value is a page index; presentPostPager takes a list index.
            if (listPosts != null) {
                // Example: with 10 posts in RTL and saved page 2, the list index is 10 - 1 - 2 =
                // 7, and presentPostPager mirrors it back to page 2.
                presentPostPager(listPosts, channelOfPosts, isRTL ? listPosts.size() - 1 - lastPostPosition : lastPostPosition, showMore);
            }
        }
    }

    @Override
    public void onBackPressed() {
        View view_post_layout = this.findViewById(R.id.view_post_layout);
        // While the post layout is visible, back closes it instead of leaving the activity.
        if (view_post_layout != null && view_post_layout.getVisibility() == View.VISIBLE) {
            onClickClosePostPager(null);
        } else {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (onTablet) {
            View view_post_layout = this.findViewById(R.id.view_post_layout);
            if (view_post_layout.getVisibility() == View.VISIBLE) {
                ViewPager pager = (ViewPager) this.findViewById(R.id.postPager);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) pager.getLayoutParams();
                // Pager height is the screen height minus 100 points, capped at 550 and scaled to
                // pixels; for example, 800 points gives 700, capped to 550, which is 1100 px at
                // density 2.
                int height = getScreenHeightInPoints() - 100;
                if (height > 550) {
                    height = 550;
                }
                p.height = (int) (height * getScreenDensity());
            }
        }

        // Phones always use height 50, so only tablets can need a rebuild, for example when a
        // rotation moves the width across 728 or the height across 700 points, switching between
        // 90 (leaderboard) and 60 (full banner).
        if ((onTablet) && (adView != null) && (adViewHeight != getAdmobHeight())) {
            adView.setAdListener(null);
            LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
            if (layout != null) {
                // The layout is set to GONE so the new banner's onAdLoaded slides it in again.
                layout.setVisibility(View.GONE);
                layout.removeView(adView);
            }
            adView.destroy();
            adView = null;
            adViewDidLoad = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAdMob();
                }
            }, 100);
        }
    }

    // MARK: - Loading selectors
    private void showLoading() {
        View loading_view = this.findViewById(R.id.loading_view);
        if (loading_view != null) {
            loading_view.setVisibility(View.VISIBLE);
        }
    }
    private void hideLoading() {
        View loading_view = this.findViewById(R.id.loading_view);
        if (loading_view != null) {
            loading_view.setVisibility(View.GONE);
        }
    }
    /**
     * Calls must be paired with stopLoading; the indicator stays up until every start has been
     * matched.
     */
    public void startLoading(){
        loadingCount++;
        showLoading();
    }
    public void stopLoading(){
        loadingCount--;

        if (loadingCount <= 0) {
            hideLoading();
        }
    }

    /**
     * pos is a list index; the method either refills an already visible pager or opens the layout
     * with a fresh pager, listener and fade-in.
     */
    protected void presentPostPager(final ArrayList<PressPost> listPosts, final PressChannel channel, final int pos, final boolean showMore) {
        this.listPosts = listPosts;
        this.channelOfPosts = channel;
        this.lastPostPosition = pos;
        this.showMore = showMore;
        isClosingPostPager = false;

        View view_post_layout = this.findViewById(R.id.view_post_layout);
        if (view_post_layout.getVisibility() == View.VISIBLE) {
            final ViewPager pager = (ViewPager)this.findViewById(R.id.postPager);
            // The adapter is detached and every PostFragment is removed so no fragment of the
            // previous list stays in the fragment manager; commitAllowingStateLoss lets the
            // transaction go through even after state has been saved.
            pager.setAdapter(null);
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for (Fragment f : fragments) {
                    if (f instanceof PostFragment) {
                        ft.remove(f);
                    }
                }
                ft.commitAllowingStateLoss();
            }
            // The list index is mirrored to a page index, as when the pager opens.
            final int page = isRTL ? listPosts.size() - 1 - pos : pos;
            lastPostPosition = page;
            // A commit runs later on the main thread, so the new adapter is set after a 200 ms
            // delay, once the removals have had time to run.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), listPosts, channel, showMore));
                    // Example: with 5 posts in RTL and pos 1, page is 3; the check is made on pos,
                    // and the page shown is the mirrored one.
                    if (pos < listPosts.size()) {
                        pager.setCurrentItem(page);
                    }
                    pager.getAdapter().notifyDataSetChanged();
                }
            }, 200);
        } else {
            // First opening: the layout becomes visible and a post ad is requested for this
            // opening only; closing removes it again.
            view_post_layout.setVisibility(View.VISIBLE);

            requestAdMobPost();

            final ViewPager pager = (ViewPager) this.findViewById(R.id.postPager);
            pager.setAdapter(new PostPagerAdapter(getSupportFragmentManager(), listPosts, channel, showMore));
            // The page gap is 10 dp, converted to pixels with the screen density.
            pager.setPageMargin((int) (10 * getScreenDensity()));
            pager.setPageMarginDrawable(R.color.page_margin_color);
            // The listener of an earlier opening is dropped, so one listener is left.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The page is recorded only when scrolling settles; selectPostPage must run
                    // before lastPostPosition is updated, because it compares the new page with
                    // the previous one.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        int position = pager.getCurrentItem();
                        selectPostPage(pager, position);
                        lastPostPosition = position;
                    }
                }
            });

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) pager.getLayoutParams();
            int height = getScreenHeightInPoints() - 100;
            if (height > 550) {
                height = 550;
            }
            p.height = (int) (height * getScreenDensity());

            // Example: with 5 posts, RTL and pos 0 give page 4; without RTL, a pos of 7 is clamped
            // to page 4.
            lastPostPosition = pos;
            if (isRTL) {
                lastPostPosition = listPosts.size() - 1 - lastPostPosition;
            }

            if (lastPostPosition >= listPosts.size()) {
                lastPostPosition = listPosts.size()-1;
            }

            // Page 0 is the adapter's default, so no move is needed for it.
            if (lastPostPosition > 0) {
                pager.setCurrentItem(lastPostPosition);
            }

            // Fade-in over 200 ms; the listener does nothing.
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view_post_layout.startAnimation(animation);
        }
    }

    /**
     * Fades the layout out over 200 ms, then tears the pager down; the v argument is not used, so
     * back presses pass null.
     */
    public void onClickClosePostPager(View v) {
        if (!isClosingPostPager) {
            final View view_post_layout = this.findViewById(R.id.view_post_layout);
            if (view_post_layout.getVisibility() == View.VISIBLE) {
                isClosingPostPager = true;

                Animation animation = new AlphaAnimation(1, 0);
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Teardown happens only after the fade ends: the layout is hidden, the
                        // adapter and PostFragments are dropped, the post ad is removed, and the
                        // list is cleared so nothing is saved for restore.
                        view_post_layout.setVisibility(View.GONE);
                        final ViewPager pager = (ViewPager) findViewById(R.id.postPager);
                        pager.setAdapter(null);
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        if (fragments != null && fragments.size() > 0) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            for (Fragment f : fragments) {
                                if (f instanceof PostFragment) {
                                    ft.remove(f);
                                }
                            }
                            ft.commitAllowingStateLoss();
                        }
                        removeAdViewPost();

                        listPosts = null;
                        channelOfPosts = null;
                        isClosingPostPager = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view_post_layout.startAnimation(animation);
            }
        }
    }

    /**
     * registeredFragments maps each page index to its live fragment; instantiateItem and
     * destroyItem keep it in step with the pages the ViewPager holds.
     */
    private class PostPagerAdapter extends FragmentStatePagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<>();
        ArrayList<PressPost> listPosts;
        PressChannel channel;
        boolean showMore;

        private PostPagerAdapter(FragmentManager fm, ArrayList<PressPost> listPosts, PressChannel channel, boolean showMore) {
            super(fm);
            this.listPosts = listPosts;
            this.channel = channel;
            this.showMore = showMore;
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager instead of an exception.
            return listPosts != null ? listPosts.size() : 0;
        }
        @Override
        public Fragment getItem(int position) {
            // Example: with 5 posts in RTL, page 0 shows list item 4; the fragment receives the
            // list index, not the page index.
            if (isRTL) {
                position = getCount() - 1 - position;
            }
            PressPost post = listPosts.get(position);
            return PostFragment.newInstance(post, channel, position, listPosts.size(), showMore);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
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
     * Only acts when the page really changed; after 100 ms it tells the new page's fragment it is
     * visible and the previous one it is hidden. Either fragment may be missing from
     * registeredFragments if the pager has not created it or has already destroyed it.
     */
    private void selectPostPage(final ViewPager pager, final int position) {
        if ((pager != null) && (position != lastPostPosition)) {
            // Captured now, because callers update lastPostPosition right after this call, before
            // the delayed task runs.
            final int previousPos = lastPostPosition;
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = null;
                    if (pager != null && pager.getAdapter() != null) {
                        fragment = ((PostPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
                        if (fragment != null) {
                            ((PostFragment) fragment).fragmentBecomeVisible();
                        }
                        fragment = ((PostPagerAdapter) pager.getAdapter()).getRegisteredFragment(previousPos);
                        if (fragment != null) {
                            ((PostFragment) fragment).fragmentBecomeHidden();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * In RTL, "left" moves to a higher page index. Updating lastPostPosition here makes the
     * listener's later idle callback see no change, so selectPostPage does not fire twice.
     */
    @Override
    public void onClickLeftPost() {
        final ViewPager pager = (ViewPager)this.findViewById(R.id.postPager);
        int position = pager.getCurrentItem();
        if (isRTL) {
            // The bound check stops at the last page, so no move past either end is attempted.
            if (position < pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(position + 1, true);
                selectPostPage(pager, position + 1);
                lastPostPosition = position + 1;
            }
        } else {
            if (position > 0) {
                pager.setCurrentItem(position - 1, true);
                selectPostPage(pager, position - 1);
                lastPostPosition = position - 1;
            }
        }
    }

    /**
     * Mirror of onClickLeftPost: in RTL, "right" moves to a lower page index.
     */
    @Override
    public void onClickRightPost() {
        final ViewPager pager = (ViewPager)this.findViewById(R.id.postPager);
        int position = pager.getCurrentItem();
        if (isRTL) {
            if (position > 0) {
                pager.setCurrentItem(position - 1, true);
                selectPostPage(pager, position - 1);
                lastPostPosition = position - 1;
            }
        } else {
            if (position < pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(position + 1, true);
                selectPostPage(pager, position + 1);
                lastPostPosition = position + 1;
            }
        }
    }

    /**
     * Tablets get 90 (leaderboard) when at least 728 by 700 points and 60 (full banner) otherwise;
     * phones use 50, the smart banner height compared against in onConfigurationChanged.
     */
    public int getAdmobHeight() {
        return onTablet ? (((getScreenWidthInPoints() >= 728) && (getScreenHeightInPoints() >= 700)) ? AdSize.LEADERBOARD.getHeight() : AdSize.FULL_BANNER.getHeight()) : 50;
    }

    private void requestAdMob() {
        // The call arrives 100 ms late, so the activity may already be finishing.
        if (isFinishing()) {
            return;
        }

        // A null or empty ID means no banner is created, and adView stays null.
        String identifier = model.getAdmobMediationID();
        if ((identifier != null) && (identifier.length() > 0)) {
            adView = new AdView(this);
            adView.setAdUnitId(identifier);
            if (onTablet) {
                if ((getScreenWidthInPoints() >= 728) && (getScreenHeightInPoints() >= 700)) {
                    adView.setAdSize(AdSize.LEADERBOARD);
                } else {
                    adView.setAdSize(AdSize.FULL_BANNER);
                }
            } else {
                // Same size rule as getAdmobHeight, so adViewHeight matches the size chosen here.
                adView.setAdSize(AdSize.SMART_BANNER);
            }
            adViewHeight = getAdmobHeight();

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
                    // The slide-in runs only when the layout is GONE, on the first load or after a
                    // rebuild, so later ad refreshes do not animate.
                    if (layout != null && layout.getVisibility() == View.GONE) {
                        layout.setVisibility(View.VISIBLE);
                        Animation slideAnim = AnimationUtils.loadAnimation(ActivityWithPostPager.this, R.anim.admob_slide_in);
                        layout.startAnimation(slideAnim);
                    }
                    adViewDidLoad = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {
                    FlurryAgent.logEvent("ADMOB-CLIC");
                }

                @Override
                public void onAdLeftApplication() {
                    FlurryAgent.logEvent("ADMOB-LEAVE");
                }
            });

            // Without the container, the view is dropped and no request is made.
            LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
            if (layout == null) {
                adView = null;
                return;
            }

            layout.addView(adView);
            Bundle bundle = new Bundle();
            // The background colour from resources is passed to the ad network as an extra.
            bundle.putString("color_bg", getString(R.string.admob_background_color));
            AdMobExtras extras = new AdMobExtras(bundle);
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtras(extras)
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            // A failure while building or loading the request leaves the banner area empty and
            // does not end the activity.
            try {
                AdRequest adRequest = builder.build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
            }
            layout.requestLayout();

        }
    }

    /**
     * Unlike the banner, this view is added to postAds only in onAdLoaded, so nothing is shown
     * until an ad arrives.
     */
    private void requestAdMobPost() {
        String identifier = model.getAdmobPublisherID();
        if ((identifier != null) && (identifier.length() > 0)) {
            adViewPost = new AdView(this);
            adViewPost.setAdUnitId(identifier);
            adViewPost.setAdSize(AdSize.FULL_BANNER);
            adViewPost.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.postAds);
                    if (layout != null && layout.getVisibility() == View.GONE) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    // Refreshed ads call onAdLoaded again; the flag makes sure the view is added
                    // and the placeholder hidden only once.
                    if(!adViewPostDidLoad) {
                        findViewById(R.id.ad_text).setVisibility(View.GONE);
                        layout.addView(adViewPost);
                        layout.setBackgroundColor(ContextCompat.getColor(ActivityWithPostPager.this, R.color.header_separator_color));
                        adViewPostDidLoad = true;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {
                    FlurryAgent.logEvent("ADMOB-CLIC");
                }

                @Override
                public void onAdLeftApplication() {
                    FlurryAgent.logEvent("ADMOB-LEAVE");
                }
            });

            // The ad_text placeholder shows while the ad loads and is hidden when the view is
            // added.
            findViewById(R.id.ad_text).setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("color_bg", getString(R.string.admob_background_color));
            AdMobExtras extras = new AdMobExtras(bundle);
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtras(extras)
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            try {
                AdRequest adRequest = builder.build();
                adViewPost.loadAd(adRequest);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Detaches the view only if it was added, then restores the white background and the
     * placeholder so the next opening starts from the same state.
     */
    private void removeAdViewPost() {
        if (adViewPost != null) {
            adViewPost.setAdListener(null);
            if (adViewPostDidLoad){
                LinearLayout layout = (LinearLayout) findViewById(R.id.postAds);
                layout.removeView(adViewPost);
                layout.setBackgroundColor(Color.WHITE);
                findViewById(R.id.ad_text).setVisibility(View.VISIBLE);
            }
            adViewPost.destroy();
            adViewPost = null;
            adViewPostDidLoad = false;
        }
    }

}
