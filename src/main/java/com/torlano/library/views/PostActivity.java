/*
 * Full-screen pager that shows one post per page from a list passed by intent, read from a file,
 * or restored from saved state, together with the channel it belongs to. In right-to-left mode
 * pager positions run in reverse list order, so swipes and the left and right buttons follow
 * reading direction. lastPosition holds the current pager position and is saved and restored with
 * it. Each settled page change tells the new page's fragment it is visible and the previous one
 * that it is hidden. On phones a banner ad is loaded into the admob_linear container shortly after
 * the pager is set up.
 */
package com.torlano.library.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Implements PostPagerInterface, whose onClickLeftPost and onClickRightPost are the arrow-button
 * callbacks defined below.
 */
public final class PostActivity extends ParentActivity implements PostPagerInterface{
	
	private static final String STATE_LIST_POSTS = "listPosts";
	private static final String STATE_EDITOR = "editor";
	private static final String STATE_CHANNEL = "channel";
	/**
	 * Saved value is a pager position, already in the reversed order when in right-to-left mode.
	 */
	private static final String STATE_LAST_POSITION = "post_last_position";
	private static final String STATE_MORE = "showMore";
	
	private ViewPager mPager;
	private ArrayList<PressPost> listPosts;
	private PressChannel channel;
	/**
	 * Current pager position, used both for restoring after recreation and as the "previous" page
	 * in selectPostPage.
	 */
	private int lastPosition = 0;
	private boolean showMore;
	private AdView adView;
	private boolean adViewDidLoad = false;
	
    /**
     * Pages are numbered by pager position; getItem converts them to list indexes.
     */
    private class PostPagerAdapter extends FragmentPagerAdapter {
    	/**
    	 * Fragments currently alive, keyed by pager position; used to notify pages of visibility
    	 * changes.
    	 */
    	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    	
        private PostPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return listPosts.size();
        }

        @Override
        public Fragment getItem(int position) {
        	// In right-to-left mode, page order is reversed: with 5 posts, pager position 0 shows
        	// list index 4 and position 4 shows index 0.
        	if (isRTL) {
        		position = getCount() - 1 - position;
        	}
            PressPost post = listPosts.get(position);
            // The fragment is given the list index, not the pager position, together with the
            // total count.
            return PostFragment.newInstance(post,channel,position,listPosts.size(),showMore);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an existing fragment instead of creating one; either
            // way it is recorded under this position.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The model must be loaded before the channel lookup below.
		if (!model.isLoaded()) {
			model.waitUntilLoaded();
		}
		// Saved state takes priority over the intent, so rotation or recreation keeps the list and
		// position the user was on.
		if (savedInstanceState!=null) {
			listPosts = savedInstanceState.getParcelableArrayList(STATE_LIST_POSTS);
			channel = 
					model.getChannelWithCode(
					savedInstanceState.getString(STATE_EDITOR),
					savedInstanceState.getString(STATE_CHANNEL)
					);
			lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION);
			showMore = savedInstanceState.getBoolean(STATE_MORE);
		} else {
			// The list comes either directly as a parcelable extra or as a serialized file named
			// by the "file" extra; with neither, the activity finishes below.
			if (getIntent().getExtras().get(STATE_LIST_POSTS)!=null) {
				listPosts = getIntent().getParcelableArrayListExtra(STATE_LIST_POSTS);
			} else if (getIntent().getExtras().get("file")!=null) {
				listPosts = (ArrayList<PressPost>)model.readSerializableFromFile(getIntent().getStringExtra("file"));
			} else {
				listPosts = null;
			}
			channel =
					model.getChannelWithCode(
							getIntent().getStringExtra(STATE_EDITOR),
							getIntent().getStringExtra(STATE_CHANNEL)
							);
			// The intent's "pos" is a list index; in right-to-left mode it is turned into a pager
			// position, so with 5 posts, pos 1 becomes 3.
			lastPosition = getIntent().getIntExtra("pos", 0);
			if (isRTL && listPosts!=null) {
				lastPosition = listPosts.size()-1-lastPosition;
			}
			showMore = getIntent().getBooleanExtra("more", false);
		}
		if (listPosts==null || listPosts.size()==0) {
			// A missing or empty list closes the activity without setting any layout, so mPager
			// stays null.
			finish();
		} else {
			setContentView(R.layout.activity_post);
			mPager=(ViewPager)findViewById(R.id.viewPager);
			mPager.setAdapter(new PostPagerAdapter(getSupportFragmentManager()));
			// 10 points of gap between pages, converted to pixels.
			mPager.setPageMargin((int)(10.0f * getScreenDensity()));
            mPager.setPageMarginDrawable(R.color.page_margin_color);
			mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
					// Acts only when a swipe has settled; selectPostPage must run before
					// lastPosition is updated, because it reads lastPosition as the previous page.
					if (state==ViewPager.SCROLL_STATE_IDLE) {
						int position = mPager.getCurrentItem();
						selectPostPage(position);
						lastPosition = position;
					}
				}
			});
			// Clamps the position into range: with 5 posts, 7 becomes 4 and -1 becomes 0; 0 needs
			// no call because the pager already starts there.
			if (lastPosition>=listPosts.size()) {lastPosition = listPosts.size() - 1;};
			if (lastPosition<0) {lastPosition = 0;}
			if (lastPosition>0) {mPager.setCurrentItem(lastPosition);}
			// Ads are requested only on phones, 100 ms after setup.
			if (!onTablet) {
	    		new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						requestAdMob();
					}
	    		}, 100);
	    	}
		}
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
		if (adView!=null) adView.resume();
	}
	@Override
	protected void onPause() {
		if (adView!=null) adView.pause();
		super.onPause();
	}
	
	public void onClickClose(View v) {
		finish();
	}
	
	private void selectPostPage(final int position) {
		// Returns at once when the position has not changed; the button handlers set lastPosition
		// themselves, so the idle scroll event that follows their animation finds no change and
		// does not notify twice.
		if (mPager!=null && position!=lastPosition) {
			// Captured now because lastPosition is overwritten right after this call, before the
			// delayed runnable runs.
			final int previousPos = lastPosition;
			mPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPager!=null && mPager.getAdapter()!=null)
					{
						// Either fragment may not be instantiated yet or may already be destroyed;
						// a null lookup is skipped.
						Fragment fragment = ((PostPagerAdapter)mPager.getAdapter()).getRegisteredFragment(position);
						if (fragment!=null)
							((PostFragment)fragment).fragmentBecomeVisible();
						Fragment fragment2 = ((PostPagerAdapter)mPager.getAdapter()).getRegisteredFragment(previousPos);
						if (fragment2!=null)
							((PostFragment)fragment2).fragmentBecomeHidden();
					}
				}
			}, 100);
		}
	}
	
	@Override
	public void onClickLeftPost() {
		int position = mPager.getCurrentItem();
		// In right-to-left mode the left button moves to the next pager position; otherwise it
		// moves to the previous one, within bounds.
		if (isRTL) {
			if (position<mPager.getAdapter().getCount()-1) {
				mPager.setCurrentItem(position+1, true);
                selectPostPage(position+1);
				lastPosition = position+1;
			}
		} else {
			if (position>0) {
				mPager.setCurrentItem(position-1, true);
                selectPostPage(position-1);
				lastPosition = position-1;
			}
		}
	}
	@Override
	public void onClickRightPost() {
		int position = mPager.getCurrentItem();
		// Mirror of onClickLeftPost: in right-to-left mode right means the previous pager
		// position.
		if (isRTL) {
			if (position>0) {
				mPager.setCurrentItem(position-1, true);
                selectPostPage(position-1);
				lastPosition = position-1;
			}
		} else {
			if (position<mPager.getAdapter().getCount()-1) {
				mPager.setCurrentItem(position+1, true);
                selectPostPage(position+1);
				lastPosition = position+1;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPager!=null) {
			// Moves the pager back to lastPosition 500 ms after the configuration change.
			mPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPager!=null)
						mPager.setCurrentItem(lastPosition,true);
				}
			}, 500);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putParcelableArrayList(STATE_LIST_POSTS, listPosts);
		// The channel is stored as its editor and ident pair and rebuilt with getChannelWithCode
		// in onCreate.
		outstate.putString(STATE_EDITOR, channel!=null?channel.getEditor():null);
		outstate.putString(STATE_CHANNEL, channel!=null?channel.getIdent():null);
		outstate.putBoolean(STATE_MORE,showMore);
		outstate.putInt(STATE_LAST_POSITION, lastPosition);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish, so the closing uses the scale-back animations.
		overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the listener, removes the view from its container and destroys it before the
		// activity is torn down.
		if (adView!=null) {
			adView.setAdListener(null);
			LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
			admobLinear.removeView(adView);
			adView.destroy();
			adView = null;
			adViewDidLoad = false;
		}
		super.onDestroy();
	}

	private void requestAdMob() {
    	// Skipped when the activity is already finishing, for example when the 100 ms delay ends
    	// after an empty list closed it.
    	if (!isFinishing()) {
    		String identifier = model.getAdmobPublisherID();
    		// A null or empty publisher ID means no ad view is created.
    		if (identifier!=null && identifier.length()>0) {
        		adView = new AdView(this);
    		    adView.setAdUnitId(identifier);
    		    adView.setAdSize(AdSize.SMART_BANNER);
    		    adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
						// The container is revealed with a slide-in only the first time it goes
						// from GONE to visible; later loads just refresh the banner.
						if (admobLinear!=null && admobLinear.getVisibility() == View.GONE) {
							admobLinear.setVisibility(View.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(PostActivity.this, R.anim.admob_slide_in);
							admobLinear.startAnimation(animation);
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
    		    LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
    		    if (admobLinear==null) {
    		    	// Without a container the ad view is dropped before any request is made.
    		    	adView = null;
    		    } else {
            		admobLinear.addView(adView);
        		    // Create an ad request.
            		Bundle extras = new Bundle();
	            	// Passes the banner background color from a string resource to AdMob as a
	            	// network extra.
	            	extras.putString("color_bg", getString(R.string.admob_background_color));
	            	AdMobExtras admobExtras = new AdMobExtras(extras);
        		    AdRequest.Builder builder;
        		    builder = new AdRequest.Builder()
        		    			.addNetworkExtras(admobExtras)
        		    			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        		    			;
        		    // Start loading the ad in the background.
        		    try {
        		    	AdRequest adRequest = builder.build();
            		    adView.loadAd(adRequest);
    		    	} catch (Exception e) {
    		    		
    		    	}
    		    }
    		}
    	}
	}
}
