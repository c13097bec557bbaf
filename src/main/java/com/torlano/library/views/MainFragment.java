/*
 * Shows one category of the app's press content as an expandable list, chosen by a menu position
 * passed in through the arguments. The "favoris" category shows a flat list of pushed posts
 * fetched from the model. Every other category shows editors as group rows, with their channels
 * and each channel's latest post as child rows. Broadcast receivers registered in onCreate and
 * unregistered in onDestroy rebuild or redraw the list when the model finishes loading, channels
 * or languages change, favorites change or a push arrives. Reloads requested while the page is
 * hidden or stopped are deferred through a flag and run later from onStart or setMenuVisibility,
 * while the editor/channel segment choice is stored per category in shared preferences.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Extends ParentFragment, which supplies the model, isRTL, isStarted and getScreenDensity members
 * used throughout.
 */
public final class MainFragment extends ParentFragment
{	
	/**
	 * Category shown by this page, looked up in onCreate from the possibly mirrored menu position;
	 * its code selects the mode of the whole fragment.
	 */
	private PressCategory category;
	/**
	 * True when the category code is "favoris"; this decides which adapter is built and which
	 * receivers are registered.
	 */
	private boolean isCategoryFavoris;
	/**
	 * True for the "gps" category, which additionally reacts to "user_location_updated".
	 */
	private boolean isCategoryLocation;
	/**
	 * Index into model.categories after mirroring; it also decides how the left and right header
	 * buttons behave.
	 */
	private int posMenu; 
	
	/**
	 * Puts the position in the arguments rather than a field, so onCreate can read it back after
	 * the system recreates the fragment.
	 */
	public static MainFragment newInstance(int pos)
	{
		MainFragment mMenuFragment = new MainFragment();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		mMenuFragment.setArguments(args);
		return mMenuFragment;
	}
	
	/**
	 * Bundle keys for the first visible list index and its pixel offset, written in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private static final String STATE_INDEX = "listview_index";
	private static final String STATE_TOP = "listview_top";
	
	/**
	 * Segment toggles from the list header, bound only for non-favoris categories, so
	 * updateSegment must run only in that mode.
	 */
	private TextView segment_editor;
	private TextView segment_channel;
	
	private TextView emptyText;
	private ExpandableListView listView; 
	/**
	 * 0 shows editor banners only, because getChildrenCount returns 0; 1 shows channel rows under
	 * each editor.
	 */
	private int segmentValue = 0;
	
	/**
	 * Receivers live from onCreate to onDestroy, across view recreation; each is non-null only
	 * when registered, which is what onDestroy checks.
	 */
	private BroadcastReceiver modelLoadedReceiver;
	private BroadcastReceiver listChannelsUpdatedReceiver;
	private BroadcastReceiver favoritesUpdatedReceiver;
	private BroadcastReceiver pushReceiver;
	
	/**
	 * Set when a pushed-post reload is requested while the page is hidden or stopped; cleared only
	 * after a successful reload, so a failed request leaves it set for the next trigger.
	 */
	private boolean shouldUpdatePushedPosts = false;
	/**
	 * Time in ms of the last push-triggered reload; starting at 0 lets the first push always pass
	 * the throttle.
	 */
	private long lastPushTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		posMenu = getArguments().getInt("pos");
		
		// When isRTL is set the position is mirrored: with 5 categories, position 0 maps to index
		// 4 and position 4 to index 0.
		if(isRTL)
			posMenu = model.categories.size() - 1 - posMenu;
					
		category = model.categories.get(posMenu);
		
		isCategoryFavoris = "favoris".equals(category.getCode());
		isCategoryLocation = "gps".equals(category.getCode());		
		
		// Needed only when the model is still loading at creation time; otherwise onCreateView
		// fills the list directly.
		if (!model.isLoaded())
		{
			modelLoadedReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// The broadcast may arrive before the view exists or after it is destroyed;
					// viewCreated keeps listView and emptyText from being touched in either case.
					if(isAdded() && viewCreated)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								// Mirrors the loaded-model setup in onCreateView, so the two paths
								// must stay in step.
								if(isCategoryFavoris)
								{
									ArrayList<PressPost> pushedPosts = model.getPushedPosts();
									listView.setAdapter(new MainPostAdapter(getContext(), pushedPosts));
									listView.expandGroup(0);
	
									emptyText.setText(R.string.aucun_article);
									emptyText.setVisibility(pushedPosts != null && pushedPosts.size() > 0 ? View.GONE : View.VISIBLE);
	
									// A null list means the model holds no pushed posts yet, so a
									// network reload starts as well.
									if (pushedPosts == null || model.shouldReloadPushedPosts())
										updatePushedPosts();
								}
								else
								{
									listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
									
									// Groups stay expanded at all times; the collapse listener set
									// in onCreateView reopens any group that closes.
									for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
										listView.expandGroup(i);
									
									emptyText.setText(R.string.aucune_source);					
									emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount() <= 0 ? View.VISIBLE : View.GONE);
								}
							}
						});
					}
				}
			};
			IntentFilter filter = new IntentFilter("model_loaded");
			getActivity().registerReceiver(modelLoadedReceiver, filter);
		}
		
		if(!isCategoryFavoris)
		{
			listChannelsUpdatedReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, final Intent intent)
				{
					if(isAdded())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								// "last_posts_updated" changes only each channel's latest post, so
								// the current groups are just redrawn; every other action rebuilds
								// the editor/channel groups from the model and expands them again.
								if(intent.getAction().equals("last_posts_updated"))
									((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
								else
								{
									ArrayList<ListChannelsForm> listChannels = model.getEditorsAndChannelsOfCategory(category);
									
									emptyText.setText(R.string.aucune_source);
									emptyText.setVisibility((listChannels != null && listChannels.size() > 0) ? View.GONE : View.VISIBLE);
									
									((MainChannelAdapter)listView.getExpandableListAdapter()).swapChannels(listChannels);
									
									for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
										listView.expandGroup(i);
								}
							}
						});
					}
				}
			};
			IntentFilter filter = new IntentFilter("list_channels_updated");
			filter.addAction("last_posts_updated");
			filter.addAction("languages_updated");
			// Only the location category reloads its channels when the user location changes.
			if(isCategoryLocation) {
				filter.addAction("user_location_updated");
			}
			getActivity().registerReceiver(listChannelsUpdatedReceiver, filter);
		}
			
		// The favoris page registers two receivers of its own: favorites changes and push arrivals
		// both end in updatePushedPosts.
		if (isCategoryFavoris)
		{
			favoritesUpdatedReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if(isAdded())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								// A hidden page only records the request; setMenuVisibility or
								// onStart runs the reload later.
								if(fragmentVisible)
									updatePushedPosts();
								else
									shouldUpdatePushedPosts = true;
							}
						});
					}
				}
			};
			IntentFilter filter = new IntentFilter("favorites_updated");
			getActivity().registerReceiver(favoritesUpdatedReceiver, filter);
		}
	
		if (isCategoryFavoris)
		{
			pushReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, final Intent intent)
				{
					if(isAdded())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								Bundle bundle = intent.getExtras();
								if (bundle != null)
								{
									String channelStr = bundle.getString("channel");
									String editorStr = bundle.getString("editor");
			
									// Only pushes that carry both a non-empty channel and a
									// non-empty editor extra trigger a reload.
									if (channelStr != null && channelStr.length() > 0 &&
										editorStr != null && editorStr.length() > 0)
									{
										if(fragmentVisible && isStarted)
										{
											long newTime = new Date().getTime();
											// At most one reload per 60000 ms: with lastPushTime
											// 100000, a push at 130000 is dropped and one at
											// 160001 reloads. Dropped pushes are not deferred.
											if(newTime > lastPushTime + 60000) {// 1 minute
												lastPushTime = newTime;
												updatePushedPosts();	
											}
										}
										else
											shouldUpdatePushedPosts = true;
									}
								}
							}
						});
					}
				}
			};
			IntentFilter filter = new IntentFilter("push_received");
			getActivity().registerReceiver(pushReceiver, filter);
		}
	}
	
	/**
	 * True only between the end of onCreateView and onDestroyView; the model-loaded receiver
	 * relies on it to know the views exist.
	 */
	private boolean viewCreated = false;
		
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_main, container, false); 

		emptyText = (TextView) view.findViewById(R.id.empty_text);
		
		if (isCategoryFavoris)
		{
			listView = (ExpandableListView) view.findViewById(R.id.list_view);
			listView.setGroupIndicator(null);
			listView.setDividerHeight(0);
			// Reopens any group the user collapses, so tapping a group header never hides its
			// rows.
			listView.setOnGroupCollapseListener(new OnGroupCollapseListener()
			{
				public void onGroupCollapse(int groupPosition)
				{
					listView.expandGroup(groupPosition);
				}
			});
			// The shared header is reused with its segment control hidden, since the post list has
			// no editor/channel switch. Added as non-selectable, it takes list position 0.
			View header = inflater.inflate(R.layout.header_main, null);
			header.findViewById(R.id.segment_layout).setVisibility(View.GONE);
			listView.addHeaderView(header, null, false);
			
			if(model.isLoaded())
			{
				ArrayList<PressPost> pushedPosts = model.getPushedPosts();
				listView.setAdapter(new MainPostAdapter(getContext(), pushedPosts));
				listView.expandGroup(0);
	
				emptyText.setText(R.string.aucun_article);
				emptyText.setVisibility(pushedPosts != null && pushedPosts.size() > 0 ? View.GONE : View.VISIBLE);
	
				if (pushedPosts == null || model.shouldReloadPushedPosts())
					updatePushedPosts();
			}
			else
			{
				// An empty placeholder keeps the adapter a MainPostAdapter, which
				// updatePushedPosts casts to, until the model-loaded receiver installs the real
				// list.
				listView.setAdapter(new MainPostAdapter(getContext(), new ArrayList<PressPost>()));
				
				emptyText.setText(R.string.loading_in_progress);					
				emptyText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Read before updateSegment below, so the header first appears with the stored choice.
			segmentValue = getSavedSegmentValue();

			listView = (ExpandableListView) view.findViewById(R.id.list_view);
			listView.setGroupIndicator(null);
			listView.setDividerHeight(0);
			listView.setOnGroupCollapseListener(new OnGroupCollapseListener()
			{
				public void onGroupCollapse(int groupPosition)
				{
					listView.expandGroup(groupPosition);
				}
			});
			View header = inflater.inflate(R.layout.header_main, null);
			segment_editor = (TextView) header.findViewById(R.id.segment_editor);
			segment_editor.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A click on the already active segment does nothing; otherwise the choice is
					// redrawn, saved and the adapter notified, which reruns getChildrenCount.
					if(segmentValue != 0)
					{
						segmentValue = 0;
						updateSegment();
						saveSegmentValue();
						((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();						
					}
				}
			});
			segment_channel = (TextView) header.findViewById(R.id.segment_channel);
			segment_channel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(segmentValue != 1)
					{
						segmentValue = 1;
						updateSegment();
						saveSegmentValue();
						((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
					}
				}
			});
			updateSegment();
			listView.addHeaderView(header, null, false);
			
			if(model.isLoaded())
			{
				listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
				
				for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) 
					listView.expandGroup(i);
				
				emptyText = (TextView) view.findViewById(R.id.empty_text);
				emptyText.setText(R.string.aucune_source);					
				emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount() > 0 ? View.GONE : View.VISIBLE);
			}
			else
			{
				// An empty MainChannelAdapter here lets the channel receiver cast to it and call
				// swapChannels before the model has loaded.
				listView.setAdapter(new MainChannelAdapter(getContext(), new ArrayList<ListChannelsForm>()));
				
				emptyText.setText(R.string.loading_in_progress);					
				emptyText.setVisibility(View.VISIBLE);
			}
		}
		
		TextView appName = (TextView) view.findViewById(R.id.appName);
		appName.setText(model.getAppName().toUpperCase());
		
		TextView catName = (TextView) view.findViewById(R.id.catName);
		catName.setText(category.getTitle());
		
		TextView leftButton = (TextView) view.findViewById(R.id.leftButton);
		// On the first category the left button shows a star and opens channel selection instead
		// of the activity's usual left-button action; both casts need the host activity to be a
		// MainActivity.
		if(posMenu == 0)
			leftButton.setText(R.string.white_star);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(posMenu == 0)
					((MainActivity)getActivity()).openSelectChannel(true);
				else
					((MainActivity)getActivity()).onClickLeftButton(v);
			}
		});
		
		final TextView rightButton = (TextView) view.findViewById(R.id.rightButton);
		// The last category has no next page, so its right button is hidden.
		if(posMenu < (model.categories.size() - 1))
		{
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((MainActivity)getActivity()).onClickRightButton(v);
				}
			});			
		}
		else
			rightButton.setVisibility(View.GONE);

		// Restores the position saved in onSaveInstanceState; the index counts the header row as
		// position 0.
		if(savedInstanceState != null)
			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX, 0), savedInstanceState.getInt(STATE_TOP, 0));
		
		viewCreated = true;
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Detaching the adapter and dropping listView releases the old view tree while the
		// fragment and its receivers live on; scrollTop and smoothScrollTop check listView for
		// null to cover that span.
		if(listView != null)
		{
			listView.setAdapter((ExpandableListAdapter)null);
			listView = null;
		}
		
		viewCreated = false;
		
		super.onDestroyView();
	}

	/**
	 * Asks the model for pushed posts; on success the handler gets error 0 and a list. Views are
	 * touched only while the fragment is still added, and the cast expects the favoris adapter to
	 * be installed.
	 */
	private void updatePushedPosts()
	{
		model.get_pushed_posts_api(new Model.RequestHandler()
		{
			public void onComplete(int error, Object response)
			{
				if (error == 0 && response != null && isAdded())
				{
					ArrayList<PressPost> pushedPosts = (ArrayList<PressPost>)response;
					
					((MainPostAdapter)listView.getExpandableListAdapter()).swapPosts(pushedPosts);
					
					emptyText.setVisibility(pushedPosts != null && pushedPosts.size() > 0 ? View.GONE : View.VISIBLE);

					shouldUpdatePushedPosts = false;
				}
			}
		});
	}

	/**
	 * Paints the two segments as a pair: value 0 gives the editor segment the active background
	 * and white text and the channel segment the inactive look, and value 1 does the reverse.
	 */
	private void updateSegment()
	{
		if(isAdded())
		{
			if (segmentValue == 0)
			{
				segment_editor.setBackgroundResource(R.drawable.segment_left_active);
				segment_editor.setTextColor(0xffffffff);
				segment_channel.setBackgroundResource(R.drawable.segment_right);
				segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_color));
			}
			else
			{
				segment_editor.setBackgroundResource(R.drawable.segment_left);
				segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_color));
				segment_channel.setBackgroundResource(R.drawable.segment_right_active);
				segment_channel.setTextColor(0xffffffff);
			}
		}
	}

	/**
	 * Reads the choice stored under "segment-" plus the category code; with nothing stored it
	 * defaults to 1 for categories expanded by default, else 0. Stored values are clamped, so -3
	 * becomes 0 and 5 becomes 1.
	 */
	int getSavedSegmentValue()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int value = sharedPrefs.getInt("segment-" + category.getCode(), category.isExpandedByDefault() ? 1 : 0);
		if(value < 0)
			value = 0;
		else if(value > 1)
			value = 1;
		return value;
	}

	/**
	 * Writes under the same per-category key that getSavedSegmentValue reads; apply stores the
	 * value asynchronously.
	 */
	void saveSegmentValue()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		Editor editor = sharedPrefs.edit();
		editor.putInt("segment-" + category.getCode(), segmentValue);
		editor.apply();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs a reload that was deferred while the page was stopped.
		if(shouldUpdatePushedPosts)
			updatePushedPosts();
	}
	
	@Override public void onResume() { super.onResume(); }
	@Override public void onPause() { super.onPause(); }	
	@Override public void onStop() { super.onStop(); }	
	@Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
	@Override public void onAttach(Context context) { super.onAttach(context); }	
	@Override public void onDetach() { super.onDetach(); }	

	/**
	 * Unregisters exactly the receivers that onCreate registered, on the same activity; nulling
	 * them makes a repeated pass skip them.
	 */
	@Override public void onDestroy()
	{
		if(modelLoadedReceiver != null)
		{
			getActivity().unregisterReceiver(modelLoadedReceiver);
			modelLoadedReceiver = null;
		}
		if(listChannelsUpdatedReceiver != null)
		{
			getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
			listChannelsUpdatedReceiver = null;
		}
		if(favoritesUpdatedReceiver != null)
		{
			getActivity().unregisterReceiver(favoritesUpdatedReceiver);
			favoritesUpdatedReceiver = null;
		}
		if(pushReceiver != null)
		{
			getActivity().unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Jumps to the very top, header included, without animation.
	 */
	public void scrollTop()
	{
		if(listView != null)
		{
			listView.setSelection(0);
			listView.setSelectionFromTop(0, 0);
		}
	}
	
	public void smoothScrollTop()
	{
		if(listView != null)
			listView.smoothScrollToPosition(0);
	}
	
	/**
	 * Nothing happens here; deferred reloads run from setMenuVisibility instead.
	 */
	public void fragmentBecomeVisible() {
	}
	
	/**
	 * Resets a page leaving the screen: it scrolls to the top and clears every editor group's
	 * expended flag, so each group shows its compact two-row form when the page returns.
	 */
	public void fragmentBecomeHidden()
	{
		scrollTop();

		if(!isCategoryFavoris)
		{
			for (int k = 0; k < listView.getExpandableListAdapter().getGroupCount(); k++)
				 ((ListChannelsForm)listView.getExpandableListAdapter().getGroup(k)).setExpended(false);
		
			((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Holds the last value given to setMenuVisibility; the receivers use it as this page's
	 * on-screen flag.
	 */
	private boolean fragmentVisible = false;
	
	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
				
		// Acts only on a real change; becoming visible runs any reload deferred while hidden.
		if (visible != fragmentVisible)
		{
			fragmentVisible = visible;
			
			if(fragmentVisible)
			{
				if(shouldUpdatePushedPosts)
					updatePushedPosts();
			}
		}
	}		
	
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if(listView != null)
		{
			// Save ListView scroll position
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// Offset of the first visible row relative to the list padding: a row scrolled 30 px
			// above the top with 0 padding gives -30, which setSelectionFromTop restores.
			int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
	
			outState.putInt(STATE_INDEX, index);
			outState.putInt(STATE_TOP, top);
		}
	}
	
	/**
	 * Adapter for normal categories: each group is one editor's ListChannelsForm, and its children
	 * are that editor's channel rows followed by one trailing control row.
	 */
	private class MainChannelAdapter extends BaseExpandableListAdapter
	{	
		private Context ctx;
		/**
		 * Replaced as a whole by swapChannels; this adapter never modifies it in place.
		 */
		private ArrayList<ListChannelsForm> groupes;	
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		
		private MainChannelAdapter(Context context, ArrayList<ListChannelsForm> groupes)
		{    
			this.ctx = context;
			this.groupes = groupes;
			inflater = LayoutInflater.from(ctx);
            imageLoader = new ImageLoader(ctx);
		}

		@Override
		public Object getChild(int gPosition, int cPosition)
		{
			// The trailing control row sits at index size and has no channel, so it yields null.
			return cPosition < groupes.get(gPosition).getListChannel().size() ? groupes.get(gPosition).getListChannel().get(cPosition) : null;
		}

		/**
		 * Caches a row's views; layoutId records which layout was inflated, so a recycled row is
		 * reused only for the same layout.
		 */
		class ChildViewHolder
		{
			int layoutId;
			TextView categoryTitle;
			ImageView nouvImg;
			ImageView postImage;
			TextView postDate;
			TextView postTitle;
			ImageView postPlay;
		}

		class GroupViewHolder
		{
			ImageView bannerImageView;
			TextView bannerText;
			RelativeLayout bannerParrent;
			ImageView nouvImg;
	    }
	      
		@Override
	    public long getChildId(int gPosition, int cPosition)
		{
	    	return cPosition;
		}
	
		/**
		 * Picks the row type from the channel count and the expended flag. With one channel, row 1
		 * is the closing "last" row. With two or more, row 1 is the plus row while folded, and row
		 * nbChannels is the minus row when expanded. For example, 3 folded channels give channel 0
		 * then plus, and expanded they give channels 0 to 2 then minus at 3.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			final ListChannelsForm listViewForm = (ListChannelsForm)getGroup(groupPosition);
			
			final int nbChannels = listViewForm.getListChannel().size();
			
			if(nbChannels == 1 && childPosition == 1)
			{
				convertView = inflater.inflate(R.layout.item_category_last, null);			
			}
			else if(nbChannels >= 2 && ((childPosition == 1 && !listViewForm.isExpended()) || childPosition == nbChannels))
			{
				// Control rows are always inflated fresh and get no holder tag, so the tag check
				// below never reuses them as channel rows.
				convertView = inflater.inflate(R.layout.item_category_plus, null);
				final ImageView plus_button = (ImageView) convertView.findViewById(R.id.plus_button);
				plus_button.setImageResource(listViewForm.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);
				plus_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Toggling expended and notifying switches getChildrenCount between 2 and
						// nb + 1, which adds or removes the remaining channel rows.
						if(listViewForm.isExpended())
						{
							listViewForm.setExpended(false);
							plus_button.setImageResource(R.drawable.circle_button_plus);
							MainChannelAdapter.this.notifyDataSetChanged();
						}
						else
						{
							listViewForm.setExpended(true);
							plus_button.setImageResource(R.drawable.circle_button_minus);
							MainChannelAdapter.this.notifyDataSetChanged();
						}
					}
				});
			}
			else
			{
				final PressChannel channel = listViewForm.getListChannel().get(childPosition);

				final PressPost post = model.getLastPostOfChannel(channel);
				
				// The layout follows the latest post: no post or no image gives text only, and an
				// image at least 240 wide gives the large layout. A narrower image sits on the
				// right for "ar" channels and on the left otherwise, so width 180 on an "fr"
				// channel picks image_left.
				int layout_id = R.layout.item_category_text_only;
				if(post == null || post.getImg() == null || post.getImg().length() == 0)
					layout_id = R.layout.item_category_text_only;
				else if(post.getWidth() >= 240)
					layout_id = R.layout.item_category_image_large;
				else
				{
					if("ar".equals(channel.getLang()))
						layout_id = R.layout.item_category_image_right;
					else
						layout_id = R.layout.item_category_image_left;
				}
					
				// A recycled view with a different layout, or with no holder because it was a
				// control row, is dropped so that a matching one is inflated.
				if(convertView != null)
				{
					ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
					if(childViewHolder == null || childViewHolder.layoutId != layout_id)
						convertView = null;
				}
		
				final ChildViewHolder childViewHolder;
				if (convertView == null)
				{
					convertView = inflater.inflate(layout_id, null);
					
					childViewHolder = new ChildViewHolder();
					
					childViewHolder.layoutId = layout_id;
					childViewHolder.categoryTitle = (TextView) convertView.findViewById(R.id.catego_text);
					childViewHolder.nouvImg = (ImageView) convertView.findViewById(R.id.nouv_img);
					childViewHolder.postImage = (ImageView) convertView.findViewById(R.id.item_news_img);
					childViewHolder.postDate = (TextView) convertView.findViewById(R.id.item_news_date);
					childViewHolder.postTitle = (TextView) convertView.findViewById(R.id.item_news_title);
					childViewHolder.postPlay = (ImageView) convertView.findViewById(R.id.item_news_play);
					
					convertView.setTag(childViewHolder);
				}
				else
				{
					childViewHolder = (ChildViewHolder) convertView.getTag();
				}
			
				childViewHolder.categoryTitle.setText(channel.getPrintableName());
	
				final String lang = channel.getLang();
				
				// Arabic channels align date and title to the right; both branches set gravity
				// because holders are recycled.
				if("ar".equals(lang))
				{
					childViewHolder.postDate.setGravity(Gravity.RIGHT);
					childViewHolder.postTitle.setGravity(Gravity.RIGHT);
				}
				else
				{
					childViewHolder.postDate.setGravity(Gravity.LEFT);
					childViewHolder.postTitle.setGravity(Gravity.LEFT);
				}
				
				// The nouveau badge is cleared as well as hidden when absent, so a recycled row
				// does not keep a stale badge.
				if(channel.getIsNouveau())
				{
					childViewHolder.nouvImg.setVisibility(View.VISIBLE);
					childViewHolder.nouvImg.setImageResource(R.drawable.nouveau_top_right);
				}
				else
				{
					childViewHolder.nouvImg.setVisibility(View.GONE);
					childViewHolder.nouvImg.setImageBitmap(null);
				}
				
				if(post != null)
				{
					childViewHolder.postDate.setVisibility(View.VISIBLE);
					childViewHolder.postDate.setText(model.getFormattedDate(post));
					childViewHolder.postTitle.setText(post.getTitle());
										
					// Text-only layouts have no image view, hence the null check; the old bitmap
					// is cleared first so a recycled row does not show the previous image while
					// the loader fetches.
					if (childViewHolder.postImage != null)
					{
						childViewHolder.postImage.setImageBitmap(null);
						
						if (post.getImg() != null && post.getImg().length() > 0)
							imageLoader.DisplayImage(post.getImg(), childViewHolder.postImage, true, null);
					}
					(((RelativeLayout.LayoutParams)childViewHolder.postTitle.getLayoutParams())).topMargin = 0;
				}
				else
				{
					// Without a post the row shows a prompt in place of a title: "ar" and "fr"
					// have their own strings, any other language uses the English ones, and video
					// channels get the watch variant.
					childViewHolder.postDate.setText("");
					childViewHolder.postDate.setVisibility(View.GONE);

					if("ar".equals(lang))
					{
						if(channel.getIsVideo())
							childViewHolder.postTitle.setText(R.string.watch_videos_ar);
						else							
							childViewHolder.postTitle.setText(R.string.read_articles_ar);
					}
					else if("fr".equals(lang))
					{
						if(channel.getIsVideo())
							childViewHolder.postTitle.setText(R.string.watch_videos_fr);
						else							
							childViewHolder.postTitle.setText(R.string.read_articles_fr);
					}
					else
					{
						if(channel.getIsVideo())
							childViewHolder.postTitle.setText(R.string.watch_videos_en);
						else							
							childViewHolder.postTitle.setText(R.string.read_articles_en);
					}
					// Moves the prompt 10 dp down into the space of the hidden date, which is 20
					// px at density 2; the branch with a post resets this margin to 0 because
					// holders are recycled.
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)childViewHolder.postTitle.getLayoutParams();
					p.topMargin = (int)(10 * getScreenDensity());
				}
				
				// Only layouts with a play view get one; video channels show it at half opacity.
				if (childViewHolder.postPlay != null)
				{
					if(channel.getIsVideo())
					{
						childViewHolder.postPlay.setVisibility(View.VISIBLE);
						childViewHolder.postPlay.setImageResource(R.drawable.play);
						ViewCompat.setAlpha(childViewHolder.postPlay, 0.5f);
					}
					else
					{
						childViewHolder.postPlay.setVisibility(View.GONE);
						childViewHolder.postPlay.setImageBitmap(null);
					}
				}
				
				// Tapping the channel header opens ChannelActivity on this editor and channel.
				final View catego_layout = convertView.findViewById(R.id.catego_layout);
				catego_layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(isAdded())
						{
							Intent myIntent = new Intent(getActivity(), ChannelActivity.class);
	
							myIntent.putExtra("editor", channel.getEditor());
							myIntent.putExtra("channel", channel.getIdent());
							
							getActivity().startActivity(myIntent);
							getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
						}
					}
				});	
				
				// With a post, a tap opens PostActivity on a one-item list at position 0 with
				// "more" set; without one it opens the channel instead.
				final View item_news = convertView.findViewById(R.id.item_news);		
				item_news.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(isAdded())
						{
							if (post != null)
							{
								Intent myIntent = new Intent(getActivity(), PostActivity.class);							
								
								ArrayList<PressPost> listPosts = new ArrayList<PressPost>();
								listPosts.add(post);
								
								myIntent.putExtra("listPosts", listPosts);
								myIntent.putExtra("editor", channel.getEditor());
								myIntent.putExtra("channel", channel.getIdent());							
								myIntent.putExtra("pos", 0);
								myIntent.putExtra("more", true);
								
								getActivity().startActivity(myIntent);
								getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
							}
							else
							{
								Intent myIntent = new Intent(getActivity(), ChannelActivity.class);
		
								myIntent.putExtra("editor", channel.getEditor());
								myIntent.putExtra("channel", channel.getIdent());
								
								getActivity().startActivity(myIntent);
								getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
							}
						}
					}
				});
			}
			
			return convertView;
		}

		/**
		 * Segment 0 hides every channel row, so only editor banners show. One channel always gives
		 * 2 rows; more give 2 while folded or nb + 1 when expanded, so 4 channels give 2 or 5.
		 */
		@Override
		public int getChildrenCount(int gPosition)
		{
			int nb = groupes.get(gPosition).getListChannel().size();
			
			// Channels plus one trailing row ("last" or "plus/minus" button)
			if(segmentValue == 0)
				return 0;	
			else if(nb <= 0)
				return 0;
			else if(nb == 1)
				return 2;
			return groupes.get(gPosition).isExpended() ? nb + 1 : 2;
		}

		@Override
		public Object getGroup(int gPosition)
		{
			return gPosition < groupes.size() ? groupes.get(gPosition) : null;
		}
		
		@Override
		public int getGroupCount()
		{
			return groupes.size();
		}
	
	    @Override
	    public long getGroupId(int gPosition)
	    {
	        return gPosition;
	    }
	      
	    /**
	     * Draws an editor banner, preferring a bundled asset, or the 2x file when screen density
	     * exceeds 1. Failing that it shows the editor name on the editor's color and, when a
	     * banner name exists, fetches the image from the model's banner folder URL.
	     */
	    @SuppressLint("InflateParams")
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	    {
	    	final ListChannelsForm listViewForm = (ListChannelsForm)getGroup(groupPosition);
			final PressEditor editor = listViewForm.getEditor();
	        	        
			final GroupViewHolder gholder;

	        if (convertView == null)
	        {
	        	convertView = inflater.inflate(R.layout.item_editor, null);
				
        		gholder = new GroupViewHolder();
    	        gholder.bannerImageView = (ImageView) convertView.findViewById(R.id.banner);
   	        	gholder.bannerText = (TextView) convertView.findViewById(R.id.editor_name);
   	        	gholder.bannerParrent = (RelativeLayout) convertView.findViewById(R.id.bannerParrent);
   	            gholder.nouvImg = (ImageView) convertView.findViewById(R.id.nouv_img);
	
   	            convertView.setTag(gholder);
	        }
	        else
	        {
	        	gholder = (GroupViewHolder) convertView.getTag();
	        }  

	        Bitmap bitmap = null;
	        
            String banner = editor.getBanner(); 

            if(banner != null && banner.length() > 0)
            {
            	// An IOException is ignored and any other Throwable triggers System.gc; both leave
            	// bitmap null so the fallback path runs.
            	try
    	        {
    	        	InputStream is = ctx.getAssets().open("banners/" + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()));
    	            bitmap = BitmapFactory.decodeStream(is);
    	            is.close();	        	
    	        }
    	        catch (IOException ex) { }
    	        catch (Throwable e) { System.gc(); }            	
            }
	        
	        if(bitmap != null)
	        {
	            gholder.bannerImageView.setImageBitmap(bitmap);
	            gholder.bannerText.setText("");
	            // The band behind the banner takes the color of the pixel at (1,1), so the area
	            // around the image blends with the banner's own edge.
	            int pixel = bitmap.getPixel(1, 1);
	        	gholder.bannerParrent.setBackgroundColor(pixel);
	        }
	        else
	        {
	            gholder.bannerImageView.setImageBitmap(null);
	        	gholder.bannerText.setText(editor.getName());
				gholder.bannerParrent.setBackgroundColor(editor.getParseColor());
					
				if (banner != null && banner.length() > 0)
					imageLoader.DisplayImage(model.getBannerFolderURL().concat(getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), gholder.bannerImageView, false, new ImageLoader.Completion() {
                        @Override
                        public void onComplete(Bitmap bitmap) {
                            // A fetched banner clears the name text and recolors the band the same
                            // way, but only while the fragment is still added.
                            if (bitmap != null && isAdded()) {
                                gholder.bannerText.setText("");
                                int pixel = bitmap.getPixel(1, 1);
                                gholder.bannerParrent.setBackgroundColor(pixel);
                            }
                        }
                    });
	        }    
			
	        // Both branches set the badge image because group views are recycled.
	        if(listViewForm.isNouveau())
	        	gholder.nouvImg.setImageResource(R.drawable.nouveau);
	    	else
	    		gholder.nouvImg.setImageBitmap(null);
	        
			// Tapping the banner opens ChannelActivity for the editor, preselecting its first
			// channel when it has any.
			gholder.bannerParrent.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(isAdded())
					{
						Intent myIntent = new Intent(getActivity(), ChannelActivity.class);

						myIntent.putExtra("editor", editor.getIdent());

						if(listViewForm.getListChannel() != null && listViewForm.getListChannel().size() > 0)
							myIntent.putExtra("channel", listViewForm.getListChannel().get(0).getIdent());

						getActivity().startActivity(myIntent);
						getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
					}
				}
			});
	        		
	        return convertView;
	    }
	
	    /**
	     * Rows are not selectable through the list itself; each row reacts to taps through its own
	     * click listeners.
	     */
	    @Override
	    public boolean areAllItemsEnabled()
	    {
			return false;
	    }
	
	    @Override
	    public boolean isChildSelectable(int gPosition, int cPosition)
	    {
			return false;
	    }
	    
	    @Override
	    public boolean hasStableIds()
	    {
	    	return true;
	    }	    
	    
	    /**
	     * Replaces the group list and redraws; callers pass the model's fresh editor/channel list.
	     */
	    private void swapChannels(ArrayList<ListChannelsForm> groupes)
		{			
			this.groupes = groupes;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Adapter for the favoris list: a single invisible group whose children are the pushed posts,
	 * so the expandable list behaves as a flat list while that group stays expanded.
	 */
	private class MainPostAdapter extends BaseExpandableListAdapter
	{	
		private Context ctx;
		/**
		 * May be null; getChildrenCount and getChild treat null as an empty list.
		 */
		ArrayList<PressPost> listPosts;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		
		public MainPostAdapter(Context context, ArrayList<PressPost> listPosts)
		{    
			this.ctx = context;
			this.listPosts = listPosts;
			inflater = LayoutInflater.from(ctx);
            imageLoader = new ImageLoader(ctx);
		}
		
		@Override
		public Object getChild(int gPosition, int cPosition)
		{
			return listPosts != null && cPosition < listPosts.size() ? listPosts.get(cPosition) : null;
		}
		
		class ChildViewHolder
		{
			int layoutId;
			ImageView postImage;
			TextView postDate;
			TextView postTitle;
			TextView postEditor;
			ImageView postPlay;
		}

		@Override
		public long getChildId(int gPosition, int cPosition)
		{
			return cPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// Called only for indices below getChildrenCount, so listPosts is non-null here; the
			// model resolves the channel and the editor from the post.
			final PressPost post = listPosts.get(childPosition);
			final PressChannel channel = model.getChannelFromPost(post);
			final PressEditor editor = model.getEditorOfChannel(channel);

			// Same choice as for channel rows, using the item_post_editor layouts: text only
			// without an image, large at width 240 or more, otherwise right for "ar" and left for
			// other languages.
			int layout_id = R.layout.item_post_editor_text_only;
			if(post.getImg() == null || post.getImg().length() == 0)
				layout_id = R.layout.item_post_editor_text_only;
			else if(post.getWidth() >= 240)
				layout_id = R.layout.item_post_editor_image_large;
			else
			{
				if("ar".equals(channel.getLang()))
					layout_id = R.layout.item_post_editor_image_right;
				else
					layout_id = R.layout.item_post_editor_image_left;
			}

			if(convertView != null)
			{
				ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
				if(childViewHolder == null || childViewHolder.layoutId != layout_id)
					convertView = null;
			}
			
			ChildViewHolder childViewHolder;			
			if (convertView == null)
			{
				convertView = inflater.inflate(layout_id, null);
				
				childViewHolder = new ChildViewHolder();
				
				childViewHolder.layoutId = layout_id;
				childViewHolder.postImage = (ImageView) convertView.findViewById(R.id.item_news_img);
				childViewHolder.postDate = (TextView) convertView.findViewById(R.id.item_news_date);
				childViewHolder.postTitle = (TextView) convertView.findViewById(R.id.item_news_title);
				childViewHolder.postEditor = (TextView) convertView.findViewById(R.id.item_news_editor);
				childViewHolder.postPlay = (ImageView) convertView.findViewById(R.id.item_news_play);
				
				convertView.setTag(childViewHolder);
			}
			else
			{
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
					
			// The editor name aligns opposite to the date and title, for example left for "ar"
			// posts.
			final String lang = channel.getLang();
			
			if("ar".equals(lang))
			{
				childViewHolder.postDate.setGravity(Gravity.RIGHT);
				childViewHolder.postTitle.setGravity(Gravity.RIGHT);
				childViewHolder.postEditor.setGravity(Gravity.LEFT);
			}
			else
			{
				childViewHolder.postDate.setGravity(Gravity.LEFT);
				childViewHolder.postTitle.setGravity(Gravity.LEFT);
				childViewHolder.postEditor.setGravity(Gravity.RIGHT);
			}
			
			childViewHolder.postDate.setText(model.getFormattedDate(post));
			childViewHolder.postTitle.setText(post.getTitle());			

			if (childViewHolder.postImage != null)
			{
				childViewHolder.postImage.setImageBitmap(null);
				
				if (post.getImg() != null && post.getImg().length() > 0)
					imageLoader.DisplayImage(post.getImg(), childViewHolder.postImage, true, null);
			}		
			
			childViewHolder.postEditor.setText(editor.getName());
			
			if (childViewHolder.postPlay != null)
			{
				if(channel.getIsVideo())
				{
					childViewHolder.postPlay.setVisibility(View.VISIBLE);
					childViewHolder.postPlay.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(childViewHolder.postPlay, 0.5f);
				}
				else
				{
					childViewHolder.postPlay.setVisibility(View.GONE);
					childViewHolder.postPlay.setImageBitmap(null);
				}
			}
			
			final View item_news = convertView.findViewById(R.id.item_news);
			item_news.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(isAdded())
					{
						// The whole list is saved to the file "listPostsMainFragment" and only
						// that name and the tapped position go into the intent, so PostActivity
						// can page through every post from the tapped one.
						Intent myIntent = new Intent(getActivity(), PostActivity.class);

						model.saveSerializableToFile(listPosts, "listPostsMainFragment");
						
						myIntent.putExtra("file", "listPostsMainFragment");
						myIntent.putExtra("pos", childPosition);
						myIntent.putExtra("more", true);
	
						getActivity().startActivity(myIntent);
						getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
					}
				}
			});

			// Only the last post gets 10 dp of bottom padding, which is 20 px at density 2; other
			// rows are reset to 0 because rows are recycled.
			if(childPosition == listPosts.size() -1)
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), (int)(10 * getScreenDensity()));
			else
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int gPosition)
		{
			return listPosts != null ? listPosts.size() : 0;
		}

		@Override
		public Object getGroup(int gPosition)
		{
			return listPosts;
		}

		@Override
		public int getGroupCount()
		{
			// There is always exactly one group, and getGroupId gives it a constant id.
			return 1;
		}

		@Override
		public long getGroupId(int gPosition)
		{
			return 1;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// A zero-height frame, so the single group adds no visible row above the posts.
			FrameLayout v = new FrameLayout(ctx);
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0 ));
			return v;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int gPosition, int cPosition)
		{
			return false;
		}
		
		/**
		 * Swaps in the reloaded posts and redraws; a null list shows no rows.
		 */
		private void swapPosts(ArrayList<PressPost> listPosts)
		{			
			this.listPosts = listPosts;
			notifyDataSetChanged();
		}
	}
}
