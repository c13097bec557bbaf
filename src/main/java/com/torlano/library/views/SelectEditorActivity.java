/*
 * Lists the editors of one country, grouped under that country's group-type categories, in a list
 * whose sections always stay expanded, and opens the channel picker for a tapped editor.
 * loadGroupArray builds the group list from the model and SelectEditorAdapter renders it. A
 * "list_channels_updated" broadcast rebuilds the list and swaps it into the adapter. A
 * "did_change_selection" broadcast only sets a flag, which finish() turns into a
 * "favorites_updated" broadcast on close. Both receivers are registered in onCreate and
 * unregistered in onDestroy, and when launched with "shouldSelectOne" the screen will not close
 * while the model has no favorite channels.
 */
package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressCountry;
import com.torlano.library.model.PressEditor;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class SelectEditorActivity extends ParentActivity
{

    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy; the null
     * checks in onCreate keep each one registered once per instance.
     */
    private BroadcastReceiver didChangeSelectionReceiver;
    private BroadcastReceiver listChannelsUpdatedReceiver;

    /**
     * Replaced by a new list on each loadGroupArray call; the adapter holds whichever list was
     * last handed to it.
     */
    ArrayList<CategoryEditorGroup> groupArray;
    private ExpandableListView listView; //expandable listview

    private static final String STATE_INDEX = "listview_index";
    private static final String STATE_TOP = "listview_top";

    /**
     * Set by the "did_change_selection" broadcast and read in finish(); once true it stays true
     * for the rest of this activity's life.
     */
    private boolean didChangeSelection = false;
    /**
     * Read from the launching intent; when true, finish() keeps the screen open until at least one
     * favorite channel exists.
     */
    private boolean shouldSelectOne = false;

    /**
     * Pairs a category with the editors the model returns for it in the current country; there is
     * one instance per list section.
     */
    private class CategoryEditorGroup
    {
        PressCategory category;
        ArrayList<PressEditor> editors;

        private CategoryEditorGroup(PressCategory category, ArrayList<PressEditor> editors)
        {
            this.category = category;
            this.editors = editors;
        }
    }

    /**
     * Two-level adapter in which sections are categories and children are editors; group and child
     * ids are simply their positions.
     */
    private class SelectEditorAdapter extends BaseExpandableListAdapter
    {
        private ArrayList<CategoryEditorGroup> groups;
        private ImageLoader imageLoader;

        private SelectEditorAdapter(Context context, ArrayList<CategoryEditorGroup> groups)
        {
            this.groups = groups;
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getGroupCount()
        {
            // A null group list is treated as an empty one.
            return groups != null ? groups.size() : 0;
        }

        @Override
        public Object getGroup(int gPosition)
        {
            return groups != null && gPosition < groups.size() ?
                    groups.get(gPosition) : null;
        }

        @Override
        public long getGroupId(int gPosition)
        {
            return gPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View
                convertView, ViewGroup parent)
        {

            View view;
            // With one section or none, each header is an empty FrameLayout of zero height, so a
            // single category shows only its editors and no title row. Example: a country with one
            // group category gives getGroupCount() 1, and that header is hidden.
            if (getGroupCount() <= 1)
            {
                view = new FrameLayout(SelectEditorActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
            else
            {
                CategoryEditorGroup group = (CategoryEditorGroup) getGroup(groupPosition);

                GroupViewHolder gholder;

                // A recycled zero-height header has no holder, so it is not reused.
                if (convertView == null || convertView.getTag() == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.item_select_editor_group, null);

                    gholder = new GroupViewHolder();
                    gholder.categoryName = (TextView) convertView.findViewById(R.id.category_name);

                    convertView.setTag(gholder);
                }
                else
                {
                    gholder = (GroupViewHolder) convertView.getTag();
                }

                gholder.categoryName.setText(group.category.getShortTitle());

                view = convertView;
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list consult isChildSelectable, which is always false;
            // taps are handled by the banner's own click listener instead.
            return false;
        }

        @Override
        public int getChildrenCount(int gPosition)
        {
            return groups != null && gPosition < groups.size() ?
                    groups.get(gPosition).editors.size() : 0;
        }

        @Override
        public Object getChild(int gPosition, int cPosition)
        {
            return groups != null && cPosition < groups.get(gPosition).editors.size() ?
                    groups.get(gPosition).editors.get(cPosition) : null;
        }

        @Override
        public long getChildId(int gPosition, int cPosition)
        {
            return cPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            CategoryEditorGroup group = (CategoryEditorGroup) getGroup(groupPosition);
            // editor is final so that the click listener created below can capture it.
            final PressEditor editor = group.editors.get(childPosition);

            ChildViewHolder childViewHolder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.item_select_editor_child, null);

                childViewHolder = new ChildViewHolder();
                childViewHolder.bannerImageView = (ImageView) convertView.findViewById(R.id.banner);
                childViewHolder.bannerText = (TextView) convertView.findViewById(R.id.editor_name);
                childViewHolder.bannerParrent = (RelativeLayout) convertView.findViewById(R.id.bannerParrent);
                childViewHolder.nbText = (TextView) convertView.findViewById(R.id.nb_text);

                convertView.setTag(childViewHolder);
            }
            else
            {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }


            // The banner is first looked for in the bundled assets under "banners/", using the 2x
            // file name when screen density is above 1.0 (density 2.0 picks getBanner2x()). Only
            // getBanner() is tested for being empty, even when the 2x name is the one used.
            Bitmap bitmap = null;
            String banner = editor.getBanner();

            if (banner != null && banner.length() >0)
            {
                try (InputStream is = getAssets().open("banners/".concat(getScreenDensity() > 1.0 ?
                            editor.getBanner2x() : editor.getBanner())))
                {
                    bitmap = BitmapFactory.decodeStream(is);
                }
                catch (IOException e)
                {
                    // l'image n'a pas encore été telechargée. On utilisera du background color & du text
                }
                catch (Throwable e)
                {
                    // Any other failure while opening or decoding, such as running out of memory,
                    // leaves bitmap null so the text fallback below is used, after a garbage
                    // collection is requested.
                    System.gc();
                }
            }

            if (bitmap != null)
            {
                childViewHolder.bannerImageView.setImageBitmap(bitmap);
                // The name text is cleared because a recycled row may still show a previous
                // editor's name.
                childViewHolder.bannerText.setText("");
            }
            else
            {
                // The image is cleared because a recycled row may still show another editor's
                // banner; the editor's name on its parsed background color takes its place.
                childViewHolder.bannerImageView.setImageBitmap(null);
                childViewHolder.bannerText.setText(editor.getName());
                childViewHolder.bannerParrent.setBackgroundColor(editor.getParseColor());

                // When a banner name exists but no asset could be decoded, ImageLoader is asked to
                // load the same file name from the model's banner folder URL into the image view.
                // The text shows until that image arrives.
                if (banner != null && banner.length() > 0)
                {
                    imageLoader.DisplayImage(model.getBannerFolderURL().
                            concat(getScreenDensity() > 1.0 ? editor.getBanner2x() : editor.getBanner()),
                            childViewHolder.bannerImageView, false, null);
                }

            }

            // The badge shows how many of this editor's channels are favorites. It is recomputed
            // on every bind, which is why onResume forces a rebind, and a count of 0 hides it with
            // GONE.
            int nb = model.numberOfFavoriteChannelsForEditor(editor);
            if (nb > 0)
            {
                childViewHolder.nbText.setVisibility(View.VISIBLE);

                // With the app's Arabic-numbers option on, the count is formatted by NumberFormat
                // for the default locale; otherwise it is plain decimal digits, e.g. 12 gives
                // "12".
                if (model.app.isUsingArabicNumbers())
                {
                    childViewHolder.nbText.setText(NumberFormat.getInstance().format(nb));
                }
                else
                {
                    childViewHolder.nbText.setText(nb+"");
                }

            }
            else
            {
                childViewHolder.nbText.setVisibility(View.GONE);
            }

            // The listener is set again on every bind because rows are recycled, and the old one
            // would open the wrong editor. The channel picker receives the editor's ident as the
            // "editor" extra, and the enter and exit animations are mirrored for right-to-left
            // layouts.
            childViewHolder.bannerParrent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(SelectEditorActivity.this, SelectChannelActivity.class);
                    intent.putExtra("editor", editor.getIdent());
                    startActivity(intent);
                    overridePendingTransition(isRTL ? R.anim.activity_enter_left :
                            R.anim.activity_enter_right, isRTL ? R.anim.activity_out_right :
                            R.anim.activity_out_left);
                }
            });


            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int gPosition, int cPosition)
        {
            return false;
        }

        private void swapEditors(ArrayList<CategoryEditorGroup> groups)
        {
            // Keeps a reference to the list rather than copying it, then notifies so that every
            // visible row rebinds.
            this.groups = groups;
            notifyDataSetChanged();
        }

        private class GroupViewHolder
        {
            TextView categoryName;
        }

        class ChildViewHolder
        {
            ImageView bannerImageView;
            RelativeLayout bannerParrent;
            TextView bannerText;
            TextView nbText;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The model must be loaded before loadGroupArray and the adapter read countries,
        // categories and editors from it.
        if (!model.isLoaded()) model.waitUntilLoaded();

        shouldSelectOne = getIntent().getBooleanExtra("shouldSelectOne", false);

        setContentView(R.layout.activity_select_editor);

        listView = (ExpandableListView) findViewById(R.id.list_view);

        loadGroupArray();

        // The default expand arrow is removed; groups cannot stay collapsed anyway.
        listView.setGroupIndicator(null);
        listView.setAdapter(new SelectEditorAdapter(this, groupArray));


        // Every group starts expanded, and the collapse listener below expands again any group the
        // user collapses, so each section always shows its editors.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
        {
            listView.expandGroup(i);
        }

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {

            @Override
            public void onGroupCollapse(int groupPosition)
            {
                listView.expandGroup(groupPosition);
            }
        });


        if (listChannelsUpdatedReceiver == null)
        {
            listChannelsUpdatedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The rebuild and swap are posted to the UI thread because they touch the list
                    // view and its adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadGroupArray();

                            SelectEditorAdapter adapter = (SelectEditorAdapter) listView.getExpandableListAdapter();
                            adapter.swapEditors(groupArray);
                            // Groups that the update added are expanded too.
                            for (int i = 0; i < adapter.getGroupCount(); i++)
                            {
                                listView.expandGroup(i);
                            }
                        }
                    });
                }
            };

            IntentFilter intentFilter = new IntentFilter("list_channels_updated");
            registerReceiver(listChannelsUpdatedReceiver, intentFilter);
        }


        if (didChangeSelectionReceiver == null)
        {
            didChangeSelectionReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Only records that a selection changed; the broadcast goes out once, when the
                    // activity closes.
                    didChangeSelection = true;
                }
            };

            IntentFilter intentFilter = new IntentFilter("did_change_selection");
            registerReceiver(didChangeSelectionReceiver, intentFilter);
        }


        // Restores the scroll position saved by onSaveInstanceState: pos is a flat list position
        // and top is its pixel offset.
        if (savedInstanceState != null)
        {
            int pos = savedInstanceState.getInt(STATE_INDEX, 0);
            int top = savedInstanceState.getInt(STATE_TOP, 0);

            listView.setSelectionFromTop(pos, top);
        }
    }

    /**
     * Only categories whose isGroup() is true become list sections, in model order; they are those
     * of the country named by the "country" extra, else of the selected country.
     */
    private void loadGroupArray()
    {
        // A new list is built on each call, so the list the adapter already holds is never changed
        // in place; swapEditors hands over the new one.
        groupArray = new ArrayList<>();

        PressCountry country = model.getCountryWithCode(getIntent().getStringExtra("country"));
        // If the "country" extra is missing or matches no country, the model's selected country is
        // used.
        if (country == null) country = model.selectedCountry;
        ArrayList<PressCategory> categories = model.getCategoriesOfCountry(country);

        for (int i=0; i<categories.size(); i++)
        {
            PressCategory category = categories.get(i);

            if (category.isGroup())
            {
                groupArray.add(new CategoryEditorGroup(category, model.getEditorsOfCategory(country, category)));
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebinds every row when the screen returns, e.g. from the channel picker, so the
        // favorite-count badges read the model's current numbers.
        if (listView != null && listView.getExpandableListAdapter() != null)
            ((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
    }

    public void onClickClose(View v)
    {
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before super.onDestroy(), and detaching the adapter releases
        // its group list and ImageLoader from the view.
        if (listChannelsUpdatedReceiver != null)
        {
            unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }

        if (didChangeSelectionReceiver != null)
        {
            unregisterReceiver(didChangeSelectionReceiver);
            didChangeSelectionReceiver = null;
        }

        if (listView != null)
        {
            listView.setAdapter((ExpandableListAdapter) null);
            listView = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // While a selection is required and no favorite exists, any close that goes through
        // finish(), including the close button, only shows a warning and the screen stays open.
        if (shouldSelectOne && model.getFavoriteChannels().size() == 0)
        {
            dialogAlert(R.string.warning, R.string.select_one);
        }
        else
        {
            if (didChangeSelection)
            {
                // Sent through the model's application context rather than through this activity.
                Intent intent = new Intent();
                intent.setAction("favorites_updated");
                model.getAppContext().sendBroadcast(intent);
            }

            super.finish();
            // Only an exit animation is set, and its direction follows isRTL.
            overridePendingTransition(0, isRTL?R.anim.activity_top_right_close:R.anim.activity_top_left_close);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (listView != null)
        {
            // Saves the first visible flat position and how far its top sits from the list's top
            // padding. Example: with 8 px padding and the row scrolled 30 px above it, v.getTop()
            // is -22, so top is -30. With no visible child, top is 0.
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

            savedInstanceState.putInt(STATE_INDEX, index);
            savedInstanceState.putInt(STATE_TOP, top);
        }
    }

}
