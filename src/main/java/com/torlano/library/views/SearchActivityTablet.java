/*
 * Tablet search screen. Before any search it lays out the model's recent keywords as wrapping
 * chips, and a chip tap or a search typed into the field runs model.search_posts_api. The results
 * replace the chips as fixed-width blocs arranged in balanced columns, with one ad bloc that the
 * AdMob view fills once an ad loads. Post images load only when their views scroll into the
 * viewport. postsVisible decides which mode is shown and is used again on state save and restore,
 * on configuration changes and by the keyword broadcast receiver. A column-count change re-flows
 * the existing blocs instead of rebuilding them.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.util.ArrayList;

public final class SearchActivityTablet extends ActivityWithPostPager implements PostPagerInterface
{
	/**
	 * Bundle keys; the post list is written under STATE_POSTS only while results are shown, so a
	 * restore that finds no list falls back to keyword mode.
	 */
	private static final String STATE_POSTS = "posts";
	private static final String STATE_POSTS_VISIBLE = "listview_posts_visible";
	private static final String STATE_TITLE = "listview_title";

	private ScrollView scroll;
	private EditText searchText;
	private RelativeLayout content;
	private TextView emptyText;
	/**
	 * Scroll offset at the last image visibility check; it is saved with the state and rescaled
	 * when the column count changes.
	 */
	private int lastScrollY;
	/**
	 * True while search results are on screen, false while keyword chips are shown.
	 */
	private boolean postsVisible = false;
	/**
	 * Column count of the current result layout; 0 means no result layout, which also stops
	 * updateBlocs from skipping its first re-flow.
	 */
	private int lastNbCol = 0;
	private BroadcastReceiver keywordsUpdatedReceiver;

	/**
	 * Result blocs in the order they were placed, the ad bloc included; updateBlocs replays this
	 * order to rebuild the columns.
	 */
	private ArrayList<RelativeLayout> blocs;
	private ArrayList<PressPost> posts;
	/**
	 * Only the image views of posts that have an image URL; the lazy loader walks this list.
	 */
	private ArrayList<ImageView> images;

	private TextView catName;
	private ImageLoader imageLoader;

	private AdView adViewBloc;

	/**
	 * Post blocs take ids BASE_ID + index so RelativeLayout rules can point at them; the ad bloc
	 * uses the fixed PUB_ID, which updateBlocs and getAdBloc search for.
	 */
	private static final int BASE_ID = 1000;
	private static final int PUB_ID = 2001;

	private OnClickListener blocOnClickListenener;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The model must be loaded before anything below reads keywords, channels or editors from
		// it.
		if (model.isLoaded() == false)
			model.waitUntilLoaded();

		setContentView(R.layout.activity_search_tablet);

		scroll = (ScrollView)findViewById(R.id.main_scroll);
		content = (RelativeLayout)findViewById(R.id.news_content);
		searchText = (EditText)findViewById(R.id.search_text);
		catName = (TextView)findViewById(R.id.catName);
		emptyText = (TextView)findViewById(R.id.empty_text);

		// Results mode is restored only if the saved post list is actually there; otherwise the
		// screen starts with keywords.
		if (savedInstanceState != null)
		{
			postsVisible = savedInstanceState.getBoolean(STATE_POSTS_VISIBLE, false);
			if (postsVisible == true)
			{
				posts = savedInstanceState.getParcelableArrayList(STATE_POSTS);
				if (posts == null)
					postsVisible = false;
			}
		}

		if (posts == null)
			posts = new ArrayList<PressPost>();
		
		// Shared by every post bloc; the tag gives the index into posts, so the pager opens on the
		// tapped post.
		blocOnClickListenener = new OnClickListener() {

			@Override public void onClick(View v) {
				BlocInfo bloc = (BlocInfo)v.getTag();
				if (bloc != null && bloc.post != null)
				{
					hideKeyboard();
					presentPostPager(posts, null, bloc.position, false);
				}
			}
		};

		// Only one mode's views are added to content at a time; the empty text applies to results
		// mode alone.
		if (postsVisible == true)
		{
			addPostBlocs();
			emptyText.setVisibility((posts != null && posts.size() > 0) ? View.GONE : View.VISIBLE);
		}
		else
		{
			addKeywordBlocs();
			emptyText.setVisibility(View.GONE);
		}

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action triggers a query; the text must have at least 3
				// characters, 1 or 2 characters show an alert, and an empty field does nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					String text = searchText.getText().toString();
					if (text.length() >= 3)
					{
						hideKeyboard();
						final ProgressDialog dialog = ProgressDialog.show(SearchActivityTablet.this, "", getResources().getString(R.string.search_title), true);
						dialog.setCancelable(false);
						model.search_posts_api(new Model.RequestHandler() {
							
							@Override
							public void onComplete(int error, Object data) {
								// The request finishes asynchronously, so views and dialogs are
								// touched only if the activity is still alive.
								if (isFinishing() == false && isDestroyedCompat() == false)
								{
									dismissDialogSafely(dialog);
									if (error == 0 && data != null)
									{
										// Keyword chips are cleared before the first result set,
										// and old result blocs and their ad before the new layout
										// is built; the title then shows the query, e.g. the
										// search title followed by : "paris".
										posts = (ArrayList<PressPost>)data;
										if (postsVisible == false)
											removeKeywordBlocs();
										removeBlocs();
										addPostBlocs();
										postsVisible = true;
										emptyText.setVisibility((posts != null && posts.size() > 0) ? View.GONE : View.VISIBLE);
										catName.setText(getString(R.string.search_title) + " : \"" + text + "\"");
										searchText.setText("");
										updateBlocImagesAsync();
									}
									else
									{
										dialogAlert(getString(R.string.search_error_title), getString(R.string.search_error_text));
									}
								}
							}
						}, text, false);
					}
					else if (text.length() > 0)
					{
						dialogAlert(R.string.search_error_title, R.string.search_text_length_error_text);
					}
				}
				// The editor action is always consumed, whether or not a search ran.
				return true;
			}
		});
		
		// On restore the saved title is reapplied and an image pass is queued, because the rebuilt
		// blocs have no images yet.
		if (savedInstanceState != null)
		{
			lastScrollY = savedInstanceState.getInt("lastScrollY");
			catName.setText(savedInstanceState.getString(STATE_TITLE, getText(R.string.search_title).toString()));
			updateBlocImagesAsync();
		}
		
		// Focus is dropped from the search field so that it does not hold focus while the restored
		// scroll offset is applied.
		if (lastScrollY > 0)
		{
			clearFocus();
			scroll.scrollTo(0, lastScrollY);
		}
		
		// Density is read once for the scroll threshold below.
		final float density = getScreenDensity();

		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged() {
				int scrollY= scroll.getScrollY();
				// Images are checked, and the keyboard hidden, only after a move of more than 20
				// points; at density 2 that is 40 pixels. lastScrollY moves only when the
				// threshold is passed, so slow scrolling adds up until it crosses it.
				if (Math.abs(scrollY - lastScrollY) > (int)(20.f * density))
				{
					updateBlocImages();
					hideKeyboard();
					lastScrollY = scrollY;
				}
			}
		});

		// The receiver is registered only when the screen opens in keyword mode, and it rebuilds
		// the chips on the UI thread while that mode still holds; onDestroy unregisters it.
		if (postsVisible == false && keywordsUpdatedReceiver == null)
		{
			keywordsUpdatedReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (postsVisible == false)
					{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								removeKeywordBlocs();
								addKeywordBlocs();
							}
						});
					}
				}
			};
			IntentFilter intf = new IntentFilter("keywords_updated");
			registerReceiver(keywordsUpdatedReceiver, intf);
		}
	}

	/**
	 * Makes the field unfocusable until it is tapped; the tap restores focusability, focuses it
	 * and opens the keyboard.
	 */
	private void clearFocus()
	{
		searchText.clearFocus();
		searchText.setFocusableInTouchMode(false);
		searchText.setFocusable(false);
		searchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchText.setFocusableInTouchMode(true);
				searchText.setFocusable(true);
				searchText.requestFocus();
				showKeyboard(searchText);
			}
		});
	}

	private void dismissDialogSafely(ProgressDialog dialog)
	{
		if (dialog != null && dialog.isShowing())
		{
			try
			{
				dialog.dismiss();
			}
			catch (Exception e)
			{
				// Can throw an exception if the activity has been destroyed.
			}
		}
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	/**
	 * The ad view is paused and resumed along with the activity so it does not refresh while the
	 * screen is hidden.
	 */
	@Override protected void onPause()
	{
		if (adViewBloc != null)
			adViewBloc.pause();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		if (adViewBloc != null)
			adViewBloc.resume();
	}

	public void onClickClose(View view)
	{
		finish();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * The ad listener is cleared first so a late load callback cannot reattach the view, then the
     * view is detached and destroyed; the receiver is unregistered in the same pass.
     */
    @Override
    protected void onDestroy() {
    	if (adViewBloc != null)
    	{
    		adViewBloc.setAdListener(null);
    		if (adViewBloc.getParent() != null)
    		{
    			RelativeLayout parent = (RelativeLayout)adViewBloc.getParent();
    			parent.removeView(adViewBloc);
    		}
    		adViewBloc.destroy();
    		adViewBloc = null;
    	}
    	if (keywordsUpdatedReceiver != null)
    	{
            unregisterReceiver(keywordsUpdatedReceiver);
            keywordsUpdatedReceiver = null;
    	}
    	super.onDestroy();
    }

    @Override
    public void finish()
    {
    	// The exit animation is set after super.finish, and its direction follows isRTL.
    	super.finish();
    	overridePendingTransition(0, isRTL ? R.anim.activity_top_left_close : R.anim.activity_top_right_close);
    	hideKeyboard();
    }

	/**
	 * The post list is saved only in results mode, which matches the check on restore in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(STATE_POSTS_VISIBLE, postsVisible);
		if (postsVisible == true)
		{
			savedInstanceState.putParcelableArrayList(STATE_POSTS, posts);
		}
		savedInstanceState.putInt("lastScrollY", lastScrollY);
		if (catName != null)
			savedInstanceState.putString(STATE_TITLE, catName.getText().toString());
	}

	/**
	 * In results mode the blocs are re-flowed for the new width and images are checked again; in
	 * keyword mode the chips are rebuilt, because row breaks depend on the screen width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (postsVisible == true)
				{
					int prevNbCol = lastNbCol;
					updateBlocs();
					if (lastScrollY > 0 && lastNbCol > 0)
					{
						clearFocus();
						// The content height scales roughly with 1 / column count, so the offset
						// does too: 900 px with 2 columns becomes 900 * 2 / 4 = 450 px with 4
						// columns.
						lastScrollY = lastScrollY * prevNbCol / lastNbCol;
						scroll.scrollTo(0, lastScrollY);
					}
					updateBlocImagesAsync();
				}
				else
				{
					removeKeywordBlocs();
					addKeywordBlocs();
				}
			}
		});
	}

	/**
	 * Flow layout: each chip is placed to the start side of the previous chip in its row, and a
	 * new row starts below the last chip of the previous row when the width would overflow.
	 */
	void addKeywordBlocs()
	{
		float density = getScreenDensity();

		// Usable row width is the screen width in points minus 20, converted to pixels.
		int maxWidth = (int)((getScreenWidthInPoints() - 20) * density);

		ArrayList<String> keywords;
		// A copy is iterated so the list can be read safely while the model replaces lastKeywords.
		if (model.lastKeywords != null)
			keywords = new ArrayList<String>(model.lastKeywords);
		else
			keywords = new ArrayList<String>();

		int row = 0;
		int prevId = 0;
		int currentRowWidth = 0;
		int rowPrevId = 0;
		for (int i = 0; i < keywords.size(); i++)
		{
			final String key = keywords.get(i);
			// The chip's TextView is inflated inside a wrapper to obtain RelativeLayout params,
			// then detached and added directly to content.
			RelativeLayout outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_keyword_tablet, null);
			TextView bloc = (TextView)outter.findViewById(R.id.text_view);
			bloc.setText(key);
			bloc.setId(BASE_ID + i);
			bloc.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					hideKeyboard();
					// Same search flow as the text field, with the keyword as the query and in the
					// title; the only difference is the true passed as the last request argument.
					final ProgressDialog dialog = ProgressDialog.show(SearchActivityTablet.this, "", getResources().getString(R.string.search_title), true);
					dialog.setCancelable(false);
					model.search_posts_api(new Model.RequestHandler() {
						
						@Override
						public void onComplete(int error, Object data) {
							if (isFinishing() == false && isDestroyedCompat() == false)
							{
								dismissDialogSafely(dialog);
								if (error == 0 && data != null)
								{
									posts = (ArrayList<PressPost>)data;
									if (postsVisible == false)
										removeKeywordBlocs();
									removeBlocs();
									addPostBlocs();
									postsVisible = true;
									emptyText.setVisibility((posts != null && posts.size() > 0) ? View.GONE : View.VISIBLE);
									catName.setText(getString(R.string.search_title) + " : \"" + key + "\"");
									searchText.setText("");
									updateBlocImagesAsync();
								}
								else
								{
									dialogAlert(getString(R.string.search_error_title), getString(R.string.search_error_text));
								}
							}
						}
					}, key, true);
				}
			});

			// The 10-point gap goes on the start side, so in RTL it is the right margin.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)bloc.getLayoutParams();
			if (isRTL)
				p.setMargins(0, (int)(10.f * density), (int)(10.f * density), 0);
			else
				p.setMargins((int)(10.f * density), (int)(10.f * density), 0, 0);

			bloc.measure(0, 0);       //must call measure!
			int measuredWidth = bloc.getMeasuredWidth() + (int)(10.f * density);	//size + padding

			// Example with maxWidth 740: chip widths 300, 300 and 200 (margin included) give row
			// totals 300 and 600, and then 800 > 740, so the third chip opens row 1 below the
			// second chip.
			if (currentRowWidth + measuredWidth > maxWidth)
			{
				row ++;
				currentRowWidth = 0;
				rowPrevId = prevId;
				prevId = 0;
			}

			// The first row is pinned to the top; later rows hang below the chip that ended the
			// previous row.
			if (row == 0)
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				p.addRule(RelativeLayout.BELOW, rowPrevId);
			
			if (prevId != 0)
				p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, prevId);

			outter.removeView(bloc);
			content.addView(bloc, p);

			prevId = bloc.getId();
			currentRowWidth += measuredWidth;
		}
	}

	void removeKeywordBlocs()
	{
		content.removeAllViews();
	}

	/**
	 * Builds the result layout: each post goes into the column with the smallest estimated height,
	 * and the ad bloc is added once at the top of the last column.
	 */
	@SuppressLint("NewApi") void addPostBlocs()
	{
		blocs = new ArrayList<RelativeLayout>();
		images = new ArrayList<ImageView>();

		// Blocs are 300 points wide, or 280 on a 600-point-wide screen so that two columns fit; a
		// 1280-point screen gives 1280 / 300 = 4 columns.
		int maxWidth = 300;
		int ws = getScreenWidthInPoints();
		if (ws == 600)
			maxWidth = 280;

		float density = getScreenDensity();
		int nbCol = ws / maxWidth;
		// Leftover width is split evenly into nbCol + 1 gaps: (1280 - 1200) / 5 = 16 points, and
		// for 600 points (600 - 560) / 3 = 13 after truncation.
		int margin = (int)((ws - (nbCol * maxWidth)) / (float)(nbCol + 1));

		int[] lastId = new int[nbCol];
		int[] colHeight = new int[nbCol];
		for (int i = 0; i < nbCol; i++)
		{
			lastId[i] = 0;
			colHeight[i] = 0;
		}

		// The scan starts from 9999 and uses a strict less-than, so ties go to the lowest column;
		// with empty columns, posts 0, 1 and 2 land in columns 0, 1 and 2.
		for (int i = 0; i < posts.size(); i++)
		{
			int col = 0;
			int height = 9999;
			for (int j = 0; j < nbCol; j++)
			{
				if (colHeight[j] < height)
				{
					col = j;
					height = colHeight[j];
				}
			}

			boolean firstInCol = (lastId[col] == 0);
			PressPost post = posts.get(i);

			PressChannel channel = model.getChannelWithNum(post.getChannelId());
			PressEditor editor = model.getEditorOfChannel(channel);
			
			// Per-post text direction comes from the channel language, separate from the
			// screen-wide isRTL that sets the column direction.
			boolean rtl = channel != null && "ar".equals(channel.getLang());
			
			RelativeLayout outter;
			int estimatedHeight;
			// The layout choice sets a rough height used only to balance columns: 50 for text
			// only, 180 for a large image (width of at least 240), and 100 for a side image,
			// placed right for Arabic channels and left otherwise.
			if (post.getImg().length() == 0)
			{
				outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_text_only_tablet, null);
				estimatedHeight = 50;
			}
			else
			{
				if (post.getWidth() >= 240)
				{
					outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_image_large_tablet, null);
					estimatedHeight = 180;
				}
				else if (rtl)
				{
					outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_image_right_tablet, null);
					estimatedHeight = 100;
				}
				else
				{
					outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_image_left_tablet, null);
					estimatedHeight = 100;
				}
			}

			RelativeLayout bloc = (RelativeLayout)outter.findViewById(R.id.item_news);

			bloc.setId(BASE_ID + i);
			bloc.setOnClickListener(blocOnClickListenener);

			BlocInfo info = new BlocInfo();
			info.post = post;
			info.position = i;

			// Only blocs with an image URL are registered for lazy loading; the tag records the
			// URL and whether a request has already been made.
			if (post.getImg().length() > 0)
			{
				ImageView image = (ImageView)bloc.findViewById(R.id.item_news_img);
				ImageViewInfo im = new ImageViewInfo();
				im.url = post.getImg();
				image.setTag(im);
				images.add(image);
			}

			TextView dateText = (TextView)bloc.findViewById(R.id.item_news_date);
			dateText.setText(model.getFormattedDate(post));
			TextView titleText = (TextView)bloc.findViewById(R.id.item_news_title);
			titleText.setText(post.getTitle());
			TextView editorText = (TextView)bloc.findViewById(R.id.item_news_editor);
			editorText.setText(editor != null ? editor.getName() : "");
			if (rtl)
			{
				dateText.setGravity(Gravity.RIGHT);
				titleText.setGravity(Gravity.RIGHT);
				editorText.setGravity(Gravity.LEFT);
			}
			else
				editorText.setGravity(Gravity.RIGHT);
			
			// Video channels get a half-transparent play overlay; other posts clear it in case a
			// layout variant shows it by default.
			ImageView playView = (ImageView)bloc.findViewById(R.id.item_news_play);
			if (playView != null)
			{
				if (channel != null && channel.getIsVideo() == true)
				{
					playView.setVisibility(View.VISIBLE);
					playView.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(playView, 0.5f);
				}
				else
				{
					playView.setVisibility(View.GONE);
					playView.setImageBitmap(null);
				}
			}

			// Margin and width are converted from points to pixels with the screen density.
			LayoutParams p = (RelativeLayout.LayoutParams)bloc.getLayoutParams();
			if (isRTL)
				p.setMargins(0, (int)(10.f * density), (int)(margin * density), 0);
			else
				p.setMargins((int)(margin * density), (int)(10.f * density), 0, 0);
			
			p.width = (int)(maxWidth * density);
			if (lastId[col] == 0)
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				p.addRule(RelativeLayout.BELOW, lastId[col]);
			
			// Each bloc is placed horizontally to the side of the last bloc in the previous
			// column; the lowest-first choice keeps that column non-empty.
			if (col > 0)
				p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);

			outter.removeView(bloc);
			content.addView(bloc, p);

			info.estimatedHeight = estimatedHeight;
			bloc.setTag(info);
			blocs.add(bloc);

			// firstInCol is computed before lastId is updated, so it tells whether this post
			// opened its column.
			firstInCol = (lastId[col] == 0);
			lastId[col] = BASE_ID + i;
			colHeight[col] += estimatedHeight;
			
			// Ad bloc placed at the top of the last column
			if (nbCol > 1 && col == (nbCol - 2) && firstInCol && getSmallestWidthInPoints() > 600)
			{
				// The ad goes in when the post that opens column nbCol - 2 is placed, which
				// happens before the last column gets any post: with 4 columns it follows post 2,
				// and with 2 columns it follows post 0. It counts as 250 points of height.
				outter = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_pub_tablet, null);
				estimatedHeight = 250;
				col = nbCol - 1;

				RelativeLayout pub = (RelativeLayout)outter.findViewById(R.id.item_news);
				pub.setId(PUB_ID);

				p = (RelativeLayout.LayoutParams)pub.getLayoutParams();
				if (isRTL)
					p.setMargins(0, (int)(10.f * density), (int)(margin * density), 0);
				else
					p.setMargins((int)(margin * density), (int)(10.f * density), 0, 0);
				p.width = (int)(maxWidth * density);
				if (lastId[col] == 0)
					p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					p.addRule(RelativeLayout.BELOW, lastId[col]);
				
				if (col > 0)
					p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);

				outter.removeView(pub);
				content.addView(pub, p);

				info = new BlocInfo();
				info.estimatedHeight = estimatedHeight;
				pub.setTag(info);
				blocs.add(pub);

				lastId[col] = pub.getId();
				colHeight[col] += estimatedHeight;
				
				// The ad view is requested only once per layout; removeBlocs destroys it so the
				// next result set requests a fresh one.
				if (adViewBloc == null)
					requestAdMobBloc();
			}
		}

		// Recorded so updateBlocs can tell whether a configuration change altered the column
		// count.
		lastNbCol = nbCol;
		// Bottom padding of getAdmobHeight plus 10 points keeps room below the last blocs.
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int)((getAdmobHeight() + 10) * getScreenDensity()));
		System.gc();
	}

	/**
	 * Re-flows the existing blocs when the column count changes, using the same placement as
	 * addPostBlocs and the stored estimated heights; nothing is inflated again.
	 */
	@SuppressLint("NewApi") void updateBlocs()
	{
		if (blocs != null)
		{
			int maxWidth = 300;
			int ws = getScreenWidthInPoints();
			if (ws == 600)
				maxWidth = 280;
			float density = getScreenDensity();

			int nbCol = ws / maxWidth;
			// Same column count means the current rules still hold, so nothing is redone.
			if (nbCol == lastNbCol)
				return;

			int margin = (int)((ws - (nbCol * maxWidth)) / (float)(nbCol + 1));

			int[] lastId = new int[nbCol];
			int[] colHeight = new int[nbCol];
			for (int i = 0; i < nbCol; i++)
			{
				lastId[i] = 0;
				colHeight[i] = 0;
			}

			// The ad bloc is found first because it is not placed in list order; it is placed when
			// its trigger column opens.
			int pubBlocIdx = -1;
			for (int i = 0; i < blocs.size(); i++)
			{
				RelativeLayout bloc = blocs.get(i);
				final int id = bloc.getId();
				if (id == PUB_ID)
				{
					pubBlocIdx = i;
				}
			}

			for (int i = 0; i < blocs.size(); i++)
			{
				int col = 0;
				int height = 9999;
				for (int j = 0; j < nbCol; j++)
				{
					if (colHeight[j] < height)
					{
						col = j;
						height = colHeight[j];
					}
				}

				boolean addPubBloc = false;

				final int id = blocs.get(i).getId();
				// The ad bloc's own slot in the list is skipped; it is positioned only through
				// addPubBloc below.
				if (id != PUB_ID)
				{
					RelativeLayout bloc = blocs.get(i);
					int estimatedHeight;
					BlocInfo info = (BlocInfo)bloc.getTag();
					if (info != null)
						estimatedHeight = info.estimatedHeight;
					else
						estimatedHeight = 50;
	
					LayoutParams p = (RelativeLayout.LayoutParams)bloc.getLayoutParams();
					if (isRTL)
						p.setMargins(0, (int)(10.f * density), (int)(margin * density), 0);
					else
						p.setMargins((int)(margin * density), (int)(10.f * density), 0, 0);
					p.width = (int)(maxWidth * density);
					// Rules from the previous layout must be cleared or they would combine with
					// the new ones; removeRule exists only from API 17, and before that setting a
					// verb to 0 clears it.
					if (Build.VERSION.SDK_INT >= 17)
					{
						p.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						p.removeRule(RelativeLayout.BELOW);
						p.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
					}
					else
					{
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						p.addRule(RelativeLayout.BELOW, 0);
						p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
					}
	
					if (lastId[col] == 0)
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					else
						p.addRule(RelativeLayout.BELOW, lastId[col]);
	
					if (col > 0)
						p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
	
					bloc.setLayoutParams(p);
					
					// Same trigger as in addPostBlocs; on a change to one column no trigger fires,
					// so the ad bloc keeps its previous params.
					boolean firstInCol = (lastId[col] == 0);
					if (nbCol > 1 && col == (nbCol - 2) && firstInCol)
						addPubBloc = true;
					else
						addPubBloc = false;
					lastId[col] = id;
					colHeight[col] += estimatedHeight;
				}

				if (addPubBloc == true && pubBlocIdx != -1)
				{
					col = nbCol - 1;
					int estimatedHeight = 250;
	
					RelativeLayout pub = blocs.get(pubBlocIdx);
	
					LayoutParams p = (RelativeLayout.LayoutParams)pub.getLayoutParams();
					if (isRTL)
						p.setMargins(0, (int)(10.f * density), (int)(margin * density), 0);
					else
						p.setMargins((int)(margin * density), (int)(10.f * density), 0, 0);
					p.width = (int)(maxWidth * density);
					if (Build.VERSION.SDK_INT >= 17)
					{
						p.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						p.removeRule(RelativeLayout.BELOW);
						p.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
					}
					else
					{
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						p.addRule(RelativeLayout.BELOW, 0);
						p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
					}
	
					if (lastId[col] == 0)
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					else
						p.addRule(RelativeLayout.BELOW, lastId[col]);
	
					if (col > 0)
						p.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
	
					pub.setLayoutParams(p);
	
					lastId[col] = pub.getId();
					colHeight[col] += estimatedHeight;
				}
			}

			lastNbCol = nbCol;
			content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int)((getAdmobHeight() + 10) * getScreenDensity()));
		}
	}

	/**
	 * Destroys the ad view and detaches every result bloc; resetting lastNbCol to 0 makes the next
	 * re-flow run.
	 */
	void removeBlocs()
	{
		if (adViewBloc != null)
		{
			adViewBloc.setAdListener(null);
    		if (adViewBloc.getParent() != null)
    		{
    			RelativeLayout parent = (RelativeLayout)adViewBloc.getParent();
    			parent.removeView(adViewBloc);
    		}
    		adViewBloc.destroy();
    		adViewBloc = null;
		}

		if (blocs != null)
		{
			for (int i = 0; i < blocs.size(); i++)
			{
				RelativeLayout bloc = blocs.get(i);
				ViewGroup parent = (ViewGroup)bloc.getParent();
				parent.removeView(bloc);
			}
		}
		blocs = null;
		images = null;
		lastNbCol = 0;
	}

	/**
	 * Sums getTop up the parent chain until it reaches parent or a direct child of the root; e.g.
	 * an image at 12 in a bloc at 400 in content at 0 gives 412.
	 */
	private int getTopInView(View view, View parent)
	{
		if (view == parent)
			return 0;
		if (view.getParent() == view.getRootView())
		{
			return view.getTop();
		}

    	return view.getTop() + getTopInView((View)view.getParent(), parent);
	}

	/**
	 * The 100 ms delay lets freshly added blocs get laid out, since positions and heights read
	 * before layout would be zero.
	 */
	private void updateBlocImagesAsync()
	{
		if (scroll != null)
		{
			scroll.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					updateBlocImages();					
				}
			}, 100);
		}
	}

	/**
	 * Starts a load for each image whose top or bottom edge falls strictly inside the visible
	 * scroll range and has not been requested yet; the loader is created on first use.
	 */
	private void updateBlocImages()
	{
		if (images != null)
		{
			int scrollY = scroll.getScrollY();
			int scrollH = scroll.getHeight();
			for (int i = 0; i < images.size(); i++)
			{
				ImageView image = images.get(i);
				int top = getTopInView(image, scroll);
				int bottom = top + image.getHeight();

				ImageViewInfo info = (ImageViewInfo)image.getTag();
				if (info != null && info.url != null && info.url.length() > 0 && (((bottom > scrollY && bottom < scrollY + scrollH) || (top > scrollY && top < scrollY + scrollH))) && info.imageRequested == false)
				{
					if (imageLoader == null)
						imageLoader = new ImageLoader(this);
					imageLoader.DisplayImage(info.url, image, true, null);
					info.imageRequested = true;
				}
			}
		}
	}

	/**
	 * Clears bitmaps and resets the request flags so the next visibility pass loads them again.
	 */
	void removeBlocImages()
	{
		if (images != null)
		{
			for (int i = 0; i < images.size(); i++)
			{
				ImageView image = images.get(i);
				if (image != null)
				{
					image.setImageBitmap(null);
					ImageViewInfo im = (ImageViewInfo)image.getTag();
					if (im != null)
						im.imageRequested = false;
				}
			}
		}
	}

	/**
	 * Does nothing without a publisher id; otherwise it creates a medium-rectangle AdView and
	 * starts loading it. The ad bloc shows the ad only after onAdLoaded succeeds.
	 */
	private void requestAdMobBloc()
	{
    	String publisher_id = model.getAdmobPublisherID();
    	if (publisher_id != null && publisher_id.length() > 0)
    	{
    		adViewBloc = new AdView(this);
    		adViewBloc.setAdUnitId(publisher_id);
    		adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE);
    		adViewBloc.setAdListener(new AdListener()
    		{
    			// On load, the ad bloc's placeholder contents are replaced by the ad view, scaled
    			// to 92% and set to fill the bloc.
    			public void onAdLoaded()
    			{
    				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
		    				RelativeLayout layout = getAdBloc();
		    				if (layout != null)
		    				{
		    					layout.removeAllViews();
			    				adViewBloc.setScaleX(.92f);
			    				adViewBloc.setScaleY(.92f);
		    					layout.addView(adViewBloc);
								ViewGroup.LayoutParams params = adViewBloc.getLayoutParams();
								params.width = ViewGroup.LayoutParams.MATCH_PARENT;
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		    					layout.invalidate();
		    					layout.requestLayout();
		    				}
						}
					});

    			}

    			// A failed load leaves the placeholder bloc as it is.
    			public void onAdFailedToLoad(int errorCode)
    			{
    			}

    			public void onAdOpened()
    			{
    				FlurryAgent.logEvent("ADMOB-CLIC");
    			}

    			public void onAdLeftApplication()
    			{
    				FlurryAgent.logEvent("ADMOB-LEAVE");
    			}
    		});

    		// The background colour extra comes from resources, and emulators are marked as test
    		// devices.
    		Bundle params = new Bundle();
    		params.putString("color_bg", getString(R.string.admob_background_color));
    		AdMobExtras extras = new AdMobExtras(params);

    		AdRequest.Builder builder = new AdRequest.Builder()
			.addNetworkExtras(extras)
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

    		// Exceptions from building or loading the request are swallowed, so an ad failure
    		// cannot break the result screen.
    		try
    		{
    			AdRequest adRequest = builder.build();
    			adViewBloc.loadAd(adRequest);
    		}
    		catch (Exception e)
    		{
    		}
    	}
	}

	/**
	 * Looks the ad bloc up by PUB_ID; returns null when there are no results or no ad bloc was
	 * placed.
	 */
	private RelativeLayout getAdBloc()
	{
		if (blocs != null)
		{
			for (int i = 0; i < blocs.size(); i++)
			{
				RelativeLayout bloc = blocs.get(i);
				final int id = bloc.getId();
				if (id == PUB_ID)
				{
					return bloc;
				}
			}
		}
		return null;
	}

	/**
	 * Tag on each bloc: post and position feed the click handler, and estimatedHeight feeds the
	 * column balancing in updateBlocs; the ad bloc's tag has no post.
	 */
	private static class BlocInfo
	{
		public int position;
		public int estimatedHeight;
		public PressPost post;
	}

	/**
	 * Tag on each lazily loaded image; imageRequested stops repeated loads as scrolling fires more
	 * checks.
	 */
	private static class ImageViewInfo
	{
        public boolean imageRequested;
        public String url;
	}

}
