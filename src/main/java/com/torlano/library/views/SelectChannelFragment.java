/*
 * Shows a two-pane picker: an expandable list of editors grouped under the model's group
 * categories, and a list of the channels of whichever editor was last tapped, where each channel
 * can be toggled as a favorite. onCreateView builds the groups from the model, wires both lists
 * and registers a receiver for "list_channels_updated" that rebuilds the groups and reloads the
 * selected editor's channels. Favorite toggles go straight to the model, redraw the editor badges
 * after a short delay and set a flag. onDetach reads that flag to broadcast "favorites_updated"
 * once. The receiver lives from onCreateView to onDestroyView.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class SelectChannelFragment extends ParentFragment {

    private static final String TAG = "Presse.ChannelFragment";

    /**
     * Replaced by a new list on every call to loadGroupArray, both at view creation and on each
     * update broadcast; the editor adapter keeps whichever list it was last handed.
     */
    private ArrayList<CategoryEditorGroup> groupArray;

    private TextView nav_title, empty_text;
    private ExpandableListView listViewEditor;
    private ListView listViewChannel;
    private LinearLayout fragment_layout;
    /**
     * Editor whose channels fill the right list; null until the first tap, and set back to null
     * when an update no longer finds its identifier in the model.
     */
    private PressEditor selectedEditor;
    /**
     * Non-null only while registered with the activity; onDestroyView unregisters and clears it,
     * so the next onCreateView registers a fresh one.
     */
    private BroadcastReceiver listChannelsUpdatedReceiver;
    /**
     * Set by any favorite toggle and checked in onDetach; nothing sets it back to false.
     */
    private boolean didChangeSelection = false;
    private boolean withAnim;

    public SelectChannelFragment() {
    }

    /**
     * The flag travels in the arguments bundle, so it is still readable when the system recreates
     * the fragment.
     */
    public static SelectChannelFragment newInstance(boolean withAnim) {
        SelectChannelFragment fragment = new SelectChannelFragment();
        Bundle args = new Bundle();
        args.putBoolean("withAnim", withAnim);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model must be loaded before onCreateView reads its categories and editors.
        if (!model.isLoaded()) {
            model.waitUntilLoaded();
        }

        // A restored fragment never replays the opening animation, so a rotation does not animate
        // again; only a fresh creation reads the argument, which defaults to false.
        if (savedInstanceState != null) {
            withAnim = false;
        } else {
            withAnim = getArguments().getBoolean("withAnim", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_channel, container, false);

        fragment_layout = (LinearLayout) view.findViewById(R.id.select_channel_layout);
        // The height cap is applied as soon as the layout exists; onConfigurationChanged applies
        // it again.
        adjustLayoutSize();

        nav_title = (TextView) view.findViewById(R.id.nav_title);
        empty_text = (TextView) view.findViewById(R.id.empty_text);

        // --- Categories + Editors
        listViewEditor = (ExpandableListView) view.findViewById(R.id.list_editor);
        loadGroupArray();
        listViewEditor.setGroupIndicator(null);
        // Setting the adapter is deferred until the view has been laid out; groupArray is read
        // when the runnable runs, so groups rebuilt by an earlier update are the ones shown.
        listViewEditor.post(new Runnable() {
            public void run() {
                listViewEditor.setAdapter(new ListEditorAdapter(getActivity(), groupArray));
                // Expand all
                for (int i = 0; i < listViewEditor.getExpandableListAdapter().getGroupCount(); i++) {
                    // All groups start expanded because the list is shown as flat sections, not as
                    // foldable groups.
                    listViewEditor.expandGroup(i);
                }
                // Disable expand collapse
                listViewEditor.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        // Expanding again from the collapse callback keeps every group open, so
                        // tapping a header changes nothing.
                        listViewEditor.expandGroup(groupPosition);
                    }
                });
            }
        });

        // --- Channels
        listViewChannel = (ListView) view.findViewById(R.id.list_channel);
        // A null channel list gives zero rows, so the pane is empty until an editor is tapped.
        listViewChannel.setAdapter(new ListChannelAdapter(getActivity(), null));

        if (listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast can arrive after the fragment has left its activity, when
                    // getActivity would return null.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadGroupArray();

                                // Until the posted runnable sets the adapter there is nothing
                                // to swap; it reads the new groupArray then.
                                ListEditorAdapter adapter = (ListEditorAdapter) listViewEditor.getExpandableListAdapter();
                                if (adapter != null) {
                                    adapter.swapEditors(groupArray);
                                    // Groups that the update added are expanded too.
                                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                                        listViewEditor.expandGroup(i);
                                    }
                                }

                                // The old editor object may be out of date, so it is looked up
                                // again by identifier. If it no longer exists, the title is
                                // cleared, the empty text is shown and the channel list is
                                // emptied.
                                if (selectedEditor != null) {
                                    selectedEditor = model.getEditorWithCode(selectedEditor.getIdent());
                                    if (selectedEditor != null) {
                                        nav_title.setText(selectedEditor.getName());
                                        ((ListChannelAdapter)listViewChannel.getAdapter()).swapChannels(model.getChannelsOfEditor(selectedEditor));
                                    } else {
                                        nav_title.setText("");
                                        empty_text.setVisibility(View.VISIBLE);
                                        ((ListChannelAdapter)listViewChannel.getAdapter()).swapChannels(null);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            // Registered on the activity, so onDestroyView must unregister it on the same
            // activity.
            IntentFilter filter = new IntentFilter("list_channels_updated");
            getActivity().registerReceiver(listChannelsUpdatedReceiver, filter);
        }

        return view;
    }

    /**
     * Only categories whose isGroup returns true become sections, in the model's order, each with
     * the editors the model gives for it. No categories gives an empty list and so an empty editor
     * pane.
     */
    private void loadGroupArray() {
        groupArray = new ArrayList<>();
        for (int i = 0; i < model.categories.size(); i++) {
            PressCategory category = model.categories.get(i);
            if (category.isGroup()) {
                groupArray.add(new CategoryEditorGroup(category, model.getEditorsOfCategory(category)));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (withAnim) {
            View innerView = view.findViewById(R.id.select_channel_layout_anim);
            // The animation opens from the top-right corner in right-to-left layouts and from the
            // top-left otherwise.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), isRTL ? R.anim.activity_top_right_open : R.anim.activity_top_left_open);
            innerView.startAnimation(animation);
        }
    }

    @Override
    public void onDestroyView() {
        if (listChannelsUpdatedReceiver != null) {
            // Pairs with the registration in onCreateView, so at most one receiver exists for each
            // view lifetime.
            getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }
        if (listViewEditor != null) {
            // The cast picks the ExpandableListView overload of setAdapter. Clearing the field
            // lets the delayed badge refresh see the view is gone and skip itself.
            listViewEditor.setAdapter((ExpandableListAdapter) null);
            listViewEditor = null;
        }
        if (listViewChannel != null) {
            listViewChannel.setAdapter(null);
            listViewChannel = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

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
        adjustLayoutSize();
    }

    private void adjustLayoutSize() {
        if (fragment_layout != null) {
            // The parent must be a RelativeLayout, or this cast fails.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fragment_layout.getLayoutParams();
            // The height is capped at 800 points converted to pixels. A 1000-point-tall screen at
            // density 2 gets 1600 px; a 700-point screen fills its parent.
            if (this.getScreenHeightInPoints() > 800) {
                p.height = (int) (800 * this.getScreenDensity());
            } else {
                p.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Listeners get a single notification however many toggles happened. It is sent through
        // the application context because the activity may already be going away.
        if (didChangeSelection) {
            Intent intent = new Intent();
            intent.setAction("favorites_updated");
            model.getAppContext().sendBroadcast(intent);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One instance per section of the editor list: a category paired with the editors shown under
     * it.
     */
    private class CategoryEditorGroup {
        PressCategory category;
        ArrayList<PressEditor> editors;

        private CategoryEditorGroup(PressCategory category, ArrayList<PressEditor> editors) {
            this.category = category;
            this.editors = editors;
        }
    }

    // ---------------
    // --- Editors
    // ---------------
    private class ListEditorAdapter extends BaseExpandableListAdapter {
        private Context ctx;
        private ArrayList<CategoryEditorGroup> groups;
        /**
         * Fetches banners from the banner folder URL when the packaged asset cannot be decoded.
         */
        private ImageLoader imageLoader;

        private class GroupViewHolder {
            TextView categoryName;
        }

        class ChildViewHolder {
            ImageView bannerImageView;
            TextView bannerText;
            RelativeLayout bannerParrent;
            TextView nbText;
        }

        private ListEditorAdapter(Context context, ArrayList<CategoryEditorGroup> groups) {
            ctx = context;
            this.groups = groups;
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getGroupCount() {
            // A null group list counts as zero groups rather than failing.
            return groups != null ? groups.size() : 0;
        }

        @Override
        public Object getGroup(int gPosition) {
            return groups != null && gPosition < groups.size() ? groups.get(gPosition) : null;
        }

        @Override
        public long getGroupId(int gPosition) {
            // Group and child IDs are just their positions.
            return gPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // With one group or none, the header becomes a zero-height FrameLayout, so a lone
            // category shows its editors with no heading. That view carries no tag, which the
            // branch below relies on.
            if (getGroupCount() <= 1) {
                convertView = new FrameLayout(ctx);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            } else {
                CategoryEditorGroup group = (CategoryEditorGroup) getGroup(groupPosition);
                GroupViewHolder gholder;

                // A recycled zero-height header has no holder, so it is not reused.
                if (convertView == null || convertView.getTag() == null) {
                    // Inflated without a parent root, which is what the InflateParams suppression
                    // covers.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_select_editor_group, null);
                    gholder = new GroupViewHolder();

                    gholder.categoryName = (TextView) convertView.findViewById(R.id.category_name);

                    convertView.setTag(gholder);
                } else {
                    gholder = (GroupViewHolder) convertView.getTag();
                }

                gholder.categoryName.setText(group.category.getShortTitle());
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getChildrenCount(int gPosition) {
            return groups != null && gPosition < groups.size() ? groups.get(gPosition).editors.size() : 0;
        }

        @Override
        public Object getChild(int gPosition, int cPosition) {
            return groups != null && cPosition < groups.get(gPosition).editors.size() ? groups.get(gPosition).editors.get(cPosition) : null;
        }

        @Override
        public long getChildId(int gPosition, int cPosition) {
            return cPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CategoryEditorGroup group = (CategoryEditorGroup) getGroup(groupPosition);
            // Children are read straight from the group's editor list, so childPosition must be
            // within it.
            final PressEditor editor = group.editors.get(childPosition);

            ChildViewHolder childViewHolder;
            // Every recycled child view was inflated here, so its tag is always a ChildViewHolder.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_select_editor_child, null);
                childViewHolder = new ChildViewHolder();

                childViewHolder.bannerImageView = (ImageView) convertView.findViewById(R.id.banner);
                childViewHolder.bannerText = (TextView) convertView.findViewById(R.id.editor_name);
                childViewHolder.bannerParrent = (RelativeLayout) convertView.findViewById(R.id.bannerParrent);
                childViewHolder.nbText = (TextView) convertView.findViewById(R.id.nb_text);

                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }

            // --- Set background
            Bitmap bitmap = null;
            String banner = editor.getBanner();
            if (banner != null && banner.length() > 0) {
                // Density above 1 picks the 2x asset name. For example, density 2.0 opens
                // "banners/" plus getBanner2x, and density 1.0 uses getBanner. An IOException,
                // such as a missing asset, leaves bitmap null and falls through to the fallback.
                try (InputStream is = ctx.getAssets().open("banners/" + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()))) {
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (IOException erreur) {
                } catch (Throwable e) {
                    // Any other throwable during decoding, such as running out of memory, triggers
                    // a garbage collection hint and also leaves bitmap null.
                    System.gc();
                }
            }

            if (bitmap != null) {
                childViewHolder.bannerImageView.setImageBitmap(bitmap);
                // The name is cleared so it does not sit on top of the banner image.
                childViewHolder.bannerText.setText("");

            } else {
                // This also clears a bitmap left on a recycled row. The editor's name shows on its
                // colour until the loader, if a banner name exists, fills the image from the
                // network with the same density choice.
                childViewHolder.bannerImageView.setImageBitmap(null);
                childViewHolder.bannerText.setText(editor.getName());
                childViewHolder.bannerParrent.setBackgroundColor(editor.getParseColor());
                if (banner != null && banner.length() > 0) {
                    this.imageLoader.DisplayImage(model.getBannerFolderURL().concat(getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), childViewHolder.bannerImageView, false, null);
                }
            }

            // --- Number
            int nb = model.numberOfFavoriteChannelsForEditor(editor);
            if (nb > 0) {
                childViewHolder.nbText.setVisibility(View.VISIBLE);
                if (model.app.isUsingArabicNumbers()) {
                    childViewHolder.nbText.setText(NumberFormat.getInstance().format(nb));
                } else {
                    childViewHolder.nbText.setText("" + nb);
                }
            } else {
                childViewHolder.nbText.setVisibility(View.GONE);
            }

            // --- Set action
            childViewHolder.bannerParrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedEditor = editor;
                    nav_title.setText(editor.getName());
                    // Selecting an editor hides the empty text, replaces the channel list and sets
                    // the title.
                    empty_text.setVisibility(View.GONE);

                    ((ListChannelAdapter) listViewChannel.getAdapter()).swapChannels(model.getChannelsOfEditor(editor));
                }
            });

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // IDs are declared stable even though they are positions.
            return true;
        }

        @Override
        public boolean isChildSelectable(int gPosition, int cPosition) {
            // Children are never selected by the list; taps are handled by the banner listener
            // instead.
            return false;
        }

        /**
         * Used by the update receiver: replaces the groups and redraws the list.
         */
        private void swapEditors(ArrayList<CategoryEditorGroup> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }
    }

    // ---------------
    // --- Channels
    // ---------------
    private class ListChannelAdapter extends BaseAdapter {
        /**
         * Null while no editor is selected; getCount then reports zero rows.
         */
        ArrayList<PressChannel> channels;

        private class ViewHolder {
            TextView text;
            ImageView button;
        }

        private ListChannelAdapter(Context context, ArrayList<PressChannel> channels) {
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels != null ? channels.size() : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return channels != null && position < channels.size() ? channels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflating against the parent without attaching keeps the row's layout params.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_select_channel, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.channel_name);
                viewHolder.button = (ImageView) convertView.findViewById(R.id.favorite_button);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // getView is only called for positions below getCount, so channels is non-null here.
            final PressChannel channel = channels.get(position);

            viewHolder.text.setText(channel.getPrintableName());
            // The icon reflects the favorite state the model holds at bind time.
            viewHolder.button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swap favorite state
                    if (channel.getIsFavori()) {
                        // The push call comes before the model update in both branches.
                        model.remove_channel_push_api(channel);
                        model.removeChannelAsFavorite(channel);
                    } else {
                        model.add_channel_push_api(channel);
                        model.addChannelAsFavorite(channel);
                    }

                    // Refresh cell
                    ((ImageView)v).setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);

                    // Notify favorites change on detach
                    didChangeSelection = true;

                    // Refresh groups
                    listViewEditor.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && listViewEditor != null && listViewEditor.getExpandableListAdapter() != null) {
                                ((BaseExpandableListAdapter)listViewEditor.getExpandableListAdapter()).notifyDataSetChanged();
                            }
                        }
                    }, 100);

                }
            });

            return convertView;
        }

        /**
         * Replaces the shown channels and redraws; null empties the list.
         */
        private void swapChannels(ArrayList<PressChannel> channels) {
            this.channels = channels;
            notifyDataSetChanged();
        }
    }
}
