/*
 * Binds history Rbt entries to tone_item_fave rows. Each row shows the cover or a record icon, the
 * tone name and the singer, and the row matching the player fragment's current tone is coloured as
 * active. The inflater and font are created once in the constructor and shared by every bind. Taps
 * post PlayToneEvent with the whole list and the myhistory string as label. Depending on
 * isAddButton, each row shows an add button posting AddToneEvent or a delete button posting
 * DeleteToneEvent with false, all through BusProvider.
 */
package com.talleria.rbtpicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.RbtPlayerFragment;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.DeleteToneEvent;
import com.talleria.rbtpicker.guievent.PlayToneEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RbtHistoryListAdapter extends BaseAdapter {

	private static final String LOG_TAG = RbtHistoryListAdapter.class
			.getSimpleName();
	private static final String LIST_ITEM_TAG_GROUP = "group-";
	private Activity activity;
	private LayoutInflater inflater;
	private List<Rbt> rbtList;
	/**
	 * Loaded from assets once in the constructor, so getView reuses the same Typeface instead of
	 * creating one per row.
	 */
	private Typeface font;

	/**
	 * Defaults to true, so rows show the add button until setIsAddButton(false) is called and the
	 * list is refreshed.
	 */
	private boolean isAddButton = true;

	public RbtHistoryListAdapter(Activity activity, List<Rbt> rbtList) {
		this.activity = activity;
		this.rbtList = rbtList;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		font = Typeface.createFromAsset(activity.getAssets(),
				"Sysabex Satura Medium.ttf");
	}

	public void setRbts(List<Rbt> rbts) {
		this.rbtList = rbts;
	}

	public boolean isAddButton() {
		return isAddButton;
	}

	public void setIsAddButton(boolean isAddButton) {
		this.isAddButton = isAddButton;
	}

	@Override
	public int getCount() {
		return rbtList.size();
	}

	@Override
	public Object getItem(int i) {
		return rbtList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		// Only a newly inflated row is tagged, so a recycled row keeps the group- tag of its first
		// position.
		if (v == null) {

			v = inflater.inflate(R.layout.tone_item_fave, null);
			v.setTag(LIST_ITEM_TAG_GROUP + position);
		}
		ImageView imgIcon = (ImageView) v.findViewById(R.id.album_thumbnail);

		TextView txtSong = (TextView) v.findViewById(R.id.rbt_song_title);
		txtSong.setTypeface(font);
		txtSong.setPaintFlags(txtSong.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		TextView txtSinger = (TextView) v.findViewById(R.id.rbt_song_singer);
		txtSinger.setTypeface(font);
		txtSinger.setPaintFlags(txtSong.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);
		final Rbt rbt = rbtList.get(position);

        // The null check guards the unboxing in the == 3 comparison. Type 3 rows use the local
        // icon_record drawable; all others load largeAlbumCover through Picasso.
        if (rbt.uploadType != null && rbt.uploadType == 3) {
            Picasso.with(activity)
					.load(R.drawable.icon_record)
					.fit()
					.into(imgIcon);
        } else {
            Picasso.with(activity)
					.load(rbtList.get(position).largeAlbumCover)
					.fit()
					.into(imgIcon);
        }

        txtSong.setText(rbtList.get(position).toneName);
        txtSinger.setText(rbtList.get(position).singerName);

        // A null or empty result from getActivePlayingToneId never matches through equals here, so
        // all rows stay inactive while nothing is loaded in the player.
        if (rbt.toneId.equals(getActivePlayingToneId()))
			setToneTextActive(txtSong, txtSinger);
        else
			setToneTextInactive(txtSong, txtSinger);

        // The listener captures the rbt bound at this moment, and reads the rbtList field when
        // tapped.
        v.findViewById(R.id.rbt_description).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {

						BusProvider.getInstance()
								.post(new PlayToneEvent(rbt, rbtList,
										activity.getString(R.string.myhistory)));
					}
				});

        ImageButton btnAdd = (ImageButton) v.findViewById(R.id.rbt_action_add);
        ImageButton btnDelete = (ImageButton) v
				.findViewById(R.id.rbt_action_delete);

        // Visibility and listeners are set for both buttons on each bind because a recycled row
        // may still hold the other mode's state.
        if (isAddButton) {

            btnAdd.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);

            btnAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					BusProvider.getInstance().post(new AddToneEvent(rbt));
				}
			});

            btnDelete.setOnClickListener(null);
        } else {
            btnAdd.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);

            btnAdd.setOnClickListener(null);
            btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

                    Log.d(LOG_TAG,
                            "deleteButton deleting tone, toneId: " + rbt.toneId);

                    // The second argument is false here, while the recordings adapter posts the
                    // same event with true.
                    BusProvider.getInstance().post(new DeleteToneEvent(rbt, false));
				}
			});
        }

        return v;
	}

	private void setToneTextActive(TextView toneName, TextView toneArtist) {
		toneName.setTextColor(activity.getResources().getColor(
				R.color.sysabex_blue));
		toneArtist.setTextColor(activity.getResources().getColor(
				R.color.sysabex_blue));
	}

	private void setToneTextInactive(TextView toneName, TextView toneArtist) {
		toneName.setTextColor(activity.getResources().getColor(
				R.color.rbt_list_song_text_color));
		toneArtist.setTextColor(activity.getResources().getColor(
				R.color.rbt_list_artist_text_color));
	}

	/**
	 * Returns an empty string when MainActivity has no player fragment, null when the fragment has
	 * no tone, and otherwise the current tone's id.
	 */
	private String getActivePlayingToneId() {

		RbtPlayerFragment rbtPlayer = MainActivity.getMpf();

        if (rbtPlayer == null)
            return "";

        if (rbtPlayer.getTone() != null) {

            return rbtPlayer.getTone().toneId;
        } else {

            return null;
        }
    }

	/**
	 * Rebinds visible rows, which picks up a list from setRbts, a new button mode and a change in
	 * the playing tone.
	 */
	public void refreshList() {
		notifyDataSetChanged();
	}

}
