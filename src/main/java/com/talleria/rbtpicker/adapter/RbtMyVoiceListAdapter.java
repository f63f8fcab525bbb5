/*
 * Binds recorded Rbt tones to tone_item_fave rows, each with the bundled icon_record drawable, the
 * tone name and the singer. The row whose toneId matches the player fragment's current tone is
 * coloured as active. A tap on the description posts PlayToneEvent with the list and a fixed
 * label. The add or delete button, chosen by isAddButton for all rows, posts AddToneEvent or
 * DeleteToneEvent with true on the BusProvider bus. setRbts swaps the list and refreshList redraws
 * it.
 */
package com.talleria.rbtpicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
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

public class RbtMyVoiceListAdapter extends BaseAdapter {

	private static final String LIST_ITEM_TAG_GROUP = "group-";
	private Activity act;
    private List<Rbt> rbts;

    private boolean isAddButton = true;

    public RbtMyVoiceListAdapter(Activity act, List<Rbt> rbts) {
        this.act = act;
        this.rbts = rbts;
    }

    public void setRbts(List<Rbt> rbts) {
        this.rbts = rbts;
    }

    public boolean isAddButton() {
        return isAddButton;
    }

    public void setIsAddButton(boolean isAddButton) {
        this.isAddButton = isAddButton;
    }

    @Override
    public int getCount() {
        return rbts.size();
    }

    @Override
    public Object getItem(int i) {
        return rbts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {

		// Only fresh inflations receive the group- tag, so recycled rows keep the tag of the
		// position they were created for.
		if (vi == null) {

			LayoutInflater inflater = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.tone_item_fave, null);
			vi.setTag(LIST_ITEM_TAG_GROUP + position);
		}
        ImageView imgIcon = (ImageView) vi.findViewById(R.id.album_thumbnail);

		Typeface font = Typeface.createFromAsset(act.getAssets(),
				"Sysabex Satura Medium.ttf");
        TextView txtSong = (TextView) vi.findViewById(R.id.rbt_song_title);
        txtSong.setTypeface(font);
        txtSong.setPaintFlags(txtSong.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

        TextView txtSinger = (TextView) vi.findViewById(R.id.rbt_song_singer);
        txtSinger.setTypeface(font);
        txtSinger.setPaintFlags(txtSong.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);

		// Setting all values in listview

		final Rbt rbt = rbts.get(position);

        // The image never comes from the Rbt itself; every row loads the same local drawable
        // regardless of uploadType.
        Picasso.with(act)
                .load(R.drawable.icon_record)
                .fit()
                .into(imgIcon);

        txtSong.setText(rbts.get(position).toneName);
        txtSinger.setText(rbts.get(position).singerName);

		final String currentPlayingToneId = getActivePlayingToneId();

		// When no tone is loaded this compares against null, which equals rejects, so the row is
		// drawn inactive.
		if (rbt.toneId.equals(currentPlayingToneId))
			setToneTextActive(txtSong, txtSinger);
		else
			setToneTextInactive(txtSong, txtSinger);

		// The tone is fetched by position at tap time, so after setRbts a tap plays the item now
		// at that index, together with the whole list.
		vi.findViewById(R.id.rbt_description).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						BusProvider
								.getInstance()
								.post(new PlayToneEvent(rbts.get(position),
										rbts, "Kayıtlarım"));

					}
				});
		ImageButton btnAdd = (ImageButton) vi
				.findViewById(R.id.rbt_action_add);
		ImageButton btnDelete = (ImageButton) vi
				.findViewById(R.id.rbt_action_delete);

        // Both buttons are reset on each bind because recycled rows may carry the visibility and
        // listener of an earlier item or mode.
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

                    // The second argument is true here, while the history adapter posts the same
                    // event with false.
                    BusProvider.getInstance().post(new DeleteToneEvent(rbt, true));
				}
			});
        }

		return vi;
	}

	private void setToneTextActive(TextView toneName, TextView toneArtist) {
		toneName.setTextColor(act.getResources().getColor(
				R.color.sysabex_blue));
		toneArtist.setTextColor(act.getResources().getColor(
				R.color.sysabex_blue));
	}

	private void setToneTextInactive(TextView toneName, TextView toneArtist) {
		toneName.setTextColor(act.getResources().getColor(
				R.color.rbt_list_song_text_color));
		toneArtist.setTextColor(act.getResources().getColor(
				R.color.rbt_list_artist_text_color));
	}

	/**
	 * Three outcomes: an empty string with no player fragment, null when the fragment holds no
	 * tone, otherwise that tone's id.
	 */
	private String getActivePlayingToneId() {
		// Get reference to the player fragment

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
	 * Call this after setRbts, setIsAddButton or a change in the playing tone so visible rows
	 * rebind.
	 */
	public void refreshList() {
		notifyDataSetChanged();
	}
	
	
}
