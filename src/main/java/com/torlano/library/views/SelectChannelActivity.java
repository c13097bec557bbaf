/*
 * Lists the channels of one editor and lets the user toggle each channel as a favorite. The editor
 * comes from a code in the intent extra "editor" or in the saved state; a missing or unknown code
 * finishes the screen before any layout or receiver is set up. Each toggle calls the model's push
 * API and favorite methods, redraws the row icon and sets didChangeSelection. finish then
 * broadcasts "did_change_selection" through the app context. While the screen lives, a
 * "list_channels_updated" receiver reloads the channels from the model.
 */
package com.torlano.library.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public final class SelectChannelActivity extends ParentActivity {

	private final static String STATE_EDITOR = "editor";

	private ListView listView;
	private PressEditor editor;
	/**
	 * Set on any favorite toggle, including one later toggled back; it makes finish broadcast a
	 * change.
	 */
	private boolean didChangeSelection = false;

	private BroadcastReceiver listChannelsUpdatedReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!model.isLoaded()) {
			model.waitUntilLoaded();
		}

		String editorIdent;

		// After recreation the saved editor code is used in preference to the launching intent.
		if (savedInstanceState != null) {
			editorIdent = savedInstanceState.getString(STATE_EDITOR);
		} else {
			final Intent intent = getIntent();
			editorIdent = intent.getStringExtra("editor");
		}

		if (editorIdent == null) {
			finish();
		} else {
			editor = model.getEditorWithCode(editorIdent);

			if (editor == null) {
				finish();
			} else {
				setContentView(R.layout.activity_select_channel);

				final TextView nav_title = (TextView) findViewById(R.id.nav_title);
				nav_title.setText(editor.getName());

				listView = (ListView) findViewById(R.id.list_view);
				listView.setAdapter(new SelectChannelAdapter(model
						.getChannelsOfEditor(editor)));

				listChannelsUpdatedReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context,
							final Intent intent) {
						// The swap runs on the UI thread and assumes the list still holds a
						// SelectChannelAdapter.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((SelectChannelAdapter) listView.getAdapter())
										.swapChannels(model
												.getChannelsOfEditor(editor));
							}
						});
					}
				};

				final IntentFilter filter = new IntentFilter(
						"list_channels_updated");
				registerReceiver(listChannelsUpdatedReceiver, filter);
			}
		}
	}

	public void onClickClose(final View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		// The receiver is null when onCreate finished early for a missing or unknown editor, hence
		// the check.
		if (listChannelsUpdatedReceiver != null) {
			unregisterReceiver(listChannelsUpdatedReceiver);
			listChannelsUpdatedReceiver = null;
		}

		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the editor's code is saved; onCreate looks the editor up again through the model.
		outState.putString(STATE_EDITOR, editor.getIdent());
	}

	@Override
	public void finish() {
		// The broadcast is sent before super.finish and only if at least one toggle happened.
		if (didChangeSelection) {
			final Intent intent = new Intent();
			intent.setAction("did_change_selection");
			model.getAppContext().sendBroadcast(intent);
		}

		super.finish();

		// Enter and exit animations swap sides for right-to-left layouts.
		overridePendingTransition(
				(isRTL ? R.anim.activity_enter_right
						: R.anim.activity_enter_left),
				(isRTL ? R.anim.activity_out_left : R.anim.activity_out_right));
	}

	private class SelectChannelAdapter extends BaseAdapter {
		ArrayList<PressChannel> channels;

		private SelectChannelAdapter(final ArrayList<PressChannel> channels) {
			super();

			this.channels = channels;
		}

		@Override
		public int getCount() {
			return (channels != null) ? channels.size() : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return (channels != null && position < channels.size()) ? channels
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_select_channel, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.channel_name);
				viewHolder.button = (ImageView) convertView
						.findViewById(R.id.favorite_button);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final PressChannel channel = channels.get(position);
			viewHolder.text.setText(channel.getPrintableName());
			viewHolder.button
					.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes
							: R.drawable.circle_empty);
			// The listener is replaced on every bind so a recycled row acts on the channel it now
			// shows.
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The branch follows the channel's current favorite state; the icon below
					// re-reads getIsFavori after the model calls, so it shows the state the model
					// ended with.
					if (channel.getIsFavori()) {
						model.remove_channel_push_api(channel);
						model.removeChannelAsFavorite(channel);
					} else {
						model.add_channel_push_api(channel);
						model.addChannelAsFavorite(channel);
					}

					((ImageView) v)
							.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes
									: R.drawable.circle_empty);
					didChangeSelection = true;
				}
			});

			return convertView;
		}

		private void swapChannels(final ArrayList<PressChannel> channels) {
			this.channels = channels;
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView text;
			ImageView button;
		}
	}
}
