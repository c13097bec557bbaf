/*
 * Lets the user pick a country from the model's sorted country list in a grid. Tapping a country
 * calls model.changeCountry only when it differs by code from the selected one, then closes. A
 * "list_channels_updated" broadcast replaces the grid's list while the activity is alive. Each row
 * shows a flag loaded from the bundled assets, or downloaded through ImageLoader when the asset
 * cannot be read. finish is overridden so the screen cannot close while no country is selected.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.PressCountry;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChangeCountryActivity extends ParentActivity {
    private static final String STATE_INDEX = "listview_index";
    private static final String STATE_TOP = "listview_top";

    private BroadcastReceiver listChannelsUpdatedReceiver;
    private GridView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter below reads the model's config, so the model is waited for when it is not
        // loaded yet.
        if (!model.isLoaded()) {
            model.waitUntilLoaded();
        }
        if (onTablet) {
            // Fixed tablet window of 500 by 550 or 580 units scaled by density. For example, at
            // density 2 with a smallest width over 600 the window is 1000 by 1160 pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(500*getScreenDensity()), (int) ((getSmallestWidthInPoints() > 600 ? 580 : 550)*getScreenDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.activity_change_country, null), params);
        } else {
            setContentView(R.layout.activity_change_country);
        }
        listView = (GridView) findViewById(R.id.list_view);
        ChangeCountryAdapter changeCountryAdapter = new ChangeCountryAdapter(model.getConfig().getSortedCountries());
        listView.setAdapter(changeCountryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItem returns null for positions past the list end, which the check below
                // ignores.
                PressCountry countryAtPosition = (PressCountry) listView.getAdapter().getItem(position);
                if (countryAtPosition != null) {
                    // Re-tapping the current country skips changeCountry but still closes the
                    // screen.
                    if (model.selectedCountry == null || !model.selectedCountry.getCode().equals(countryAtPosition.getCode())) {
                        model.changeCountry(countryAtPosition);
                    }
                    finish();
                }
            }
        });
        // The receiver is created and registered once per instance and unregistered in onDestroy.
        if (listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts arriving while the activity is finishing or destroyed are
                    // ignored. The list swap is posted to the UI thread because the adapter must
                    // be changed there.
                    if (intent.getAction().equals("list_channels_updated") && !isFinishing() && !isDestroyedCompat()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((ChangeCountryAdapter) listView.getAdapter()).setCountries(model.getConfig().getSortedCountries());
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("list_channels_updated");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(this, listChannelsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible rows each time the screen comes back to the front.
        if (listView != null && listView.getAdapter() != null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    public void onDestroy() {
        // Unregisters before super.onDestroy and clears the field, so a second call does nothing.
        if (listChannelsUpdatedReceiver != null) {
            unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }
        if (listView != null) {
            // Detaches the adapter so the grid no longer references it once the activity is gone.
            listView.setAdapter(null);
            listView = null;
        }
        super.onDestroy();
    }

    public void finish() {
        // While no country is selected, every close path that goes through finish shows an alert
        // and keeps the screen open.
        if (model.selectedCountry == null) {
            dialogAlert(R.string.warning, R.string.select_one_country);
            return;
        }
        super.finish();
        if (onTablet) {
            overridePendingTransition(0, R.anim.activity_top_left_close);
        } else {
            overridePendingTransition(0, R.anim.activity_out_down);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    private class ChangeCountryAdapter extends BaseAdapter {
        ImageLoader imageLoader;
        ArrayList<PressCountry> countries;

        private ChangeCountryAdapter(ArrayList<PressCountry> countries) {
            this.countries = countries;
        }

        public int getCount() {
            // A null list is treated as empty.
            if (countries != null) {
                return countries.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            if (countries == null || position >= countries.size()) {
                return null;
            }
            return countries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Uses the view-holder pattern: new rows store their holder in the tag, and recycled rows
         * read it back instead of looking up views again.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View rowView;
            if (view == null) {
                viewHolder = new ViewHolder();
                rowView = getLayoutInflater().inflate(R.layout.item_change_country, viewGroup, false);
                viewHolder.flag = (ImageView) rowView.findViewById(R.id.country_flag);
                viewHolder.name = (TextView) rowView.findViewById(R.id.country_name);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
                rowView = view;
            }
            PressCountry pressCountry = countries.get(position);
            String flagFileName = pressCountry.getCode() + "@2x.png";
            Bitmap bitmap = null;
            try {
                InputStream stream = getAssets().open("countries/" + flagFileName);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
            }
            catch (Throwable e) {
                // Any other Throwable during decoding triggers System.gc and leaves bitmap null,
                // so the flag is downloaded instead.
                System.gc();
            }

            // Fall back to downloading the flag when it is not bundled in the assets
            if (bitmap != null) {
                viewHolder.flag.setImageBitmap(bitmap);
            } else {
                // Clears a recycled row's previous flag so it does not show while the download
                // runs.
                viewHolder.flag.setImageBitmap(null);
                // One loader is created lazily and shared by all rows of this adapter.
                if (imageLoader == null) {
                    imageLoader = new ImageLoader(ChangeCountryActivity.this);
                }
                imageLoader.DisplayImage(model.getFlagFolderURL().concat(flagFileName), viewHolder.flag, false, null);
            }
            viewHolder.name.setText(pressCountry.getLocalName());
            return rowView;
        }

        /**
         * Replaces the whole list reference and redraws the grid. A null list empties it.
         */
        public void setCountries(ArrayList<PressCountry> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }

        @SuppressWarnings("unused")
        private class ViewHolder {
            ImageView flag;
            TextView name;

            private ViewHolder() {
            }
        }
    }
}
