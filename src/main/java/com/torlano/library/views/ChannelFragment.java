/*
 * Shows one channel's posts as one page among several: a header with the editor's banner and
 * favorite and push toggles, then an expandable list whose single group is kept open so the posts
 * read as a flat list. onCreate resolves the channel and editor either from saved state or from
 * the arguments newInstance builds. onCreateView then builds the views from the posts the model
 * already holds. onStart asks the model for fresh posts when none are held or the model marks them
 * stale, and swaps the result into the adapter. The page index and page count decide which
 * previous and next buttons show, and the scroll position goes through the saved-state bundle.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChannelFragment extends ParentFragment {

	private static final String TAG = "Presse.ChannelFragment";

	// Fragment managment
	private static final String STATE_EDITOR = "editor";
	/**
	 * These keys serve both the arguments built by newInstance and the saved state, so onCreate
	 * reads the same names from whichever bundle it gets; the two listview keys are written only
	 * to saved state.
	 */
	private static final String STATE_CHANNEL = "channel";
	private static final String STATE_POS = "pos";
	private static final String STATE_NB = "nb";
	private static final String STATE_TOP = "listview_top";
	private static final String STATE_INDEX = "listview_index";

	// Main data source
	private PressChannel channel;
	/**
	 * Both stay null when the model finds no match for the codes, and onCreateView then returns no
	 * view.
	 */
	private PressEditor editor;

	// Fragment managment
	private int pageNum;
	/**
	 * pageNum is this page's zero-based index among nbPages pages; with 3 pages, page 0 hides the
	 * left button and page 2 hides the right one.
	 */
	private int nbPages;

	// Data állapota
	ArrayList<PressPost> posts;

	// Main views
	private ExpandableListView listView;
	private TextView emptyText;

	// Other
	private ImageLoader imageLoader;

	// factory
	public static ChannelFragment newInstance(String editorIdent,
			String channelIdent, int pos, int nb) {

		// The arguments are read back in onCreate only when there is no saved state.
		ChannelFragment fragment = new ChannelFragment();
		Bundle args = new Bundle();
		args.putString(STATE_EDITOR, editorIdent);
		args.putString(STATE_CHANNEL, channelIdent);
		args.putInt(STATE_POS, pos);
		args.putInt(STATE_NB, nb);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ensure the model is loaded
		if (!model.isLoaded()) {
			model.waitUntilLoaded();
		}
		// get main arguments
		String editorIdent;
		String channelIdent;
		// After recreation the values written by onSaveInstanceState win over the original
		// arguments; when channel was null at save time the two codes were not written, so
		// getString yields null here and the lookups below find nothing.
		if (savedInstanceState != null) {
			// restore state
			editorIdent = savedInstanceState.getString(STATE_EDITOR);
			channelIdent = savedInstanceState.getString(STATE_CHANNEL);
			pageNum = savedInstanceState.getInt(STATE_POS);
			nbPages = savedInstanceState.getInt(STATE_NB);
		} else {
			// get arguments
			editorIdent = getArguments().getString(STATE_EDITOR);
			channelIdent = getArguments().getString(STATE_CHANNEL);
			pageNum = getArguments().getInt(STATE_POS);
			nbPages = getArguments().getInt(STATE_NB);
		}
		// get corresponding channel&editor
		channel = model.getChannelWithCode(editorIdent, channelIdent);
		editor = model.getEditorWithCode(editorIdent);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// create main view
		if (channel == null || editor == null) {
			// With no view, getView() is null, so onStart never requests posts, and listView stays
			// null, so scrollTop and the scroll saving skip their work.
			return null;
		}
		final View view = inflater.inflate(R.layout.fragment_channel, container,
				false);
		// prepare data
		posts = model.getPostsOfChannel(channel);
		// get listview
		listView = (ExpandableListView) view.findViewById(R.id.list_view);
		// The indicator is removed and the divider zeroed so the single group does not show as a
		// group.
		listView.setGroupIndicator(null);
		listView.setDividerHeight(0);
		// header view
		@SuppressLint("InflateParams")
		View header = inflater.inflate(R.layout.header_channel, null);
		// get header views
		final ImageView favorite_button = (ImageView) header
				.findViewById(R.id.favorite_button);
		final TextView favorite_text = (TextView) header
				.findViewById(R.id.favorite_text);
		final ImageView push_button = (ImageView) header
				.findViewById(R.id.push_button);
		final TextView push_text = (TextView) header
				.findViewById(R.id.push_text);
		//Etat favoris set image
		favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
		//Etat push set image
		push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
		//Etat favoris set alpha pour texte si deja favori ou non
		ViewCompat.setAlpha(push_button, channel.getIsFavori() ?1f : 0.5f);
		ViewCompat.setAlpha(push_text, channel.getIsFavori() ?1f : 0.5f);
		//favoris click listener
		OnClickListener favoriteOnClickListener = new OnClickListener() {
			// Does the reverse of the current favorite state, calling the push API alongside it,
			// then tells the hosting activity and redraws every control from the channel's state
			// after the model calls rather than toggling the icons locally.
			public void onClick(View v) {
				//si changement d'etat favoris /!\ Action inverse a l'etat actuelle (Si Etat actuelle => favoris donc changement = remove cannal et inversement)
				if (channel.getIsFavori()) {//Appel pour remove channel dans push
					model.remove_channel_push_api(channel);
					model.removeChannelAsFavorite(channel);
				} else {//Appel pour ajout channel dans push
					model.add_channel_push_api(channel);
					model.addChannelAsFavorite(channel);
				}
				((ChannelActivity) getActivity()).didChangeSelection();
				//on set nouvel imagesView
				favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
				push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
				//on modifie alpha
				ViewCompat.setAlpha(push_button, channel.getIsFavori() ?1f : 0.5f);
				ViewCompat.setAlpha(push_text, channel.getIsFavori() ?1f : 0.5f);
			}
		};
		favorite_button.setOnClickListener(favoriteOnClickListener);
		favorite_text.setOnClickListener(favoriteOnClickListener);
		//push click listener
		OnClickListener pushOnClickListener = new OnClickListener() {
			public void onClick(View v) {//Changement d'état et action inverse a l'état actuelle
				// For a channel that is not a favorite nothing changes, and only the push icon is
				// redrawn from the unchanged state.
				if (channel.getIsFavori()) {
					if (channel.getNoPush()) {
						// Le user veut de nouveau des notifications
						model.add_channel_push_api(channel);
						model.setNoPushForChannel(channel, false);
					} else {
						// Le user ne veut plus avoir de notification
						model.remove_channel_push_api(channel);
						model.setNoPushForChannel(channel, true);
					}
				}
				//si aucun changement le cannal n'ist pas favoris cannal inchangé
				//sinon on set nouvel image view
				push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
			}
		};
		push_button.setOnClickListener(pushOnClickListener);
		push_text.setOnClickListener(pushOnClickListener);
		// add header view
		listView.addHeaderView(header, null, false);

		ChannelPostAdapter postAdapter = new ChannelPostAdapter(getContext(),
				posts);
		listView.setAdapter(postAdapter);
		// Group 0 is opened at once, and the collapse listener reopens any group that collapses,
		// so the posts can never be hidden.
		listView.expandGroup(0);
		listView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				listView.expandGroup(groupPosition);
			}
		});
		emptyText = (TextView) view.findViewById(R.id.empty_text);
		emptyText.setText(channel.getIsVideo() ? R.string.aucune_video
				: R.string.aucun_article);
		// The empty text shows when posts is null or has no entries.
		emptyText.setVisibility(
				posts == null || posts.size() <= 0 ? View.VISIBLE : View.GONE);
		// banner
		final View bannerParrent = header.findViewById(R.id.bannerParrent);
		// text
		final TextView bannerText = (TextView) header.findViewById(R.id.appName);
		// image
		final ImageView bannerView = (ImageView) header.findViewById(R.id.banner);
		// assets
		Bitmap bitmap = null;
		String banner = editor.getBanner();
		// The banner is first decoded from the app assets under banners/, using the 2x name when
		// density is at least 2.0.
		if (banner != null && banner.length() > 0) {
			try (InputStream is = getContext().getAssets().open(
						"banners/"
								+ (getScreenDensity() >= 2.0 ? editor
										.getBanner2x() : editor.getBanner()))) {
				bitmap = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
			} catch (Throwable e) {
				// Any failure other than IOException, such as running out of memory while
				// decoding, also leaves bitmap null after requesting a collection, so the online
				// path below is taken.
				System.gc();
			}
		}
		if (bitmap != null) {
			bannerView.setImageBitmap(bitmap);
			bannerText.setText("");
			// The area around the banner takes the colour of pixel (1, 1), so the bitmap must be
			// at least 2 by 2 or getPixel throws.
			int color = bitmap.getPixel(1, 1);
			bannerParrent.setBackgroundColor(color);
		} else {
			bannerView.setImageBitmap(null);
			bannerText.setText(editor.getName());
			// set default color
			bannerParrent.setBackgroundColor(editor.getParseColor());
			// load online image
			if (banner != null && banner.length() > 0) {
				// The online path uses a lower density threshold than the asset path: at density
				// 1.5 the asset is the 1x name but the download is the 2x name.
				getImageLoader(getContext()).DisplayImage(
						model.getBannerFolderURL().concat(
								((getScreenDensity() > 1.0) ? editor
										.getBanner2x() : editor.getBanner())),
						bannerView, false,
						new ImageLoader.Completion() {
							@Override
							public void onComplete(Bitmap bitmap) {
								// The download can finish after the fragment has left its
								// activity, so isAdded guards the view updates.
								if (bitmap != null && isAdded()) {
									bannerText.setText("");
									int color = bitmap.getPixel(1, 1);
									bannerParrent.setBackgroundColor(color);
								}
							}
						});
			}
		}
		// catétegory name
		TextView catName = (TextView) view.findViewById(R.id.catName);
		catName.setText(channel.getPrintableName());
		// left button
		final TextView leftButton = (TextView) view
				.findViewById(R.id.leftButton);
		// The left button is shown only after the first page; its click is passed to the activity.
		if (pageNum > 0) {
			leftButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {// Click pour page precedent
					((ChannelActivity) getActivity()).onClickLeftButton(v);
				}

			});
		} else {
			leftButton.setVisibility(View.GONE);
		}
		// right button
		final TextView rightButton = (TextView) view
				.findViewById(R.id.rightButton);
		// The right button is shown only before the last page; with nbPages of 1 both buttons are
		// hidden.
		if (pageNum < (nbPages - 1)) {
			rightButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {// Click pour page Suivant
					((ChannelActivity) getActivity()).onClickRightButton(v);
				}
			});
		} else {
			rightButton.setVisibility(View.GONE);
		}

		// The index and top offset come from onSaveInstanceState and default to 0 when absent.
		if (savedInstanceState != null) {
			// Set the scroll position of the list view
			listView.setSelectionFromTop(
					savedInstanceState.getInt(STATE_INDEX, 0),
					savedInstanceState.getInt(STATE_TOP, 0));
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		if (listView != null) {
			// With the adapter detached and listView null, a late post callback and scrollTop do
			// nothing until a new view is built.
			listView.setAdapter((ExpandableListAdapter) null);
			listView = null;
		}
		super.onDestroyView();
	}

	private void requestPosts() {
		// On error or a null result the current posts are kept and only the empty text is
		// refreshed.
		model.get_channel_posts_api(new Model.RequestHandler() {
			public void onComplete(int error, Object result) {
				// emptyText is not cleared in onDestroyView, so the listView check is what stops
				// updates once the view is gone.
				if (!isAdded() || listView == null || emptyText == null) {
					return;
				}
				if (error == 0 && result != null) {
					// The result is cast without a check and must be an ArrayList of PressPost.
					posts = (ArrayList<PressPost>) result;
					((ChannelPostAdapter) listView.getExpandableListAdapter())
							.swapPosts(posts);
				}
				emptyText.setVisibility(posts == null || posts.size() <= 0 ? View.VISIBLE
						: View.GONE);
			}
		}, channel);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Posts are fetched for a page with a view, when none are held or when the model marks
		// this channel as stale.
		if (getView() != null && (posts == null || posts.size() == 0
				|| model.shouldReloadPostsOfChannel(channel))) {
			requestPosts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
		super.onDestroy();
	}

	public void scrollTop() {

		if (listView != null) {
			// this is not a mistake, its a 'reinforce' method in order of .. it
			// has worked or not
			listView.setSelection(0);
			listView.setSelectionFromTop(0, 0);
		}
	}

	public void fragmentBecomeVisible() {
		// nothing
	}

	/**
	 * Leaving the page sends its list back to the top, so the page opens at the top when shown
	 * again.
	 */
	public void fragmentBecomeHidden() {
		scrollTop();
	}

	
	// --------------------------------------------------------------------------------
	// ------------------------------------ GETTERS -----------------------------------
	// --------------------------------------------------------------------------------

	private ImageLoader getImageLoader(Context context) {
		// The loader is built once with the first context given and then reused by the banner and
		// by every row.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate can leave channel null; nothing is then saved for it.
		if (channel != null) {
			outState.putString(STATE_EDITOR, channel.getEditor());
			outState.putString(STATE_CHANNEL, channel.getIdent());
		}
		outState.putInt(STATE_POS, pageNum);
		outState.putInt(STATE_NB, nbPages);
		if (listView != null) {
			// save the scroll position of the list view
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = v != null ? v.getTop() - listView.getPaddingTop() : 0;
			outState.putInt(STATE_INDEX, index);
			outState.putInt(STATE_TOP, top);
		}
	}

	// --------------------------------------------------------------------------------
	// ---------------------------------- ADAPTER -------------------------------------
	// --------------------------------------------------------------------------------
	
	//Creation d'une classer ChannelPostAdapter adapter des cannaux implementant BaseExpendableListAdapt
	private class ChannelPostAdapter extends BaseExpandableListAdapter {
		private Context ctx;
		ArrayList<PressPost> listPosts;
		private LayoutInflater inflater;

		//Creation d'un contructeur pour ChannelPostAdpater
		public ChannelPostAdapter(Context context, ArrayList<PressPost> posts) {
			ctx = context;
			listPosts = posts;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getGroup(int gPosition) {
			// The group stands for the whole post list, so that list is returned as its value.
			return listPosts;
		}

		@Override
		public int getGroupCount() {
			return 1;
		}

		@Override
		public long getGroupId(int gPosition) {
			return 1;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// A new empty FrameLayout of zero height is built on each call, so the group row takes
			// no space.
			View v = new FrameLayout(ctx);
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Rows are not selectable here; clicks are handled by the listener set on each
			// item_news view instead.
			return false;
		}

		@Override
		public int getChildrenCount(int gPosition) {
			return listPosts != null ? listPosts.size() : 0;
		}

		@Override
		public Object getChild(int gPosition, int cPosition) {
			// An index past the end gives null instead of throwing.
			return listPosts != null && cPosition < listPosts.size() ? listPosts
					.get(cPosition) : null;
		}

		@Override
		public long getChildId(int gPosition, int cPosition) {
			// A child's id is its position in the current list.
			return cPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// create views
			final PressPost post = listPosts.get(childPosition);
			// get layout
			int layout_id;
			// A post without an image uses the text-only layout; an image 240 or wider uses the
			// large layout; otherwise the image sits right for Arabic and left for any other
			// language, so width 200 with "ar" gives item_post_image_right.
			if (post.getImg() == null || post.getImg().length() == 0) {
				layout_id = R.layout.item_post_text_only;
			} else {
				layout_id = post.getWidth() >= 240 ? R.layout.item_post_image_large
						: "ar".equals(channel.getLang()) ? R.layout.item_post_image_right
								: R.layout.item_post_image_left;
			}
			// recycling
			if (convertView != null) {
				// A recycled view is reused only when its holder was built for the same layout; a
				// missing holder or a different layout forces a new inflate.
				ChildViewHolder childViewHolder = (ChildViewHolder) convertView
						.getTag();
				if (childViewHolder == null
						|| childViewHolder.layoutId != layout_id) {
					convertView = null;
				}
			}
			// create views
			ChildViewHolder childViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(layout_id, null);
				childViewHolder = new ChildViewHolder();
				childViewHolder.layoutId = layout_id;
				childViewHolder.postImage = (ImageView) convertView
						.findViewById(R.id.item_news_img);
				childViewHolder.postDate = (TextView) convertView
						.findViewById(R.id.item_news_date);
				childViewHolder.postTitle = (TextView) convertView
						.findViewById(R.id.item_news_title);
				childViewHolder.postPlay = (ImageView) convertView
						.findViewById(R.id.item_news_play);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			// populate views
			if ("ar".equals(channel.getLang())) {
				childViewHolder.postDate.setGravity(Gravity.RIGHT);
				childViewHolder.postTitle.setGravity(Gravity.RIGHT);
			} else {
				childViewHolder.postDate.setGravity(Gravity.LEFT);
				childViewHolder.postTitle.setGravity(Gravity.LEFT);
			}
			childViewHolder.postDate.setText(model.getFormattedDate(post));
			childViewHolder.postTitle.setText(post.getTitle());
			// Image.. may be not shown in appened mode
			if (childViewHolder.postImage != null) {
				childViewHolder.postImage.setImageBitmap(null);
				if (post.getImg() != null && post.getImg().length() > 0) {
					getImageLoader(ctx).DisplayImage(post.getImg(),
							childViewHolder.postImage, true, null);
				}
			}
			// Post icon.. may be not shown in appened mode
			if (childViewHolder.postPlay != null) {
				if (channel.getIsVideo()) {
					childViewHolder.postPlay.setVisibility(View.VISIBLE);
					childViewHolder.postPlay.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(childViewHolder.postPlay, 0.5f);
				} else {
					childViewHolder.postPlay.setVisibility(View.GONE);
					childViewHolder.postPlay.setImageBitmap(null);
				}
			}
			// register for general click
			View item_news = convertView.findViewById(R.id.item_news);
			// The whole list is written to a file and the intent carries the file name, the editor
			// and channel codes, the tapped position and more set to false.
			item_news.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						Intent in = new Intent(getActivity(),
								PostActivity.class);
						model.saveSerializableToFile(listPosts,
								"listPostsChannelFragment");
						in.putExtra("file", "listPostsChannelFragment");
						in.putExtra("editor", channel.getEditor());
						in.putExtra("channel", channel.getIdent());
						in.putExtra("pos", childPosition);
						in.putExtra("more", false);
						getActivity().startActivity(in);
						getActivity().overridePendingTransition(
								R.anim.activity_scale_get_in,
								R.anim.activity_scale_get_out);
					}
				}
			});
			// special post separator
			if (childPosition == listPosts.size() - 1) {
				convertView.setPadding(convertView.getPaddingLeft(), convertView
						.getPaddingTop(), convertView.getPaddingRight(),
						(int) (10 * getScreenDensity()));
			} else {
				convertView.setPadding(convertView.getPaddingLeft(), convertView
						.getPaddingTop(), convertView.getPaddingRight(), 0);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int gPosition, int cPosition) {
			return false;
		}

		/**
		 * The adapter holds the new list itself, and notifyDataSetChanged makes the list rebind
		 * its rows.
		 */
		public void swapPosts(ArrayList<PressPost> posts) {
			listPosts = posts;
			notifyDataSetChanged();
		}

		/**
		 * layoutId records which layout the row was inflated from, so recycling can check that it
		 * matches.
		 */
		private class ChildViewHolder {
			int layoutId;
			ImageView postImage;
			TextView postDate;
			TextView postTitle;
			ImageView postPlay;
		}
	}

}
