/*
 * Shows a search screen whose single ListView first lists recent keywords from the model and,
 * after a search, lists the matching posts instead. A search starts either from a tapped keyword
 * row or from at least three characters submitted in the header's search field. Both paths call
 * model.search_posts_api behind a non-cancelable progress dialog; on success they swap in a
 * PostListAdapter, drop the keyword click listener and set postsVisible. That flag, the posts, the
 * scroll position and the header title are saved to the instance state and read back in onCreate,
 * so a recreated screen returns in the same mode. While keywords are shown, a "keywords_updated"
 * receiver rebuilds the keyword list until onDestroy unregisters it.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.util.ArrayList;

/*
 * Search Posts Activity
 */

public final class SearchActivity extends ActivityWithPostPager {

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore steps in onCreate; STATE_POSTS is
	 * written only while postsVisible is true.
	 */
	private final static String STATE_POSTS_VISIBLE = "listview_posts_visible";
	private final static String STATE_POSTS = "posts";
	private final static String STATE_TOP = "listview_top";
	private final static String STATE_INDEX = "listview_index";
	private final static String STATE_TITLE = "listview_title";

	/**
	 * False while the keyword list is shown, true once a search has succeeded. It decides which
	 * adapter onCreate installs, whether the keyword click listener, keyboard prompt and receiver
	 * are set up, and whether posts are saved.
	 */
	private boolean postsVisible = false;
	private EditText searchText;
	private ListView listView;
	/**
	 * Set to null once a search switches the list to posts.
	 */
	private ArrayList<String> keywords;
	private ArrayList<PressPost> posts;
	private TextView emptyText;
	private TextView catName;

	private BroadcastReceiver keywordsUpdatedReceiver;

	// ///////// EVENTS //////////////

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The model is waited on before any view is built, since the keyword list and every post
		// row read model data such as lastKeywords and channel lookups.
		if (!model.isLoaded()) {
			model.waitUntilLoaded();
		}

		setContentView(R.layout.activity_search);

		listView = (ListView) findViewById(R.id.list_view);
		emptyText = (TextView) findViewById(R.id.empty_text);

		if (savedInstanceState != null) {
			postsVisible = savedInstanceState.getBoolean(STATE_POSTS_VISIBLE,
					false);

			if (postsVisible) {
				posts = savedInstanceState.getParcelableArrayList(STATE_POSTS);
				// A saved flag without a saved list falls back to keyword mode.
				if (posts == null) {
					postsVisible = false;
				}
			}
		}

		View header = getLayoutInflater().inflate(R.layout.header_search, null);
		searchText = (EditText) header.findViewById(R.id.search_text);
		catName = (TextView) header.findViewById(R.id.catName);

		// Adding the header as not selectable shifts every row position down by one.
		// getItemAtPosition on the list resolves positions through the header, so the header's own
		// position yields null data.
		listView.addHeaderView(header, null, false);

		// Keyword taps are wired only in keyword mode; the listener is removed again once results
		// replace the keywords.
		if (!postsVisible) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {

					final String keyword = (String) parent
							.getItemAtPosition(position);

					// A null item here is the header row, which is ignored.
					if (keyword != null) {
						hideKeyboard();

						final ProgressDialog dialog = ProgressDialog.show(
								SearchActivity.this, "", getResources()
										.getString(R.string.search_title), true);
						dialog.setCancelable(false);

						// The trailing flag is true for a tapped keyword, while the typed-text
						// search passes false.
						model.search_posts_api(new Model.RequestHandler() {
							@Override
							public void onComplete(final int error,
									final Object result) {

								// If activity destroyed
								if (isFinishing() || isDestroyedCompat()) {
									return;
								}

								// The dialog is dismissed only after the lifecycle check, so a
								// finished screen never touches its window.
								dismissDialogSafely(dialog);

								if (error == 0) {
									// Unchecked cast: with error 0 the handler is expected to pass
									// an ArrayList of PressPost, possibly null or empty.
									posts = (ArrayList<PressPost>) result;

									listView.setAdapter(new PostListAdapter(
											posts));
									postsVisible = true;

									keywords = null;
									listView.setDividerHeight(0);

									// The empty text appears for a null or empty result, for
									// example zero posts found.
									emptyText
											.setVisibility((posts != null
													&& posts.size() > 0 ? View.GONE
													: View.VISIBLE));
									catName.setText(getString(R.string.search_title)
											+ " : \"" + keyword + "\"");

									// Post rows handle their own taps through the item_news click
									// listener, so the keyword listener must go or it would cast
									// posts to String.
									listView.setOnItemClickListener(null);
									searchText.setText("");
								} else {
									dialogAlert(
											getString(R.string.search_error_title),
											getString(R.string.search_error_text));
								}
							}
						}, keyword, true);
					}
				}
			});
		}

		// Starting a finger drag on the list hides the keyboard; flings and idle states are
		// ignored.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideKeyboard();
				}
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
			}
		});

		// Restores the mode that was saved; PostListAdapter accepts a null list and then reports
		// zero rows.
		if (postsVisible) {
			listView.setAdapter(new PostListAdapter(posts));
			listView.setDividerHeight(0);

			emptyText.setVisibility((posts != null && posts.size() > 0 ? View.GONE
					: View.VISIBLE));
		} else {
			if (model.lastKeywords != null) {
				// A copy, so later changes to model.lastKeywords do not alter the list already
				// attached to the adapter.
				keywords = new ArrayList<String>(model.lastKeywords);
			} else {
				keywords = new ArrayList<String>();
			}

			listView.setAdapter(new KeywordListAdapter(keywords));

			emptyText.setVisibility(View.GONE);
		}

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				// Only the search action starts a query, yet the method returns true for every
				// action, consuming it either way.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final String text = searchText.getText().toString();

					// The length is taken untrimmed: "ab" shows the length error, an empty field
					// does nothing, and "abc" (or three spaces) searches.
					if (text.length() >= 3) {
						hideKeyboard();

						final ProgressDialog dialog = ProgressDialog.show(
								SearchActivity.this, "", getResources()
										.getString(R.string.search_title), true);
						dialog.setCancelable(false);

						model.search_posts_api(new Model.RequestHandler() {
							@Override
							public void onComplete(final int error,
									final Object result) {

								// If activity destroyed
								if (isFinishing() || isDestroyedCompat()) {
									return;
								}

								dismissDialogSafely(dialog);

								if (error == 0) {
									posts = (ArrayList<PressPost>) result;

									listView.setAdapter(new PostListAdapter(
											posts));
									postsVisible = true;

									keywords = null;
									listView.setDividerHeight(0);

									emptyText
											.setVisibility((posts != null
													&& posts.size() > 0 ? View.GONE
													: View.VISIBLE));
									catName.setText(getString(R.string.search_title)
											+ " : \"" + text + "\"");

									searchText.setText("");
									listView.setOnItemClickListener(null);
								} else {
									dialogAlert(
											getString(R.string.search_error_title),
											getString(R.string.search_error_text));
								}
							}
						}, text, false);
					} else if (text.length() > 0) {
						dialogAlert(R.string.search_error_title,
								R.string.search_text_length_error_text);
					}
				}

				return true;
			}
		});

		// Only in keyword mode does the field take focus, and the keyboard opens after 500 ms,
		// giving the window time to be shown.
		if (!postsVisible) {
			searchText.requestFocus();

			searchText.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If activity destroyed
					if (isFinishing())
						return;

					showKeyboard();
				}
			}, 500);
		}

		// The receiver is registered only in keyword mode. onReceive re-checks postsVisible
		// because a later search can switch to posts while the receiver stays registered until
		// onDestroy.
		if (!postsVisible && keywordsUpdatedReceiver == null) {
			keywordsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (!postsVisible) {
						// The adapter is replaced on the UI thread, since the list may only be
						// changed there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (model.lastKeywords != null) {
									keywords = new ArrayList<String>(
											model.lastKeywords);
								} else {
									keywords = new ArrayList<String>();
								}

								listView.setAdapter(new KeywordListAdapter(
										keywords));
							}
						});
					}
				}
			};

			final IntentFilter filter = new IntentFilter("keywords_updated");
			registerReceiver(keywordsUpdatedReceiver, filter);
		}

		// After recreation the field is made unfocusable so the keyboard stays closed, then the
		// scroll position and header title are put back, with search_title as the default title.
		if (savedInstanceState != null) {
			clearFocus();

			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX,
					0), savedInstanceState.getInt(STATE_TOP, 0));
			catName.setText(savedInstanceState.getString(STATE_TITLE,
					getText(R.string.search_title).toString()));
		}
	}

	/**
	 * Leaves the field unfocusable until it is clicked; that click makes it focusable again,
	 * focuses it and opens the keyboard. The click listener stays attached afterwards.
	 */
	private void clearFocus() {
		searchText.clearFocus();
		searchText.setFocusableInTouchMode(false);
		searchText.setFocusable(false);

		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				searchText.setFocusableInTouchMode(true);
				searchText.setFocusable(true);
				searchText.requestFocus();

				showKeyboard(searchText);
			}
		});
	}

	/**
	 * Null or already hidden dialogs are skipped.
	 */
	private void dismissDialogSafely(final ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			// dismiss may throw if the window is already detached
			try {
				dialog.dismiss();
			} catch (final Exception e) {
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
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onClickClose(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();

		// The closing animation mirrors for right-to-left layouts using the inherited isRTL flag.
		overridePendingTransition(0, isRTL ? R.anim.activity_top_left_close
				: R.anim.activity_top_right_close);

		hideKeyboard();
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter and unregistering the receiver here pairs with the registration in
		// onCreate; the null check covers a receiver never registered in posts mode.
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}

		if (keywordsUpdatedReceiver != null) {
			unregisterReceiver(keywordsUpdatedReceiver);
			keywordsUpdatedReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_POSTS_VISIBLE, postsVisible);

		if (postsVisible) {
			outState.putParcelableArrayList(STATE_POSTS, posts);
		}

		if (listView != null) {
			// The position is stored as the first visible index plus the pixel offset of its top
			// edge below the padding. For example, index 4 with its child at top -30 and padding 0
			// is later restored by setSelectionFromTop(4, -30).
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : (v.getTop() - listView
					.getPaddingTop());

			outState.putInt(STATE_INDEX, index);
			outState.putInt(STATE_TOP, top);
		}

		if (catName != null)
			outState.putString(STATE_TITLE, catName.getText().toString());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// ///////// HELPER CLASSES //////////////

	private class PostListAdapter extends BaseAdapter {
		/**
		 * Adapter for search results; rows pick one of four layouts per post, and tapping a row
		 * opens PostActivity on that post.
		 */
		ArrayList<PressPost> listPosts;

		/**
		 * One image loader per adapter, so a new search result list gets a new loader.
		 */
		private ImageLoader imageLoader;

		public PostListAdapter(final ArrayList<PressPost> posts) {
			super();
			listPosts = posts;
			imageLoader = new ImageLoader(SearchActivity.this);
		}

		@Override
		public int getCount() {
			return (listPosts != null) ? listPosts.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (listPosts != null && position < listPosts.size()) ? listPosts
					.get(position) : null;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder childViewHolder = null;
			// Layout choice: no image means text only, an image width of 240 or more means the
			// large layout, and smaller images go right for channels whose language is "ar", left
			// otherwise. For example, width 300 gives the large layout in any language.
			final PressPost post = listPosts.get(position);
			final PressChannel channel = model
					.getChannelWithNum(post.getChannelId());
			PressEditor editor = model.getEditorOfChannel(channel);
			boolean isRTL = channel != null && "ar".equals(channel.getLang());
			final int layout_id;

			if (post.getImg() == null || post.getImg().length() == 0) {
				layout_id = R.layout.item_post_editor_text_only;
			} else {
				if (post.getWidth() >= 240) {
					layout_id = R.layout.item_post_editor_image_large;
				} else if (isRTL) {
					layout_id = R.layout.item_post_editor_image_right;
				} else {
					layout_id = R.layout.item_post_editor_image_left;
				}
			}

			// A recycled row is reused only when its holder records the same layout; otherwise a
			// fresh one is inflated.
			if (convertView != null) {
				childViewHolder = (ViewHolder) convertView.getTag();

				if (childViewHolder == null
						|| childViewHolder.layoutId != layout_id) {
					// Recycled view has another layout: inflate a new one
					convertView = null;
				}
			}

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(layout_id, null);

				childViewHolder = new ViewHolder();
				childViewHolder.layoutId = layout_id;
				childViewHolder.postImage = (ImageView) convertView
						.findViewById(R.id.item_news_img);
				childViewHolder.postDate = (TextView) convertView
						.findViewById(R.id.item_news_date);
				childViewHolder.postTitle = (TextView) convertView
						.findViewById(R.id.item_news_title);
				childViewHolder.postEditor = (TextView) convertView
						.findViewById(R.id.item_news_editor);
				childViewHolder.postPlay = (ImageView) convertView
						.findViewById(R.id.item_news_play);

				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ViewHolder) convertView.getTag();
			}

			// RTL
			if (isRTL) {
				childViewHolder.postDate.setGravity(Gravity.RIGHT);
				childViewHolder.postTitle.setGravity(Gravity.RIGHT);
				childViewHolder.postEditor.setGravity(Gravity.LEFT);
			} else {
				childViewHolder.postDate.setGravity(Gravity.LEFT);
				childViewHolder.postTitle.setGravity(Gravity.LEFT);
				childViewHolder.postEditor.setGravity(Gravity.RIGHT);
			}

			// Date and title
			childViewHolder.postDate.setText(model.getFormattedDate(post));
			childViewHolder.postTitle.setText(post.getTitle());

			if (childViewHolder.postImage != null) {
				// The old bitmap is cleared first so a recycled row does not briefly show the
				// previous post's image.
				childViewHolder.postImage.setImageBitmap(null);

				if (post.getImg() != null && post.getImg().length() > 0) {
					imageLoader.DisplayImage(post.getImg(),
							childViewHolder.postImage, true, null);
				}
			}

			// Editor
			childViewHolder.postEditor.setText(editor != null ? editor
					.getName() : "");

			// The play icon appears only for posts of a video channel, drawn half transparent.
			if (childViewHolder.postPlay != null) {
				if (channel != null && channel.getIsVideo()) {
					childViewHolder.postPlay.setVisibility(View.VISIBLE);
					childViewHolder.postPlay.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(childViewHolder.postPlay, 0.5f);
				} else {
					childViewHolder.postPlay.setVisibility(View.GONE);
					childViewHolder.postPlay.setImageBitmap(null);
				}
			}

			final View item_news = convertView.findViewById(R.id.item_news);
			// A tap writes the whole result list to the file "listPostsSearchActivity" and passes
			// that file name and the row position to PostActivity, with "more" set to false.
			item_news.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this,
							PostActivity.class);

					// File stuff
					model.saveSerializableToFile(listPosts,
							"listPostsSearchActivity");
					intent.putExtra("file", "listPostsSearchActivity");

					intent.putExtra("pos", position);
					intent.putExtra("more", false);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_scale_get_in,
							R.anim.activity_scale_get_out);
				}
			});

			// Handle last item separation (+10dp padding)
			if (position == listPosts.size() - 1) {
				// Only the last row gets a 10 dp bottom padding; at density 2.0 that is 20 px.
				// Other rows are reset to 0 because recycled views may carry the extra padding.
				convertView.setPadding(convertView.getPaddingLeft(),
						convertView.getPaddingTop(),
						convertView.getPaddingRight(),
						(int) (10 * getScreenDensity()));
			} else {
				convertView.setPadding(convertView.getPaddingLeft(),
						convertView.getPaddingTop(),
						convertView.getPaddingRight(), 0);
			}

			return convertView;
		}

		public void swapPosts(final ArrayList<PressPost> posts) {
			listPosts = posts;
			notifyDataSetChanged();
		}

		/**
		 * layoutId records which layout the row was inflated from, so getView can tell whether a
		 * recycled row fits; postImage and postPlay are null in layouts without them.
		 */
		private class ViewHolder {
			int layoutId;
			ImageView postImage;
			TextView postDate;
			TextView postTitle;
			TextView postEditor;
			ImageView postPlay;
		}
	}

	/**
	 * Adapter for the recent-keyword rows; getItem returns the keyword string that the click
	 * listener in onCreate searches for.
	 */
	private class KeywordListAdapter extends BaseAdapter {
		ArrayList<String> listKeywords;

		public KeywordListAdapter(final ArrayList<String> array) {
			super();

			listKeywords = array;
		}

		@Override
		public int getCount() {
			return (listKeywords != null) ? listKeywords.size() : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return (listKeywords != null && position < listKeywords.size()) ? listKeywords
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_keyword, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.keyword_text);

				// Left gravity is applied only for left-to-right layouts and only at inflation;
				// right-to-left rows keep the layout's own gravity.
				if (isRTL == false) {
					viewHolder.textView.setGravity(Gravity.LEFT);
				}

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String keyword = (String) getItem(position);

			if (keyword != null) {
				viewHolder.textView.setText(keyword);
			} else {
				// A null entry is shown as "???".
				viewHolder.textView.setText("???");
			}

			return convertView;
		}

		private class ViewHolder {
			TextView textView;
		}
	}
}
