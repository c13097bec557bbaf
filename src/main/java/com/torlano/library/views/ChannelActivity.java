/*
 * Shows the channels of one editor as swipeable pages, one fragment per channel, using the tablet
 * or phone fragment class depending on onTablet. onCreate looks up the editor from saved state or
 * the launching intent, loads its channels and picks a starting page, and finishes at once if any
 * of these is missing. lastPosition holds the pager index of the visible page and is mirrored when
 * isRTL is set. The adapter keeps a map of live fragments by position, so page changes can tell
 * the new page it became visible and the old one it became hidden. finish sends a
 * "favorites_updated" broadcast when didChangeSelection was called.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public final class ChannelActivity extends ActivityWithPostPager implements PostPagerInterface {

    private static final String STATE_EDITOR = "editor";
    private static final String STATE_LAST_POSITION = "channel_last_position";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_EDITOR = "editor";

    /**
     * Null until the layout is set, and reset to null in onDestroy; every delayed runnable checks
     * it before use.
     */
    private ViewPager mPager;
    private PressEditor editor;
    private ArrayList<PressChannel> channels;

    /**
     * Pager index, not channel index: in RTL, pager index 0 holds the last channel.
     */
    private int lastPosition = 0;

    /**
     * Set only through didChangeSelection() and read in finish to decide whether to broadcast.
     */
    private boolean didChangeSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wait until the loading finish before doing anything
        if (!model.isLoaded()) {
            // The editor and channel lookups below need the model's data, so this blocks until
            // loading is done.
            model.waitUntilLoaded();
        }

        // Get the subject to display
        String editorCode = null;
        String channelCode = null;
        // On restore only the editor code is read, and the channel code stays null; the page comes
        // from STATE_LAST_POSITION instead.
        if (savedInstanceState != null) {
            editorCode = savedInstanceState.getString(STATE_EDITOR);
        } else {
            editorCode = getIntent().getStringExtra(EXTRA_EDITOR);
            channelCode = getIntent().getStringExtra(EXTRA_CHANNEL);
        }
        // Each failure branch finishes without calling setContentView, so mPager stays null.
        if (editorCode == null) {
            finish();
        } else {
            editor =  model.getEditorWithCode(editorCode);
            if (editor == null) {
                finish();
            } else {
                channels = model.getChannelsOfEditor(editor);

                boolean displayChannels = channels != null && channels.size() != 0;
                if (!displayChannels) {
                    finish();
                } else {
                    setContentView(R.layout.activity_channel);

                    mPager = (ViewPager) findViewById(R.id.viewPager);
                    mPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager()));
                    // 10 dp converted to pixels. For example, a density of 2.0 gives a 20 px
                    // margin.
                    mPager.setPageMargin((int) (10 * getScreenDensity()));
                    mPager.setPageMarginDrawable(R.color.page_margin_color);
                    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // Notifies only when a scroll has settled. selectPage compares against
                            // the old lastPosition, so it must run before lastPosition is updated.
                            if (state == ViewPager.SCROLL_STATE_IDLE) {
                                int position = mPager.getCurrentItem();
                                selectPage(position);
                                lastPosition = position;
                            }
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}

                        @Override
                        public void onPageSelected(int position) {}
                    };
                    mPager.addOnPageChangeListener(pageChangeListener);
                    if (savedInstanceState != null) {
                        // Without the key, the default is the first visible channel: the last
                        // pager index in RTL, otherwise 0. The saved value is already a pager
                        // index, so it is not mirrored again.
                        lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, isRTL ? channels.size() - 1 : 0);
                    } else {
                        lastPosition = 0;
                        if (channelCode != null) {
                            // Turns the requested channel ident into its channel index. If no
                            // channel matches, the index stays 0.
                            for (int i = 0; i < channels.size(); i++) {
                                if (channelCode.equals(channels.get(i).getIdent())) {
                                    lastPosition = i;
                                    break;
                                }
                            }
                        }
                        // Maps a channel index to a pager index, the inverse of the mirroring in
                        // getItem. For example, with 5 channels, channel 1 becomes page 5 - 1 - 1
                        // = 3.
                        if (isRTL) {
                            lastPosition = channels.size() - lastPosition - 1;
                        }
                    }
                    // Clamps a restored position that may be out of range if the channel list
                    // shrank since it was saved.
                    if (lastPosition >= channels.size()) {
                        lastPosition = channels.size() - 1;
                    }
                    if (lastPosition < 0) {
                        lastPosition = 0;
                    }
                    // Page 0 is the pager's default, so the pager is moved only for a later page.
                    if (lastPosition > 0) {
                        mPager.setCurrentItem(lastPosition);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The 100 ms delay gives the pager time to instantiate the current page. If its fragment
        // is still not registered, nothing is notified.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPager != null && mPager.getAdapter() != null) {
                    Fragment fragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(lastPosition);
                    if (fragment != null) {
                        // The cast must match the class created in getItem; both choose by
                        // onTablet.
                        if (onTablet) {
                            ((ChannelFragmentTablet)fragment).fragmentBecomeVisible();
                        } else {
                            ((ChannelFragment)fragment).fragmentBecomeVisible();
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickClose(View v) {
        finish();
    }

    /**
     * Does nothing when position equals lastPosition. previousPos is captured now because callers
     * overwrite lastPosition before the runnable runs 100 ms later.
     */
    private void selectPage(final int position) {
        if (mPager != null && position != lastPosition) {
            final int previousPos = lastPosition;
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null && mPager.getAdapter() != null) {
                        Fragment fragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(position);
                        if (fragment != null) {
                            if (onTablet) {
                                ((ChannelFragmentTablet) fragment).fragmentBecomeVisible();
                            } else {
                                ((ChannelFragment) fragment).fragmentBecomeVisible();
                            }
                        }
                        Fragment lastFragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(previousPos);
                        if (lastFragment != null) {
                            if (onTablet) {
                                ((ChannelFragmentTablet) lastFragment).fragmentBecomeHidden();
                            } else {
                                ((ChannelFragment) lastFragment).fragmentBecomeHidden();
                            }
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * In RTL the left button moves to a higher pager index. Because selectPage runs and
     * lastPosition is updated here, the later idle-scroll callback sees no change and does not
     * notify a second time.
     */
    public void onClickLeftButton(View v) {
        int position = mPager.getCurrentItem();
        if (isRTL) {
            // Bounds check keeps the target within 0 to getCount() - 1; at the edge a tap does
            // nothing.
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
     * Mirror of onClickLeftButton: in RTL the right button moves to a lower pager index.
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPager != null) {
            // After the layout changes, jumps back to lastPosition without animation and forces a
            // scroll update, so the pager is not left between pages.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the editor ident and the page are saved; the channel list is fetched again from the
        // model in onCreate.
        outState.putString(STATE_EDITOR, editor.getIdent());
        outState.putInt(STATE_LAST_POSITION, lastPosition);
    }

    public void didChangeSelection() {
        didChangeSelection = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {

        if (didChangeSelection) {
            //send broadcast
            Intent broadIntent = new Intent();
            broadIntent.setAction("favorites_updated");
            // Sent through the application context, so it reaches any receiver registered for this
            // action.
            model.getAppContext().sendBroadcast(broadIntent);
        }

        super.finish();
        // Must follow super.finish so the closing uses the scale-back animations.
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);
    }


    @Override
    protected void onDestroy() {
        if (mPager != null) {
            // Detaching the adapter lets the pager release its fragments. Nulling mPager turns any
            // pending delayed runnable into a no-op.
            mPager.setAdapter(null);
            mPager = null;
        }
        super.onDestroy();
    }


    private class ChannelPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps pager position to the fragment currently instantiated for it. Entries are removed
         * in destroyItem, so lookups for pages outside the pager's kept range return null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        private ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Mirrors the pager index in RTL, e.g. with 4 channels page 0 shows channel 3. The
            // fragment receives the channel index and the total count.
            if (isRTL) {
                position = channels.size() - 1 - position;
            }
            PressChannel channel = channels.get(position);

            return onTablet ?
                ChannelFragmentTablet.newInstance(
                    channel.getEditor(),
                    channel.getIdent(),
                    position,
                    channels.size()
                )
            :
                ChannelFragment.newInstance(
                    channel.getEditor(),
                    channel.getIdent(),
                    position,
                    channels.size()
                );
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        // Here we can finally safely save a reference to the created
        // Fragment, no matter where it came from (either getItem() or
        // FragmentManager).
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super.destroyItem so getRegisteredFragment never returns a fragment
            // being torn down.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
