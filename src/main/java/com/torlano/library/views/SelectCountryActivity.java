/*
 * Shows the country list from the model's config, and tapping a row opens SelectEditorActivity for
 * that country's code. Two receivers listen for in-app broadcasts: one reloads the list when
 * channels change, and the other only records that a selection changed, so finish() can announce
 * "favorites_updated" once on close. finish() also refuses to close while shouldSelectOne is set
 * and no favorite exists. The list scroll position is saved into the instance state Bundle and
 * restored in onCreate.
 */
package com.torlano.library.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.PressCountry;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class SelectCountryActivity extends ParentActivity {

    private ListView listView = null;
    private BroadcastReceiver listChannelsUpdatedReceiver;
    private BroadcastReceiver didChangeSelectionReceiver;
    /**
     * Set only by didChangeSelectionReceiver and read in finish() to decide whether to send the
     * "favorites_updated" broadcast.
     */
    private boolean didChangeSelection = false;
    /**
     * Comes from the EXTRA_SHOULD_SELECT_ONE intent extra; when true, finish() keeps the activity
     * open until at least one favorite channel exists.
     */
    private boolean shouldSelectOne = false;
    public static final String EXTRA_SHOULD_SELECT_ONE = "shouldSelectOne";

    // State pour la ListView
    private static final String STATE_INDEX = "listview_index";
    private static final String STATE_TOP = "listview_top";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter built below reads getConfig().getSortedCountries(), so the model must be
        // loaded before the list is created.
        if(!this.model.isLoaded()){
            this.model.waitUntilLoaded();
        }

        Intent intent = getIntent();
        this.shouldSelectOne = intent.getBooleanExtra(SelectCountryActivity.EXTRA_SHOULD_SELECT_ONE, false);

        this.setContentView(R.layout.activity_select_country);

        this.listView = (ListView) findViewById(R.id.list_view);
        this.listView.setAdapter(new SelectCountryAdapter(this.model.getConfig().getSortedCountries()));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItem returns null for a position past the end of the list, hence the null
                // check before building the intent.
                PressCountry currentCountry = (PressCountry) listView.getAdapter().getItem(position);

                if(currentCountry != null){

                    Intent intent = new Intent(SelectCountryActivity.this, SelectEditorActivity.class);
                    intent.putExtra("country", currentCountry.getCode());
                    // The editor screen is always opened with shouldSelectOne false; the
                    // one-favorite rule stays checked here in finish().
                    intent.putExtra("shouldSelectOne", false);
                    startActivity(intent);

                    overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
                }
            }
        });

        // Each receiver is registered only when its field is null, and onDestroy unregisters it
        // and clears the field, so every registration has exactly one matching unregistration.
        if(this.listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                public void onReceive(Context arg0, final Intent intent) {

                    if (intent.getAction().equals("list_channels_updated")) {
                        // The adapter gets a freshly sorted list only while the activity is still
                        // alive, so a broadcast that arrives during teardown does not touch the
                        // list.
                        if (!isFinishing() && !isDestroyedCompat()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SelectCountryAdapter) listView.getAdapter()).setCountries(model.getConfig().getSortedCountries());
                                }
                            });
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("list_channels_updated");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(this, listChannelsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if(this.didChangeSelectionReceiver == null) {
            didChangeSelectionReceiver = new BroadcastReceiver() {
                public void onReceive(Context arg0, final Intent intent) {
                    if (intent.getAction().equals("did_change_selection")) {
                        didChangeSelection = true;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("did_change_selection");
            ContextCompat.registerReceiver(this, didChangeSelectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // On demande à la ListView de restaurer la position du scroll
        // à partir de notre Bundle
        if(savedInstanceState != null){
            // Restores the row index and pixel offset written by onSaveInstanceState; a missing
            // key defaults to 0, which means the top of the list.
            listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX, 0), savedInstanceState.getInt(STATE_TOP, 0));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows read the favorite count from the model in getView, so redrawing on resume shows
        // counts changed in SelectEditorActivity.
        if(this.listView != null && this.listView.getAdapter() != null){
            ((BaseAdapter)this.listView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void onClickClose(View view) {

        this.finish();
    }

    @Override
    public void onDestroy() {

        // avoid leaks
        if (this.listChannelsUpdatedReceiver != null) {
            // Unregistering twice would throw, so the field is cleared once the receiver is
            // removed.
            this.unregisterReceiver(this.listChannelsUpdatedReceiver);
            this.listChannelsUpdatedReceiver = null;
        }
        if (this.didChangeSelectionReceiver != null) {
            this.unregisterReceiver(this.didChangeSelectionReceiver);
            this.didChangeSelectionReceiver = null;
        }
        if(this.listView != null) {
            // Detaching the adapter drops the list's reference to the inner adapter, which holds a
            // reference to this activity.
            this.listView.setAdapter(null);
            this.listView = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish() {

        // onClickClose also ends up here, so this check covers the close button as well.
        int numberOfFavorites = model.getFavoriteChannels().size();
        if(this.shouldSelectOne && numberOfFavorites == 0){

            // Returning before super.finish() keeps the activity on screen, and only the warning
            // dialog appears.
            dialogAlert(R.string.warning, R.string.select_one);
            return;
        }

        if(didChangeSelection){
            Intent intent = new Intent();
            intent.setAction("favorites_updated");
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(model.getAppContext().getPackageName());
            model.getAppContext().sendBroadcast(intent);
        }

        super.finish();
        this.overridePendingTransition(0, R.anim.activity_top_left_close);
    }

    // pour sauvegarder la position du scroll actuelle de la ListView
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (listView != null) {
            // On obtient la position du scroll via la méthode
            // getFirstVisiblePosition()
            int index = listView.getFirstVisiblePosition();

            // On obtient la première vue visible, s'il y en a une
            View v = listView.getChildAt(0);
            // The offset is measured from the list's top padding. For example, if row 5 is first
            // visible and scrolled 30px above a padding of 0, the saved values are index 5 and top
            // -30, and setSelectionFromTop(5, -30) puts the list back at the same spot.
            int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

            // On sauvegarde la position du scroll dans notre Bundle
            savedInstanceState.putInt(STATE_INDEX, index);
            savedInstanceState.putInt(STATE_TOP, top);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each row shows the country's flag, local name, an editors/channels subtitle and a badge with
     * the number of favorite channels.
     */
    private class SelectCountryAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView flag;
            TextView name;
            TextView subtitle;
            TextView nb;
        }

        /**
         * Created the first time a flag is missing from the assets, then reused for every later
         * row.
         */
        ImageLoader imageLoader = null;
        /**
         * May be null, in which case getCount returns 0 and getItem returns null.
         */
        ArrayList<PressCountry> countries = null;

        private SelectCountryAdapter(ArrayList<PressCountry> countries){
            this.countries = countries;
        }

        public int getCount() {
            if(this.countries != null) {
                return this.countries.size();
            }
            else {
                return 0;
            }
        }

        public Object getItem(int position) {
            if(this.countries != null && position < this.countries.size()) {
                return this.countries.get(position);
            }

            return null;
        }

        /**
         * The id is simply the row position.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            // A recycled row view keeps its ViewHolder in the tag, so findViewById runs only when
            // a new row is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_select_country, viewGroup, false);

                holder = new SelectCountryAdapter.ViewHolder();
                holder.flag = view.findViewById(R.id.country_flag);
                holder.name = view.findViewById(R.id.country_name);
                holder.subtitle = view.findViewById(R.id.country_subtitle);
                holder.nb = view.findViewById(R.id.country_nb);

                view.setTag(holder);
            } else {
                holder = (SelectCountryAdapter.ViewHolder)view.getTag();
            }

            // getView is only called for positions below getCount, so the list is non-null here.
            PressCountry country = this.countries.get(i);

            String image = country.getCode() + (((getScreenDensity()) > 1.0) ? "@2x.png":".png");
            Bitmap b = null;

            // try to load image from assets
            try {
                // Bundled flags are tried first, and the network is used only when no bitmap was
                // decoded from the assets.
                InputStream is = getAssets().open("countries/" + image);
                b = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                // image not in assets : try to load from web
            } catch (Throwable e) {
                // Uh oh, we ran out of memory
                System.gc();
            }
            if(b != null){
                holder.flag.setImageBitmap(b);
            }
            else{
                // Clearing the image first stops a recycled row from showing the previous
                // country's flag while the download runs.
                holder.flag.setImageBitmap(null);
                if(this.imageLoader == null){
                    this.imageLoader = new ImageLoader(SelectCountryActivity.this);
                }
                // The remote URL is the flag folder URL followed by the same file name that was
                // looked up in the assets.
                this.imageLoader.DisplayImage(model.getFlagFolderURL().concat(image), holder.flag, false, null);
            }

            holder.name.setText(country.getLocalName());
            holder.subtitle.setText(subtitleForCountry(country));

            // The badge is hidden when the count is 0 and shown with the count otherwise.
            int nb = model.numberOfFavoriteChannelsForCountry(country);
            if(nb > 0){

                holder.nb.setVisibility(View.VISIBLE);
                // Uses the locale's digits only in right-to-left layout with the Arabic-numbers
                // setting on; otherwise the count is plain decimal, such as "12".
                if (isRTL && model.app.isUsingArabicNumbers()) {
                    holder.nb.setText(NumberFormat.getInstance().format(nb));
                }
                else {
                    holder.nb.setText(nb + "");
                }
            }
            else{
                holder.nb.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Applies the same digit rule as the badge in getView, for use in the subtitle.
         */
        private String number2string(int value){
            if(isRTL && model.app.isUsingArabicNumbers()){
                return NumberFormat.getInstance().format(value);
            }
            else{
                return value + "";
            }
        }

        /**
         * Builds the subtitle "editors - channels". Counts 0, 1 and 2 use fixed strings, 3 to 10
         * use the number plus the _10 string, and larger values use the _11 string. For example, 4
         * editors and 15 channels give "4 <editor_10> - 15 <channel_11>". Negative counts also
         * fall to the last branch.
         */
        private String subtitleForCountry(PressCountry country)
        {
            int nb_channels = model.getNbChannelOfCountry(country);
            int nb_editors = model.getNbEditorOfCountry(country);

            String editors = "";
            if(nb_editors == 0){
                editors = getString(R.string.setup_editor_0);
            }
            else if(nb_editors == 1){
                editors = getString(R.string.setup_editor_1);
            }
            else if(nb_editors == 2){
                editors = getString(R.string.setup_editor_2);
            }
            else if(nb_editors >= 3 && nb_editors <= 10){
                editors = number2string(nb_editors) + " " +  getString(R.string.setup_editor_10);
            }
            else {
                editors = number2string(nb_editors) + " " +  getString(R.string.setup_editor_11);
            }

            String channels = "";
            if(nb_channels == 0){
                channels = getString(R.string.setup_channel_0);
            }
            else if(nb_channels == 1){
                channels = getString(R.string.setup_channel_1);
            }
            else if(nb_channels == 2){
                channels = getString(R.string.setup_channel_2);
            }
            else if(nb_channels >= 3 && nb_channels <= 10){
                channels = number2string(nb_channels) + " " +  getString(R.string.setup_channel_10);
            }
            else {
                channels = number2string(nb_channels) + " " +  getString(R.string.setup_channel_11);
            }

            return editors + " - " + channels;

        }

        /**
         * Swaps in the new list reference and redraws the rows; listChannelsUpdatedReceiver calls
         * this on the UI thread.
         */
        public void setCountries(ArrayList<PressCountry> countries) {
            this.countries = countries;
            this.notifyDataSetChanged();
        }

    }


}
