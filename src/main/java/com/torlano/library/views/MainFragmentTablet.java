/*
 * Shows one category page of the tablet layout as columns of fixed-width blocs. The favorites
 * category shows a feed of pushed posts; every other category shows one bloc per editor, listing
 * its channels with each channel's last post. Each rebuild fills a fresh RelativeLayout in an
 * AsyncTask and swaps it in for content when done, and requestedUpdateCycle and activeUpdateCycle
 * let superseded builds be dropped. Broadcast receivers registered in onCreate and unregistered in
 * onDestroy trigger these rebuilds or deferred reloads of pushed posts. Images load only when
 * their view enters the scroll viewport, one ad bloc is reserved at the top of the last column and
 * filled when the ad loads, and a configuration change reflows the existing blocs through
 * updateBlocs.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * model, isRTL and isStarted are not declared in this class, so they are inherited; isRTL mirrors
 * the category order, the bloc margins and the side-by-side column rules throughout.
 */
public final class MainFragmentTablet extends ParentFragment {

	/**
	 * Post and group blocs get ids BASE_ID + index, and RelativeLayout rules refer to those ids.
	 * The single ad bloc always uses PUB_ID, so 1002 or more blocs would give an id that collides
	 * with it.
	 */
	private static final int BASE_ID = 1000;
	/**
	 * getAdBloc and updateBlocs find the ad bloc by this id, not by its position in blocs.
	 */
	private static final int PUB_ID = 2001;

	private ScrollView scroll;
	private RelativeLayout content;
	private TextView emptyText;

	private PressCategory category;
	private boolean isCategoryFavoris;
	private boolean isCategoryLocation;
	/**
	 * Index into model.categories after RTL mirroring. Index 0 turns the left top-bar button into
	 * the channel-selection opener, and the last index hides the right button.
	 */
	private int posMenu;
	
	/**
	 * Column count of the current layout, or 0 when there is none; updateBlocs reflows only when
	 * the count derived from the screen width differs from it.
	 */
	private int lastNbCol = 0;
	/**
	 * Scroll offset at the last image-visibility pass, not at every scroll event; it is saved in
	 * onSaveInstanceState and rescaled on a configuration change.
	 */
	private int lastScrollY = 0;
	/** Removed from the window's observer when the view is destroyed. */
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	/**
	 * Set when a favorites reload was wanted while the page was hidden or stopped. Only a
	 * successful updatePushedPosts clears it, so a failed reload is retried at the next onStart or
	 * visibility change.
	 */
	private boolean shouldUpdatePushedPosts = false;
	/**
	 * Epoch milliseconds of the last reload started by a push broadcast, used for the one-minute
	 * throttle.
	 */
	private long lastPushTime = 0;
	
	/**
	 * Blocs in build order, including the ad bloc; updateBlocs replays this order to reflow the
	 * columns.
	 */
	private ArrayList<RelativeLayout> blocs;
	/**
	 * Every ImageView whose bitmap is fetched lazily, each tagged with an ImageViewInfo.
	 */
	private ArrayList<ImageView> images;
	private OnClickListener editorOnClickListenener;
	private OnClickListener channelOnClickListenener;
	private OnClickListener postOnClickListenener;
	private OnClickListener blocOnClickListenener;
	private boolean viewCreated;

	private ImageLoader imageLoader;

	/**
	 * Incremented by each add*BlocsAsync call. A build whose captured cycle no longer matches it
	 * stops early, and its result is dropped.
	 */
	private int requestedUpdateCycle;
	/**
	 * Cycle of the build now on screen. When it differs from requestedUpdateCycle, a build is
	 * pending or was dropped, and onConfigurationChanged answers by rebuilding.
	 */
	private int activeUpdateCycle;

	/**
	 * Mirrors the last distinct value passed to setMenuVisibility and decides whether reloads run
	 * now or are deferred.
	 */
	private boolean fragmentVisible;
	private ArrayList<ListChannelsForm> groups;
	private ArrayList<PressPost> posts;

	private BroadcastReceiver modelLoadedReceiver;
	private BroadcastReceiver listChannelsUpdatedReceiver;
	private BroadcastReceiver favoritesUpdatedReceiver;
	private BroadcastReceiver pushReceiver;
	
	/**
	 * Medium-rectangle AdView; requestAdMobBloc creates it only while this is null, and
	 * onDestroyView or removeBlocs destroy it and reset the field.
	 */
	private AdView adViewBloc;

	/**
	 * The position is stored under "pos" so that onCreate can read it back when the fragment is
	 * recreated from its arguments.
	 */
	public static MainFragmentTablet newInstance(int pos) {
		MainFragmentTablet fragment = new MainFragmentTablet();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		fragment.setArguments(args);
		return fragment;
	}

	public MainFragmentTablet() {
		lastNbCol = 0;
		viewCreated = false;
		requestedUpdateCycle = 0;
		activeUpdateCycle = 0;
		fragmentVisible = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With RTL the categories are mirrored: with 5 categories, position 0 maps to index 4 and
		// position 4 maps to index 0.
		posMenu = getArguments().getInt("pos");
		if (isRTL)
			posMenu = model.categories.size() - 1 - posMenu;
		category = model.categories.get(posMenu);

		// The category code alone selects the mode. "favoris" shows the pushed-post feed, every
		// other code shows editor blocs, and only "gps" also rebuilds on user location broadcasts.
		isCategoryFavoris = "favoris".equals(category.getCode());
		isCategoryLocation = "gps".equals(category.getCode());

		// content update
		if (!model.isLoaded()) {
			// Before model is loaded
			modelLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts can arrive before onCreateView has set content and emptyText, or
					// after the view is gone; both are ignored. If the model is already loaded
					// when onCreateView runs, onCreateView does the loading itself.
					if (!isAdded() || !viewCreated)
						return;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Update content view
							if (isCategoryFavoris) {
								// Category favoris
								model.getPushedPosts(new Model.PostArrayCompletion() {
									@Override
									public void onComplete(ArrayList<PressPost> postArray) {
										posts = postArray;
										updateEmptyText();
										addPostBlocsAsync(posts);

										// A null list, or a reload requested by the model,
										// triggers a network fetch after the cached posts are
										// shown.
										if (posts == null || model.shouldReloadPushedPosts()) {
											updatePushedPosts();
										}

									}
								});
							} else {
								// Category editors
								groups = model.getEditorsAndChannelsOfCategory(category);
								addChannelBlocsAsync(groups);
							}

							updateEmptyText();
						}
					});
				}
			};
			// Registered only when the model was not loaded at creation; otherwise onCreateView
			// builds the content directly.
			IntentFilter filter = new IntentFilter("model_loaded");
			getActivity().registerReceiver(modelLoadedReceiver, filter);
		}

		// List channels updated
		if (!isCategoryFavoris) {
			listChannelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!isAdded())
						return;

					getActivity().runOnUiThread(new Runnable() {
						// "last_posts_updated" keeps the current groups and only rebuilds the
						// blocs, so each channel row picks up its new last post. The other actions
						// fetch the groups again first.
						public void run() {
							// Update content view
							if (!intent.getAction().equals("last_posts_updated")) {
								groups = model.getEditorsAndChannelsOfCategory(category);
								updateEmptyText();
							}

							addChannelBlocsAsync(groups);
						}
					});
				}
			};
			IntentFilter filter = new IntentFilter("list_channels_updated");
			filter.addAction("last_posts_updated");
			filter.addAction("languages_updated");
			if (isCategoryLocation) {
				filter.addAction("user_location_updated");
			}
			getActivity().registerReceiver(listChannelsUpdatedReceiver, filter);
		}
		
		// Favorites updated
		if (isCategoryFavoris) {
			favoritesUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!isAdded())
						return;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// A hidden page defers the reload; setMenuVisibility or onStart runs
							// it later because the flag is set.
							if (fragmentVisible) {
								updatePushedPosts();
							}
							else {
								shouldUpdatePushedPosts = true;
							}
							
						}
					});
				}
			};
			IntentFilter filter = new IntentFilter("favorites_updated");
			getActivity().registerReceiver(favoritesUpdatedReceiver, filter);
		}
		
		// Push update
		if (isCategoryFavoris) {
			pushReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!isAdded())
						return;

					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							Bundle extras = intent.getExtras();
							if (extras != null) {
								String channel = extras.getString("channel");
								String editor = extras.getString("editor");
								
								// Only pushes that name both a channel and an editor count; any
								// other push is ignored entirely.
								if (channel != null && channel.length() > 0 && editor != null && editor.length() > 0) {
									if (fragmentVisible && isStarted) {
										long now = (new Date()).getTime();
										// Throttle example: a push at 0 s reloads, a push at 30 s
										// is dropped without setting the deferred flag, and a push
										// at 61 s reloads again.
										if (now > lastPushTime + 60 * 1000) { // At most one reload per minute
											lastPushTime = now;
											updatePushedPosts();
										}
									}
									else {
										shouldUpdatePushedPosts = true;										
									}
								}
							}							
						}
					});
				}
			};
			IntentFilter filter = new IntentFilter("push_received");
			getActivity().registerReceiver(pushReceiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_tablet, container, false);

		scroll = (ScrollView) view.findViewById(R.id.main_scroll);

		content = (RelativeLayout) view.findViewById(R.id.news_content);
		// Bottom padding is (getAdmobHeight() + 10) scaled by density, e.g. (50 + 10) * 2 = 120
		// px. onPostExecute copies it onto every rebuilt container, and onConfigurationChanged
		// recomputes it.
		content.setPadding(
				content.getPaddingLeft(), 
				content.getPaddingTop(), 
				content.getPaddingRight(), 
				(int) ((((MainActivity) getActivity()).getAdmobHeight() + 10) * getScreenDensity()));

		if (isCategoryFavoris) {

			// OnClickListener of a post part of favorites flow
			blocOnClickListenener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Post blocs carry a BlocInfo whose pos is the post's index in posts, so
						// the pager opens the whole feed at the clicked post. Exceptions, such as
						// from a null activity, are swallowed.
						BlocInfo info = (BlocInfo) v.getTag();
						if (info != null && info.post != null) {
							((MainActivity) getActivity()).presentPostPager(posts, null, info.pos, true);
						}
					}
					catch (Exception e){
					}
				}
			};


			// When the model is not loaded yet, modelLoadedReceiver performs this same load later.
			if (model.isLoaded()) {
				model.getPushedPosts(new Model.PostArrayCompletion() {
					@Override
					public void onComplete(ArrayList<PressPost> postArray) {
						posts = postArray;
						updateEmptyText();
						addPostBlocsAsync(posts);

						if (posts == null || model.shouldReloadPushedPosts()) {
							updatePushedPosts();
						}
					}
				});
			}
		}
		else {
			// OnClickListener of the block of an editor
			editorOnClickListenener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The tag is the group that addChannelBlocs set on the banner container.
						ListChannelsForm group = (ListChannelsForm) v.getTag();
						if (group != null) {
							PressEditor editor = group.getEditor();
							if (editor != null) {
								if (isAdded()) {
									Intent intent = new Intent(getActivity(), ChannelActivity.class);
									intent.putExtra("editor", editor.getIdent());
									// The channel screen opens on the editor's first channel when
									// the group has any.
									if (group.getListChannel() != null && group.getListChannel().size() > 0) {
										PressChannel channel = group.getListChannel().get(0);
										intent.putExtra("channel", channel.getIdent());
									}
									getActivity().startActivity(intent);
									getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
								}
							}
						}
					}
					catch (Exception e){
					}
				}
			};

			// OnClickListener of the block of a channel
			channelOnClickListenener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						PressChannel c = (PressChannel) v.getTag();
						if (c != null) {
							if (isAdded()) {
								Intent intent = new Intent(getActivity(), ChannelActivity.class);
								intent.putExtra("editor", c.getEditor());
								intent.putExtra("channel", c.getIdent());
								getActivity().startActivity(intent);
								getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
							}
						}
					}
					catch (Exception e){
					}
				}
			};

			postOnClickListenener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The row tag is a PostTag. When the channel has a last post, that post
						// opens alone in the pager; otherwise the channel screen opens.
						PostTag postTag = (PostTag) v.getTag();

						if (postTag != null && postTag.post != null)
						{
							ArrayList<PressPost> array = new ArrayList<PressPost>();
							array.add(postTag.post);
							((MainActivity) getActivity()).presentPostPager(array, postTag.channel, 0, true);
						}
						else {
							if (postTag != null && postTag.channel != null) {
								if (isAdded()) {
									Intent intent = new Intent(getActivity(), ChannelActivity.class);
									intent.putExtra("editor", postTag.channel.getEditor());
									intent.putExtra("channel", postTag.channel.getIdent());
									getActivity().startActivity(intent);
									getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
								}
							}
						}
					}
					catch (Exception e){
					}
				}
			};

			// Update content view
			if (model.isLoaded()) {
				// Category Editors
				groups = model.getEditorsAndChannelsOfCategory(category);
				addChannelBlocsAsync(groups);
			}
		}

		// Set scroll position
		if (savedInstanceState != null) {
			// A saved offset takes precedence over the in-memory one. A positive offset is applied
			// at once, before any bloc build has finished.
			lastScrollY = savedInstanceState.getInt("lastScrollY", 0);
		}
		if (lastScrollY > 0) {
			scroll.scrollTo(0, lastScrollY);
		}

		// Manage scroll
		final float density = getScreenDensity();

		// The image list is scanned only after the scroll has moved more than 20 dp from the last
		// checked offset, e.g. 40 px at density 2.
		scroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollY = scroll.getScrollY();

				if (Math.abs(scrollY - lastScrollY) > (int) (20 * density)) {
					updateBlocImages();
					lastScrollY = scrollY;
				}
			}
		});

		// Setup top bar
		((TextView) view.findViewById(R.id.appName)).setText(model.getAppName().toUpperCase());

		((TextView) view.findViewById(R.id.catName)).setText(category.getTitle());

		// Setup top bar left button
		TextView leftArrow = (TextView) view.findViewById(R.id.leftArrow);
		TextView leftTitle = (TextView) view.findViewById(R.id.leftTitle);
		// On the first category the left button loses its arrow and becomes the R.string.modify
		// action that opens channel selection; elsewhere it shows the previous category's short
		// title.
		if (posMenu == 0) {
			leftArrow.setText("");
			leftArrow.setPadding(
					leftArrow.getPaddingLeft(), 
					leftArrow.getPaddingTop(), 
					0, 
					leftArrow.getPaddingBottom());
			leftTitle.setText(R.string.modify);
			leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		} else {
			leftTitle.setText(model.categories.get(posMenu - 1).getShortTitle());
		}

		OnClickListener leftClickListener = new OnClickListener() {
			public void onClick(View v) {
				if (posMenu == 0)
					((MainActivity) getActivity()).openSelectChannel(true);
				else
					((MainActivity) getActivity()).onClickLeftButton(v);
			}
		};
		leftArrow.setOnClickListener(leftClickListener);
		leftTitle.setOnClickListener(leftClickListener);

		// Setup top bar right button
		TextView rightArrow = (TextView) view.findViewById(R.id.rightArrow);
		TextView rightTitle = (TextView) view.findViewById(R.id.rightTitle);
		// The last category has no next one, so both right-side views are hidden and get no
		// listener.
		if (posMenu >= model.categories.size() - 1) {
			rightArrow.setVisibility(View.GONE);
			rightTitle.setVisibility(View.GONE);
		} else {
			rightTitle.setText(model.categories.get(posMenu + 1).getShortTitle());

			OnClickListener rightClickListener = new OnClickListener() {
				public void onClick(View v) {
					((MainActivity) getActivity()).onClickRightButton(v);
				}
			};
			rightArrow.setOnClickListener(rightClickListener);
			rightTitle.setOnClickListener(rightClickListener);
		}
		
		// Empty text view
		emptyText = (TextView) view.findViewById(R.id.empty_text);
		// Shows the loading text while the model is not loaded yet.
		updateEmptyText();
		
		// Set last, so that modelLoadedReceiver acts only once every view field above is assigned.
		viewCreated = true;
		return view;
	}

	@Override
	public void onDestroyView() {
		// The listener is kept in a field because removal needs the same instance.
		scroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

		// Ad teardown matches removeBlocs: drop the listener, detach the view from its bloc, then
		// destroy it.
		if (adViewBloc != null) {
			adViewBloc.setAdListener(null);
			if (adViewBloc.getParent() != null) {
				RelativeLayout parent = (RelativeLayout)adViewBloc.getParent();
				parent.removeView(adViewBloc);
			}
			adViewBloc.destroy();
			adViewBloc = null;
		}
		
		// Resetting lastNbCol makes the next layout count as new, and a false viewCreated stops
		// modelLoadedReceiver from touching views.
		lastNbCol = 0;
		viewCreated = false;
		super.onDestroyView();
	}

	// ------------------------------
	// UPDATE EMPTY TEXT VIEW
	// ------------------------------
	private void updateEmptyText() {
		// There are three states. While the model is not loaded, the loading text shows. Once it
		// is loaded, favorites shows R.string.aucun_article unless posts has entries, and editor
		// categories show R.string.aucune_source unless groups has entries.
		if (model.isLoaded()) {
			if (isCategoryFavoris) {
				emptyText.setText(R.string.aucun_article);
				emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
			} else {
				emptyText.setText(R.string.aucune_source);
				emptyText.setVisibility(groups != null && groups.size() > 0 ? View.GONE : View.VISIBLE);
			}
		}
		else {
			emptyText.setText(R.string.loading_in_progress);
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------
	// UPDATE PUSHED POSTS WHEN FAVORITES UPDATED
	// ------------------------------

	private void updatePushedPosts() {
		model.get_pushed_posts_api(new Model.RequestHandler() {
			@Override
			public void onComplete(int error, Object o) {
				// Errors and null results change nothing, so shouldUpdatePushedPosts stays set for
				// a later retry. A result replaces posts and rebuilds the feed.
				if (error == 0 && o != null && isAdded()) {
					posts = (ArrayList<PressPost>) o;
					updateEmptyText();
					addPostBlocsAsync(posts);
					shouldUpdatePushedPosts = false;
				}
			}
		});
	}

	// ------------------------------
	// FLOW SCREEN: ADD POST BLOCS, FAVORITES ONLY
	// -----------------------------

	private void addPostBlocsAsync(ArrayList<PressPost> newPostsArray) {
		// The counter moves before the isAdded check, so even a build that never starts
		// invalidates any build still running.
		requestedUpdateCycle++;

		if (!isAdded())
			return;

		((MainActivity) getActivity()).startLoading();

		(new AsyncTask<Void, Void, String>() {

			ArrayList<RelativeLayout> blocsArray;
			ArrayList<ImageView> imagesArray;
			ArrayList<PressPost> postsArray;
			int localUpdateCycle;
			RelativeLayout relative;
			Activity activity;

			protected void onPreExecute() {
				super.onPreExecute();

				// The list is copied on the UI thread, so a later reassignment of posts cannot
				// change what the background pass iterates.
				localUpdateCycle = requestedUpdateCycle;
				blocsArray = new ArrayList<RelativeLayout>();
				imagesArray = new ArrayList<ImageView>();
				postsArray = newPostsArray != null ? new ArrayList<PressPost>(newPostsArray) : new ArrayList<PressPost>();
				// The new container is created here on the UI thread, filled in doInBackground
				// while detached, and attached only in onPostExecute.
				relative = new RelativeLayout(getActivity());
				activity = getActivity();
			}

			@Override
			protected String doInBackground(Void... params) {

				addPostBlocs(localUpdateCycle, postsArray, relative, blocsArray, imagesArray);
				return null;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Results of superseded builds, or of a fragment that is no longer added, are
				// discarded; stopLoading still runs below, so every startLoading is paired.
				if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
					relative.setPadding(
							content.getPaddingLeft(), 
							content.getPaddingTop(), 
							content.getPaddingRight(), 
							content.getPaddingBottom());
					// The old container's params are cast to LinearLayout.LayoutParams and reused
					// unchanged for the replacement, in the same parent.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();

					ViewGroup parent = (ViewGroup) content.getParent();
					parent.removeView(content);
					content = null;
					parent.addView(relative, params);

					content = relative;
					blocs = blocsArray;
					images = imagesArray;
					// Marks this build as the one on screen, which onConfigurationChanged checks.
					activeUpdateCycle = localUpdateCycle;

					if (fragmentVisible) {
						updateBlocImagesAsync();
					}

					// An ad already attached to the previous ad bloc is moved into the new one. An
					// ad still loading is placed later by onAdLoaded, which looks up the ad bloc
					// again.
					if (adViewBloc != null) {
						if (adViewBloc.getParent() != null) {
							((RelativeLayout)adViewBloc.getParent()).removeView(adViewBloc);
							RelativeLayout blocAd = getAdBloc();
							if (blocAd != null) {
								blocAd.removeAllViews();
								blocAd.addView(adViewBloc);
								ViewGroup.LayoutParams pAd = adViewBloc.getLayoutParams();
								pAd.width = LayoutParams.MATCH_PARENT;
								pAd.height= LayoutParams.MATCH_PARENT;
								blocAd.requestLayout();
							}
						}
					}
					else {
						// An ad is requested only when the smallest width exceeds 600, the same
						// test the builders use before reserving an ad bloc.
						if (getSmallestWidthInPoints() > 600) {
							requestAdMobBloc();
						}						
					}					
				}

				((MainActivity) activity).stopLoading();
			}
		})
		
		.execute((Void) null, (Void) null, (Void) null);
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	private void addPostBlocs(int localUpdateCycle, ArrayList<PressPost> postsArray, RelativeLayout relative, ArrayList<RelativeLayout> blocsArray, ArrayList<ImageView> imagesArray) {
		// Runs on the AsyncTask's background thread; a null activity means the fragment is
		// detached, and nothing is built.
		ParentActivity activity = (ParentActivity) getActivity();
		if (activity == null)
			return;

		LayoutInflater inflater = activity.getLayoutInflater();
		int screenWidth = activity.getScreenWidthInPoints();
		int screenSmallestWidth = activity.getSmallestWidthInPoints();
		float density = activity.getScreenDensity();
		// Column geometry in points. A width of 1280 gives COL_WIDTH 300, NB_COL 4 and RIGHT_DECAL
		// (1280 - 1200) / 5 = 16 as the gap before each column; a width of 600 gives 280, 2 and
		// (600 - 560) / 3 = 13.
		final int COL_WIDTH = screenWidth == 600 ? 280 : 300;
		int NB_COL = screenWidth / COL_WIDTH;
		int RIGHT_DECAL = (screenWidth - NB_COL * COL_WIDTH) / (NB_COL + 1);

		// Blocs ids
		int lastId[] = new int[NB_COL];
		int colHeight[] = new int[NB_COL];
		for (int i = 0; i < NB_COL; i++) {
			lastId[i] = 0;
			colHeight[i] = 0;
		}

		RelativeLayout outter;
		RelativeLayout bloc;
		TextView editorView, titleView, dateView;
		ImageView bimg, imgPlay;
		BlocInfo blocInfo;

		for (int i = 0; i < postsArray.size(); i++) {

			// Stops as soon as a newer build is requested, leaving a partial layout that
			// onPostExecute then discards.
			if (localUpdateCycle != requestedUpdateCycle) {
				return;
			}

			// Trouver la colonne la moins haute
			int numCol = 0;
			// Picks the shortest column by estimated height, with ties going to the lowest index:
			// heights [180, 50, 50] choose column 1. Because of this tie rule, every column before
			// the chosen one is non-empty, so lastId[numCol - 1] always holds a real bloc id.
			int minHeight = 9999;
			for (int j = 0; j < NB_COL; j++) {
				if (colHeight[j] < minHeight) {
					numCol = j;
					minHeight = colHeight[j];
				}
			}

			PressPost post = postsArray.get(i);
			PressChannel channel = model.getChannelFromPost(post);
			PressEditor editor = model.getEditorOfChannel(channel);

			boolean isRTLChannel = "ar".equals(channel.getLang());

			// Estimated heights only balance the columns; the real height comes from layout.
			// Text-only posts count 50, images at least 240 wide count 180 with the large layout,
			// and smaller images count 100, with the image on the right for "ar" channels and on
			// the left otherwise.
			int estimatedHeight = 50;

			// Bloc post du flux
			if (post.getImg().length() == 0) {
				outter = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_text_only_tablet, null);
				estimatedHeight = 50;
			}
			else if (post.getWidth() >= 240) {
				outter = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_large_tablet, null);
				estimatedHeight = 180;
			}
			else {
				if (isRTLChannel) {
					outter = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_right_tablet, null);
				}
				else {
					outter = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_left_tablet, null);
				}

				estimatedHeight = 100;
			}
			bloc = (RelativeLayout) outter.findViewById(R.id.item_news);
			// The id lets later blocs in the same column, or in the next column, refer to this one
			// in RelativeLayout rules.
			bloc.setId(i + BASE_ID);
			bloc.setOnClickListener(blocOnClickListenener);

			blocInfo = new BlocInfo();
			blocInfo.post = post;
			blocInfo.pos = i;

			// Image à charger en background
			if (post.getImg().length() > 0) {
				// Only the URL is recorded here; updateBlocImages fetches the bitmap once the view
				// scrolls into sight.
				bimg = (ImageView) bloc.findViewById(R.id.item_news_img);

				ImageViewInfo imageInfo = new ImageViewInfo();
				imageInfo.url = post.getImg();
				bimg.setTag(imageInfo);
				imagesArray.add(bimg);
			}

			// Date
			dateView = (TextView) bloc.findViewById(R.id.item_news_date);
			dateView.setText(model.getFormattedDate(post));

			// Titre
			titleView = (TextView) bloc.findViewById(R.id.item_news_title);
			titleView.setText(post.getTitle());

			// Name éditeur
			editorView = (TextView) bloc.findViewById(R.id.item_news_editor);
			editorView.setText(editor.getName());

			if (isRTLChannel) {
				dateView.setGravity(Gravity.RIGHT);
				titleView.setGravity(Gravity.RIGHT);
				editorView.setGravity(Gravity.LEFT);
			} else {
				editorView.setGravity(Gravity.RIGHT);
			}

			// Play symbol
			imgPlay = (ImageView) bloc.findViewById(R.id.item_news_play);
			if (imgPlay != null) {
				if (channel.getIsVideo()) {
					imgPlay.setVisibility(View.VISIBLE);
					imgPlay.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(imgPlay, 0.5f);
				} else {
					imgPlay.setVisibility(View.GONE);
					imgPlay.setImageBitmap(null);
				}
			}

			// Mise en place param layout
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
			// The column gap goes on the leading side (right under RTL, left otherwise), with a 10
			// dp top margin.
			if (isRTL)
				params.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
			else
				params.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
			params.width = (int) (COL_WIDTH * density);
			// The first bloc in a column is pinned to the parent's top, and later ones sit BELOW
			// the column's previous bloc. In columns after the first, a bloc is placed beside the
			// previous column's latest bloc, which fixes its horizontal position.
			if (lastId[numCol] == 0)
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				params.addRule(RelativeLayout.BELOW, lastId[numCol]);
			if (numCol > 0)
				params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

			// Ajout du bloc à la vue
			outter.removeView(bloc);
			// The bloc was first detached from its inflated wrapper, because a view that already
			// has a parent cannot be added to another.
			relative.addView(bloc, params);

			// Update Tag
			blocInfo.estimatedHeight = estimatedHeight;
			bloc.setTag(blocInfo);
			blocsArray.add(bloc);

			// Mise en place du bloc pub dans le flux
			boolean firstInCol = lastId[numCol] == 0;
			lastId[numCol] = i + BASE_ID;
			colHeight[numCol] += estimatedHeight;

			// The ad bloc goes to the top of the last column right after the second-to-last column
			// receives its first bloc, which happens at most once per build. With 3 columns, post
			// 0 fills column 0, post 1 fills column 1, and then the ad opens column 2; with 2
			// columns, it follows post 0.
			if (NB_COL > 1 && numCol == NB_COL - 2 && firstInCol && screenSmallestWidth > 600) {
				outter = (RelativeLayout) inflater.inflate(R.layout.item_post_pub_tablet, null);
				estimatedHeight = 250;
				numCol = NB_COL - 1;
				RelativeLayout publi = (RelativeLayout) outter.findViewById(R.id.item_news);
				publi.setId(PUB_ID);

				params = (RelativeLayout.LayoutParams) publi.getLayoutParams();
				if (isRTL)
					params.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
				else
					params.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
				params.width = (int) (COL_WIDTH * density);
				if (lastId[numCol] == 0)
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.BELOW, lastId[numCol]);
				if (numCol > 0)
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

				// Ajout du bloc à la vue
				outter.removeView(publi);
				relative.addView(publi, params);

				blocInfo = new BlocInfo();
				blocInfo.estimatedHeight = estimatedHeight;
				publi.setTag(blocInfo);
				blocsArray.add(publi);

				// The ad counts as 250 in the column balance, so the last column takes fewer posts
				// near the top.
				lastId[numCol] = publi.getId();
				colHeight[numCol] += estimatedHeight;
			}
		}

		// Recorded so that updateBlocs can tell whether a configuration change altered the column
		// count.
		lastNbCol = NB_COL;
	}

	/**
	 * Repositions existing blocs for a new column count without rebuilding them. It replays the
	 * shortest-column placement over blocs in build order using each stored estimatedHeight. It
	 * skips the ad bloc in sequence and places it at the top of the last column when a post or
	 * editor bloc opens the second-to-last column.
	 */
	@SuppressLint("NewApi")
	void updateBlocs() {
		if (blocs == null)
			return;

		final int COL_WIDTH = getScreenWidthInPoints() == 600 ? 280 : 300;
		int screenWidth = getScreenWidthInPoints();
		final float density = getScreenDensity();

		int NB_COL = screenWidth / COL_WIDTH;
		// An unchanged count means unchanged geometry, e.g. after a configuration change that
		// keeps the width, so nothing is touched.
		if (NB_COL == lastNbCol) {
			return;
		}

		int RIGHT_DECAL = (screenWidth - NB_COL * COL_WIDTH) / (NB_COL + 1);

		int lastId[] = new int[NB_COL];
		int colHeight[] = new int[NB_COL];
		for (int i = 0; i < NB_COL; i++) {
			lastId[i] = 0;
			colHeight[i] = 0;
		}

		// Trouver la position du bloc pub
		int pubBlocIdx = -1;
		// The last matching index wins; each build adds at most one ad bloc.
		for (int i = 0; i < blocs.size(); i++) {
			int id = blocs.get(i).getId();
			if (id == PUB_ID) {
				pubBlocIdx = i;
			}
		}

		for (int i = 0; i < blocs.size(); i++) {
			RelativeLayout bloc;
			BlocInfo blocInfo;

			// Trouver la colonne la moins haute
			int numCol = 0;
			int minHeight = 9999;
			for (int j = 0; j < NB_COL; j++) {
				if (colHeight[j] < minHeight) {
					numCol = j;
					minHeight = colHeight[j];
				}
			}

			int estimatedHeight = 50;
			boolean pub = false;

			// Bloc post du flux
			int id = blocs.get(i).getId();
			if (id != PUB_ID) {
				bloc = blocs.get(i);
				// A bloc without a BlocInfo tag falls back to an estimated height of 50.
				blocInfo = (BlocInfo) bloc.getTag();
				if (blocInfo != null) {
					estimatedHeight = blocInfo.estimatedHeight;
				}

				// Mise en place param layout
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
				if (isRTL)
					params.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
				else
					params.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
				params.width = (int) (COL_WIDTH * density);

				// removeRule exists from API 17; older versions clear a rule by setting its
				// subject to 0. Only the horizontal rule for the current direction is cleared
				// before the rules are added again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.removeRule(RelativeLayout.BELOW);
					params.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					params.addRule(RelativeLayout.BELOW, 0);
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
				}

				if (lastId[numCol] == 0)
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.BELOW, lastId[numCol]);

				if (numCol > 0)
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

				// Apply layout params
				bloc.setLayoutParams(params);

				// Mise en place du bloc pub dans le flux
				boolean firstInCol = lastId[numCol] == 0;
				if (NB_COL > 1 && numCol == NB_COL - 2 && firstInCol) {
					pub = true;
				}
				lastId[numCol] = bloc.getId();
				colHeight[numCol] += estimatedHeight;
			}

			// The ad is placed right after its trigger bloc; when the build created no ad bloc,
			// pub has no effect.
			if (pub && pubBlocIdx != -1) {
				numCol = NB_COL - 1;
				bloc = blocs.get(pubBlocIdx);

				estimatedHeight = 250;

				// Mise en place param layout
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
				if (isRTL)
					params.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
				else
					params.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
				params.width = (int) (COL_WIDTH * density);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.removeRule(RelativeLayout.BELOW);
					params.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					params.addRule(RelativeLayout.BELOW, 0);
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
				}
				if (lastId[numCol] == 0)
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.BELOW, lastId[numCol]);
				if (numCol > 0)
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

				// Apply layout params
				bloc.setLayoutParams(params);

				lastId[numCol] = bloc.getId();
				colHeight[numCol] += estimatedHeight;
			}
		}

		lastNbCol = NB_COL;
	}

	/**
	 * Empties the content container and forgets blocs, images and the ad, so the next build starts
	 * from nothing. The cycle counters are left unchanged.
	 */
	void removeBlocs() {
		if (adViewBloc != null) {
			adViewBloc.setAdListener(null);
			if (adViewBloc.getParent() != null) {
				RelativeLayout parent = (RelativeLayout)adViewBloc.getParent();
				parent.removeView(adViewBloc);
			}
			adViewBloc.destroy();
			adViewBloc = null;
		}
		
		// removeAllViewsInLayout removes the children without the layout request that
		// removeAllViews would make.
		content.removeAllViewsInLayout();
		blocs = null;
		images = null;
		lastNbCol = 0;
	}

	// ------------------------------
	// FLOW SCREEN: ADD EDITOR CHANNELS BLOCS, TOPICS ONLY
	// ------------------------------

	private void addChannelBlocsAsync(ArrayList<ListChannelsForm> newGroupsArray) {
		// The same counter rule as addPostBlocsAsync applies: the counter is incremented before
		// the isAdded check.
		requestedUpdateCycle++;

		if (!isAdded())
			return;

		((MainActivity) getActivity()).startLoading();

		(new AsyncTask<Void, Void, String>() {

			ArrayList<RelativeLayout> blocsArray;
			ArrayList<ImageView> imagesArray;
			ArrayList<ListChannelsForm> groupsArray;
			int localUpdateCycle;
			RelativeLayout relative;
			Activity activity;

			protected void onPreExecute() {
				super.onPreExecute();

				localUpdateCycle = requestedUpdateCycle;
				blocsArray = new ArrayList<RelativeLayout>();
				imagesArray = new ArrayList<ImageView>();
				groupsArray = newGroupsArray != null ? new ArrayList<ListChannelsForm>(newGroupsArray) : new ArrayList<ListChannelsForm>();
				relative = new RelativeLayout(getActivity());
				activity = getActivity();
			}

			@Override
			protected String doInBackground(Void... params) {

				// The discard check, the container swap and the ad relocation below match
				// addPostBlocsAsync; only the builder called here differs.
				addChannelBlocs(localUpdateCycle, groupsArray, relative, blocsArray, imagesArray);
				return null;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
					relative.setPadding(
							content.getPaddingLeft(), 
							content.getPaddingTop(), 
							content.getPaddingRight(), 
							content.getPaddingBottom());
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();

					ViewGroup parent = (ViewGroup) content.getParent();
					parent.removeView(content);
					content = null;
					parent.addView(relative, params);

					content = relative;
					blocs = blocsArray;
					images = imagesArray;
					activeUpdateCycle = localUpdateCycle;

					if (fragmentVisible) {
						updateBlocImagesAsync();
					}

					if (adViewBloc != null) {
						if (adViewBloc.getParent() != null) {
							((RelativeLayout)adViewBloc.getParent()).removeView(adViewBloc);
							RelativeLayout blocAd = getAdBloc();
							if (blocAd != null) {
								blocAd.removeAllViews();
								blocAd.addView(adViewBloc);
								ViewGroup.LayoutParams pAd = adViewBloc.getLayoutParams();
								pAd.width = LayoutParams.MATCH_PARENT;
								pAd.height= LayoutParams.MATCH_PARENT;
								blocAd.requestLayout();
							}
						}
					}
					else {
						if (getSmallestWidthInPoints() > 600) {
							requestAdMobBloc();
						}						
					}
				}

				((MainActivity) activity).stopLoading();
			}
		})

		.execute((Void) null, (Void) null, (Void) null);
	}

	/**
	 * Builds one bloc per editor group, made of a banner, the channel rows from updateChannelBloc
	 * and an optional expand button. The blocs are placed with the same shortest-column rules and
	 * ad reservation as addPostBlocs.
	 */
	@SuppressLint({ "NewApi", "InflateParams" })
	void addChannelBlocs(int localUpdateCycle, ArrayList<ListChannelsForm> groupsArray, RelativeLayout relative, ArrayList<RelativeLayout> blocsArray, ArrayList<ImageView> imagesArray) {
		ParentActivity activity = (ParentActivity) getActivity();
		if (activity == null)
			return;

		LayoutInflater inflater = activity.getLayoutInflater();
		int screenWidth = activity.getScreenWidthInPoints();
		int screenSmallestWidth = activity.getSmallestWidthInPoints();
		float density = activity.getScreenDensity();
		final int COL_WIDTH = screenWidth == 600 ? 280 : 300;
		final int NB_COL = screenWidth / COL_WIDTH;
		final int RIGHT_DECAL = (screenWidth - NB_COL * COL_WIDTH) / (NB_COL + 1);

		// id des blocs
		int lastId[] = new int[NB_COL];
		int colHeight[] = new int[NB_COL];
		for (int i = 0; i < NB_COL; i++) {
			lastId[i] = 0;
			colHeight[i] = 0;
		}

		for (int i = 0; i < groupsArray.size(); i++) {

			if (localUpdateCycle != requestedUpdateCycle) {
				return;
			}

			// Trouver la colonne la moins haute
			int numCol = 0;
			int minHeight = 9999;
			for (int j = 0; j < NB_COL; j++) {
				if (colHeight[j] < minHeight) {
					numCol = j;
					minHeight = colHeight[j];
				}
			}

			ListChannelsForm group = groupsArray.get(i);
			PressEditor editor = group.getEditor();

			RelativeLayout outterEditor = (RelativeLayout) inflater.inflate(R.layout.item_category_tablet, null);
			RelativeLayout outterBloc = (RelativeLayout) outterEditor.findViewById(R.id.editor_relative);
			// Editor blocs share the BASE_ID + index scheme with post blocs, so column rules can
			// refer to them.
			outterBloc.setId(i + BASE_ID);

			BlocInfo info = new BlocInfo();

			RelativeLayout bannerParrent = (RelativeLayout) outterBloc.findViewById(R.id.bannerParrent);
			ImageView bannerImageView = (ImageView) outterBloc.findViewById(R.id.banner);
			final TextView bannerText = (TextView) outterBloc.findViewById(R.id.editor_name);
			ImageView nouvImg = (ImageView) outterBloc.findViewById(R.id.nouv_img);
		
			// Banner
			Bitmap bitmap = null;
			String banner = editor.getBanner();
			if (banner != null && banner.length() > 0) {
				// Bundled assets under "banners/" are tried first, using the 2x file at density 2
				// or more. A missing file leaves bitmap null, and any other Throwable is swallowed
				// after a System.gc() call.
				try (InputStream is = relative.getContext().getAssets().open("banners/" + (density >= 2.0f ? editor.getBanner2x() : editor.getBanner()))) {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException ignored) {
				} catch (Throwable e) {
					System.gc();
				}
			}

			// Without a bundled banner, the editor name on its color shows until a remote banner
			// arrives. A downloaded banner clears the name and sets the container background to
			// the color of the pixel at (1, 1).
			if (bitmap != null) {
				bannerImageView.setImageBitmap(bitmap);
				bannerText.setText("");
			} else {
				bannerImageView.setImageBitmap(null);
				bannerText.setText(editor.getName());
				bannerParrent.setBackgroundColor(editor.getParseColor());

				if (banner != null && banner.length() > 0) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader(relative.getContext());
					}
					imageLoader.DisplayImage(model.getBannerFolderURL().concat(density >= 2.0f ? editor.getBanner2x() : editor.getBanner()), bannerImageView, false, new ImageLoader.Completion() {
						@Override
						public void onComplete(Bitmap bitmap) {
							if (bitmap != null && isAdded()) {
								bannerText.setText("");
								int color = bitmap.getPixel(1, 1);
								bannerParrent.setBackgroundColor(color);
							}
						}
					});
				}
			}

			// Image nouveau
			if (group.isNouveau()) {
				nouvImg.setVisibility(View.VISIBLE);
				nouvImg.setImageResource(R.drawable.nouveau);
			} else {
				nouvImg.setVisibility(View.GONE);
				nouvImg.setImageBitmap(null);
			}

			// Banner onclick listener
			bannerParrent.setTag(group);
			bannerParrent.setOnClickListener(editorOnClickListenener);

			// Channels
			LinearLayout linarChannel = (LinearLayout) outterBloc.findViewById(R.id.list_channel);
			int estimatedHeight = 50;

			// The estimate is 50 for the banner plus the channel rows: an expanded group with a
			// text-only, a large-image and a small-image row gives 50 + 50 + 180 + 100 = 380.
			estimatedHeight += updateChannelBloc(activity, group, linarChannel, inflater, density, imagesArray);

			final ListChannelsForm formInner = group;
			final LinearLayout linarChannelInner = linarChannel;
			final LayoutInflater inflaterInner = inflater;
			final float densityInner = density;

			// Bouton plus
			final ImageView plus_button = (ImageView) outterBloc.findViewById(R.id.plus_button);
			// Only groups with more than one channel get the expand button; a single channel has
			// nothing to expand, so the button is hidden.
			if (group.getListChannel().size() > 1) {
				plus_button.setImageResource(group.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);
				plus_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggling rebuilds only this group's rows and updates its estimated
						// height; the columns are not reflowed, and the blocs below follow the new
						// real height through their BELOW rules. New rows' images are added to the
						// captured imagesArray, which is the images list once this build is shown,
						// so updateBlocImagesAsync can load them.
						int previousHeight = info.estimatedHeight;
						formInner.setExpended(!formInner.isExpended());
						int h = updateChannelBloc(plus_button.getContext(), formInner, linarChannelInner, inflaterInner, densityInner, imagesArray);
						info.estimatedHeight = h + 50;
						plus_button.setImageResource(formInner.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);
						updateBlocImagesAsync();

						// When collapsing, scroll back up
						if (!formInner.isExpended()) {
							// Collapsing scrolls up by the old estimate plus 100 dp: a
							// previousHeight of 380 at density 2 scrolls up 960 px.
							scroll.smoothScrollBy(0, -(int)((previousHeight + 100) * densityInner));
						}
					}
				});
			} else {
				plus_button.setVisibility(View.GONE);
			}

			// Paramètre layout
			RelativeLayout.LayoutParams paramsInner = (RelativeLayout.LayoutParams) outterBloc.getLayoutParams();
			if (isRTL)
				paramsInner.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
			else
				paramsInner.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
			paramsInner.width = (int) (COL_WIDTH * density);
			if (lastId[numCol] == 0)
				paramsInner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				paramsInner.addRule(RelativeLayout.BELOW, lastId[numCol]);
			if (numCol > 0)
				paramsInner.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

			// Ajout du bloc à la vue
			outterEditor.removeView(outterBloc);
			relative.addView(outterBloc, paramsInner);

			// Update Tag
			info.estimatedHeight = estimatedHeight;
			info.group = group;
			outterBloc.setTag(info);
			blocsArray.add(outterBloc);

			// Mise en place du bloc pub dans le flux
			boolean firstInCol = lastId[numCol] == 0;
			lastId[numCol] = i + BASE_ID;
			colHeight[numCol] += estimatedHeight;

			// Same ad reservation as in addPostBlocs: it is triggered when the second-to-last
			// column receives its first bloc.
			if (NB_COL > 1 && numCol == NB_COL - 2 && firstInCol && screenSmallestWidth > 600) {
				RelativeLayout outter = (RelativeLayout) inflater.inflate(R.layout.item_post_pub_tablet, null);

				estimatedHeight = 250;
				numCol = NB_COL - 1;

				RelativeLayout bloc = (RelativeLayout) outter.findViewById(R.id.item_news);
				bloc.setId(PUB_ID);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
				if (isRTL)
					params.setMargins(0, (int) (10f * density), (int) (RIGHT_DECAL * density), 0);
				else
					params.setMargins((int) (RIGHT_DECAL * density), (int) (10f * density), 0, 0);
				params.width = (int) (COL_WIDTH * density);
				if (lastId[numCol] == 0)
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.BELOW, lastId[numCol]);
				if (numCol > 0)
					params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[numCol - 1]);

				// Ajout du bloc à la vue
				outter.removeView(bloc);
				relative.addView(bloc, params);

				// Update Tag
				BlocInfo infoPub = new BlocInfo();
				infoPub.estimatedHeight = estimatedHeight;
				bloc.setTag(infoPub);
				blocsArray.add(bloc);

				lastId[numCol] = bloc.getId();
				colHeight[numCol] += estimatedHeight;
			}
		}

		lastNbCol = NB_COL;
	}

	/**
	 * Refills the rows of one group: all of its channels when expanded, only the first otherwise,
	 * so the group needs at least one channel. Returns the sum of row estimates: 50 for text-only
	 * or no post, 180 for a large image, 100 for a small one. The 20 dp spacer added after the
	 * rows of a multi-channel group is not counted.
	 */
	private int updateChannelBloc(Context context, ListChannelsForm group, LinearLayout linear, LayoutInflater inflater, float density, ArrayList<ImageView> imagesArray) {

		int totalHeight = 0;
		// Clearing first lets the expand button call this again on the same container.
		linear.removeAllViewsInLayout();

		for (int j = 0; j < (group.isExpended() ? group.getListChannel().size() : 1); j++) {

			PressChannel channel = group.getListChannel().get(j);
			PressPost post = model.getLastPostOfChannel(channel);
			boolean isRTLChannel = "ar".equals(channel.getLang());

			RelativeLayout outter;
			int estimatedHeight = 100;

			// A channel without a last post still gets a text-only row.
			if (post == null || post.getImg().length() == 0) {
				outter = (RelativeLayout) inflater.inflate(R.layout.item_category_text_only_tablet, null);
				estimatedHeight = 50;
			} else if (post.getWidth() >= 240) {
				outter = (RelativeLayout) inflater.inflate(R.layout.item_category_image_large_tablet, null);
				estimatedHeight = 180;
			} else {
				if (isRTLChannel) {
					outter = (RelativeLayout) inflater.inflate(R.layout.item_category_image_right_tablet, null);
				} else {
					outter = (RelativeLayout) inflater.inflate(R.layout.item_category_image_left_tablet, null);
				}
				estimatedHeight = 100;
			}
			RelativeLayout inner = (RelativeLayout) outter.findViewById(R.id.item_news);
			// postOnClickListenener reads this tag; post may be null here.
			inner.setTag(new PostTag(post, channel, 0));
			inner.setOnClickListener(postOnClickListenener);

			// Name channel
			TextView categoTitle = (TextView) outter.findViewById(R.id.catego_text);
			categoTitle.setText(channel.getPrintableName());

			// Channel header click
			RelativeLayout catego_layout = (RelativeLayout) outter.findViewById(R.id.catego_layout);
			catego_layout.setTag(channel);
			catego_layout.setOnClickListener(channelOnClickListenener);

			// Image nouveau
			ImageView nouv_img = (ImageView) outter.findViewById(R.id.nouv_img);
			if (channel.getIsNouveau()) {
				nouv_img.setVisibility(View.VISIBLE);
				nouv_img.setImageResource(R.drawable.nouveau_top_right);
			} else {
				nouv_img.setVisibility(View.GONE);
				nouv_img.setImageBitmap(null);
			}

			// Image and text
			ImageView imageView = (ImageView) outter.findViewById(R.id.item_news_img);
			TextView dateView = (TextView) outter.findViewById(R.id.item_news_date);
			TextView titleView = (TextView) outter.findViewById(R.id.item_news_title);
			ImageView playView = (ImageView) outter.findViewById(R.id.item_news_play);

			if (post != null) {
				// Image
				if (post.getImg().length() > 0) {
					ImageViewInfo imageInfo = new ImageViewInfo();
					imageInfo.url = post.getImg();
					imageView.setTag(imageInfo);
					imagesArray.add(imageView);
				}

				// Date
				dateView.setText(model.getFormattedDate(post));

				// Title
				titleView.setText(post.getTitle());

				// Play
				if (playView != null) {
					if (channel.getIsVideo()) {
						playView.setVisibility(View.VISIBLE);
						playView.setImageResource(R.drawable.play);
						ViewCompat.setAlpha(playView, 0.5f);
					} else {
						playView.setVisibility(View.GONE);
						playView.setImageBitmap(null);
					}
				}
			} else {
				// Without a post, the date is hidden and the title becomes a read-or-watch prompt
				// in the channel's language: "ar" and "fr" have their own strings, any other
				// language uses the _en ones, and the title is moved 10 dp down.
				dateView.setText("");
				dateView.setVisibility(View.GONE);

				String lang = channel.getLang();
				if ("ar".equals(lang)) {
					if (channel.getIsVideo())
						titleView.setText(R.string.watch_videos_ar);
					else
						titleView.setText(R.string.read_articles_ar);
				} else if ("fr".equals(lang)) {
					if (channel.getIsVideo())
						titleView.setText(R.string.watch_videos_fr);
					else
						titleView.setText(R.string.read_articles_fr);
				} else {
					if (channel.getIsVideo())
						titleView.setText(R.string.watch_videos_en);
					else
						titleView.setText(R.string.read_articles_en);
				}

				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
				p.topMargin = (int) (10f * density);
			}

			if (isRTLChannel) {
				dateView.setGravity(Gravity.RIGHT);
				titleView.setGravity(Gravity.RIGHT);
			}

			// Add to master view
			if (j == (group.isExpended() ? group.getListChannel().size() : 1) - 1) {
				if (group.getListChannel().size() > 1) {
					outter.setPadding(outter.getPaddingLeft(), outter.getPaddingTop(), outter.getPaddingRight(), (int) (20f * density));
				} else {
					outter.setPadding(outter.getPaddingLeft(), outter.getPaddingTop(), outter.getPaddingRight(), 0);
				}
			}
			linear.addView(outter);
			totalHeight += estimatedHeight;
		}

		// Ajout d'espace entre éléments
		if (group.getListChannel().size() > 1) {
			FrameLayout frame = new FrameLayout(context);
			linear.addView(frame);
			// addView gave the frame default LinearLayout params, which are then set to full width
			// and 20 dp height.
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) frame.getLayoutParams();
			p.width = LayoutParams.MATCH_PARENT;
			p.height = (int) (20f * density);
		}

		return totalHeight;
	}

	/**
	 * Sums getLeft offsets up the parent chain, stopping at the view whose parent is the root
	 * view.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Sums getTop offsets the same way getRelativeLeft sums left offsets.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Sums getTop offsets up to parentView, excluding parentView's own top. An image 20 px down in
	 * a bloc at top 300 of content at top 0 inside the scroll gives 320, which can be compared
	 * with getScrollY. If parentView is not an ancestor, the sum stops at the view whose parent is
	 * the root view.
	 */
	private int getTopInView(View myView, View parentView) {
		if (myView == parentView)
			return 0;
		else if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getTopInView((View) myView.getParent(), parentView);
	}

	// ------------------------------
	// UPDATE BLOC IMAGES
	// -----------------------------

	private void updateBlocImagesAsync() {
		// The 100 ms delay lets freshly swapped or expanded views be laid out before their
		// positions are read; scroll is null before onCreateView.
		if (scroll != null) {
			scroll.postDelayed(new Runnable() {
				public void run() {
					if (isAdded()) {
						updateBlocImages();
					}
				}
			}, 100);
		}
	}

	private void updateBlocImages() {
		if (images == null)
			return;

		int scrollY = scroll.getScrollY();
		int scrollHeight = scroll.getHeight();

		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = images.get(i);
			ImageViewInfo info = (ImageViewInfo) imageView.getTag();

			if (info == null || info.url == null || info.url.length() == 0)
				continue;

			// Chercher la position verticale top dans la vue Scroll
			int top = getTopInView(imageView, scroll);
			int bottom = top + imageView.getHeight();

			// An image counts as visible when its top or its bottom lies strictly inside the
			// viewport. With scrollY 1000 and height 800, an image spanning 1700 to 1900 qualifies
			// through its top, and one spanning 500 to 900 does not.
			if ((bottom > scrollY && bottom < scrollY + scrollHeight) || (top > scrollY && top < scrollY + scrollHeight)) {
				// Each image is requested once; removeBlocImages resets the flag.
				if (!info.imageRequested) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader(getActivity());
					}
					imageLoader.DisplayImage(info.url, imageView, true, null);
					info.imageRequested = true;
				}
			}
		}
	}

	/**
	 * Drops the bitmaps and clears imageRequested, so the images load again when the page is shown
	 * again.
	 */
	void removeBlocImages() {
		if (images == null)
			return;

		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = images.get(i);
			if (imageView != null) {
				imageView.setImageBitmap(null);
				ImageViewInfo info = (ImageViewInfo) imageView.getTag();
				if (info != null) {
					info.imageRequested = false;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs a reload that was deferred while the page was stopped.
		if (shouldUpdatePushedPosts) {
			updatePushedPosts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The ad view follows the fragment's resume and pause.
		if (adViewBloc != null)
			adViewBloc.resume();
	}

	@Override
	public void onPause() {
		if (adViewBloc != null)
			adViewBloc.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The scroll offset is scaled by the ratio of the old to the new column count:
				// 1200 with 2 columns becomes 1200 * 2 / 4 = 600 with 4.
				int prevNbCol = lastNbCol;

				updateBlocs();

				if (lastScrollY > 0 && lastNbCol > 0) {
					lastScrollY = lastScrollY * prevNbCol / lastNbCol;
					scroll.scrollTo(0, lastScrollY);
				}

				// A dropped or still-running build is replaced by a fresh one sized for the new
				// configuration.
				if (activeUpdateCycle != requestedUpdateCycle) {
					if (isCategoryFavoris) {
						addPostBlocsAsync(posts);
					} else {
						addChannelBlocsAsync(groups);
					}
				}
				
				// Recomputed with the same formula as in onCreateView.
				content.setPadding(
						content.getPaddingLeft(), 
						content.getPaddingTop(), 
						content.getPaddingRight(), 
						(int) ((((MainActivity) getActivity()).getAdmobHeight() + 10) * getScreenDensity()));

				if (fragmentVisible) {
					updateBlocImagesAsync();
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// The receivers belong to the fragment, not the view: each one that onCreate registered is
		// unregistered here and then nulled.
		if (modelLoadedReceiver != null) {
			getActivity().unregisterReceiver(modelLoadedReceiver);
			modelLoadedReceiver = null;
		}

		if (listChannelsUpdatedReceiver != null) {
			getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
			listChannelsUpdatedReceiver = null;
		}

		if (favoritesUpdatedReceiver != null) {
			getActivity().unregisterReceiver(favoritesUpdatedReceiver);
			favoritesUpdatedReceiver = null;
		}
		
		if (pushReceiver != null) {
			getActivity().unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}

		
		super.onDestroy();
	}

	public void scrollTop() {
		if (scroll != null) {
			scroll.scrollTo(0, 0);
		}
	}

	public void smoothScrollTop() {
		if (scroll != null) {
			scroll.smoothScrollTo(0, 0);
		}
	}

	// Page visible and hidden
	public void fragmentBecomeVisible() {
		// Starts loading the images that are visible once the page is shown.
		updateBlocImagesAsync();
	}

	/**
	 * Resets the page: scroll to the top, free the bitmaps, and, in editor categories, collapse
	 * every expanded group. The blocs are rebuilt only when at least one group was collapsed.
	 */
	public void fragmentBecomeHidden() {
		scrollTop();
		removeBlocImages();

		if (!isCategoryFavoris) {
			boolean removed = false;

			if (groups != null) {
				for (int i = 0; i < groups.size(); i++) {
					ListChannelsForm group = groups.get(i);
					if (group.isExpended()) {
						group.setExpended(false);
						removed = true;
					}
				}
			}

			if (removed) {
				addChannelBlocsAsync(groups);
			}
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// Only real changes are handled. Becoming visible runs a deferred reload; becoming hidden
		// does nothing here.
		if (menuVisible != fragmentVisible) {
			fragmentVisible = menuVisible;
			if (fragmentVisible) {
				if (shouldUpdatePushedPosts) {
					updatePushedPosts();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView.
		outState.putInt("lastScrollY", lastScrollY);
	}

	/**
	 * Tag of a lazily loaded ImageView: the image URL and whether a request was already sent.
	 */
	private static class ImageViewInfo {
		public String url;
		public boolean imageRequested;
	}

	/**
	 * Tag of each bloc, whose estimatedHeight updateBlocs reads. Feed posts also set pos and post,
	 * editor blocs set group, and the ad bloc carries only its height of 250.
	 */
	private static class BlocInfo {
		public int estimatedHeight;
		public int pos;
		public PressPost post;
		public ListChannelsForm group;
		public int layoutId;

	}

	/**
	 * Tag of a channel row: post is null when the channel has no last post, and the shown builder
	 * always passes 0 as pos.
	 */
	private static class PostTag {
		public PostTag(PressPost _post, PressChannel _channel, int _pos) {
			post = _post;
			channel = _channel;
			pos = _pos;
		}

		public PressPost post;
		public PressChannel channel;
		public int pos;
	}

	/**
	 * Creates the ad view only when the model returns a non-empty publisher id. The view is
	 * attached in onAdLoaded, which looks up the ad bloc through getAdBloc, clears it and adds the
	 * ad at 92% scale, filling the bloc.
	 */
	private void requestAdMobBloc() {
		String identifier = model.getAdmobPublisherID();
		if (identifier != null && identifier.length() > 0) {
			adViewBloc = new AdView(getActivity());
			adViewBloc.setAdUnitId(identifier);
			adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE); 
			adViewBloc.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {	
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								RelativeLayout blocAd = getAdBloc();
								if (blocAd != null) {
									blocAd.removeAllViews();
									adViewBloc.setScaleX(0.92f);
									adViewBloc.setScaleY(0.92f);
									blocAd.addView(adViewBloc);
									ViewGroup.LayoutParams p = adViewBloc.getLayoutParams();
									p.width = LayoutParams.MATCH_PARENT;
									p.height= LayoutParams.MATCH_PARENT;
									blocAd.invalidate();
									blocAd.requestLayout();
								}
							}
						});
					}
				}

				// Failed loads are ignored, so the ad bloc keeps its inflated content.
				@Override
				public void onAdFailedToLoad(int errorCode) {
				}

				@Override
				public void onAdOpened() {
					// Ad opens and app exits through an ad are logged as analytics events.
					FlurryAgent.logEvent("ADMOB-CLIC");
				}

				@Override
				public void onAdLeftApplication() {
					FlurryAgent.logEvent("ADMOB-LEAVE");
				}
			});
			
			Bundle extras = new Bundle();
			// The background color extra comes from a string resource.
			extras.putString("color_bg", getString(R.string.admob_background_color));
			AdMobExtras adMobExtras = new AdMobExtras(extras);

			AdRequest.Builder builder = new AdRequest.Builder()
			.addNetworkExtras(adMobExtras);
			
			// The emulator is registered as a test device.
			builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			// Errors from building or loading the request are swallowed, leaving an ad view that
			// does not load.
			try {
				AdRequest adRequest = builder.build();
				adViewBloc.loadAd(adRequest);
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Returns the first bloc with PUB_ID, or null when there are no blocs or the current layout
	 * reserved no ad bloc.
	 */
	private RelativeLayout getAdBloc() {
		if (blocs != null) {
			for (int i = 0; i < blocs.size(); i++) {
				RelativeLayout bloc = blocs.get(i); 

				if (bloc.getId() == PUB_ID) {
					return bloc;
				}
			}
		}
		return null;
	}
}
