package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.RbtPlayerFragment;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.PlayToneEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages of tone tiles for the home screen tone lists (GridPagerToneFragment). Each page shows
 * TONES_PER_PAGE tiles in a row; a tile tap plays the tone within its list, the "+" button opens
 * the tone details, and the tone that plays now is drawn in the active colour.
 */
public class PagerTonesAdapter extends PagerAdapter {

    private static final int TONES_PER_PAGE = 3;

    private Context context;

    private List<Rbt> rbts;

    private String listName;

    /**
     * Pages currently held by the pager, by page position, so refreshToneAdapters can redraw them.
     */
    private SparseArray<View> livePages = new SparseArray<>();

    public PagerTonesAdapter(Context context, List<Rbt> rbts, String listName) {
        this.context = context;
        this.rbts = rbts;
        this.listName = listName;
    }

    /**
     * Pages needed for all tones; the last page may be partly filled.
     */
    @Override
    public int getCount() {
        return (rbts.size() + TONES_PER_PAGE - 1) / TONES_PER_PAGE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout page = (LinearLayout) inflater.inflate(R.layout.page_pager_tones, container, false);

        // Each tile takes an equal share of the row, also on a partly filled last page.
        for (int i = 0; i < TONES_PER_PAGE; i++) {
            View tile = inflater.inflate(R.layout.item_pager_tone, page, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            page.addView(tile, params);
            tile.setTag(new RvTonesAdapter.RbtItemHolder(tile));
        }

        bindPage(page, position);

        container.addView(page);
        livePages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        livePages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Redraws the pages on screen, so that the tone that plays now shows as active.
     */
    public void refreshToneAdapters() {
        for (int i = 0; i < livePages.size(); i++) {
            bindPage((ViewGroup) livePages.valueAt(i), livePages.keyAt(i));
        }
    }

    private void bindPage(ViewGroup page, int position) {
        String currentPlayingToneId = getActivePlayingToneId();

        for (int i = 0; i < page.getChildCount(); i++) {
            View tile = page.getChildAt(i);
            int index = position * TONES_PER_PAGE + i;

            // Empty places on the last page keep their space so the tiles stay the same size.
            if (index >= rbts.size()) {
                tile.setVisibility(View.INVISIBLE);
                tile.setOnClickListener(null);
                continue;
            }
            tile.setVisibility(View.VISIBLE);

            bindTile((RvTonesAdapter.RbtItemHolder) tile.getTag(), rbts.get(index), currentPlayingToneId);
        }
    }

    /**
     * Same binding as RvTonesAdapter.onBindViewHolder, plus the play tap and the active colour.
     */
    private void bindTile(RvTonesAdapter.RbtItemHolder holder, final Rbt rbt, String currentPlayingToneId) {
        holder.txtSingerName.setText(rbt.singerName);
        holder.txtSongName.setText(rbt.toneName);

        // set album thumbnail
        Picasso.with(this.context)
                .load(rbt.largeAlbumCover)
                .fit().into(holder.imgAlbumThumbnail);

        if (rbt.toneId != null && rbt.toneId.equals(currentPlayingToneId)) {
            setToneTextActive(holder);
        } else {
            setToneTextInactive(holder);
        }

        // The whole tile plays the tone; the tones of this list go with it as the play list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new PlayToneEvent(rbt, rbts, listName));
            }
        });

        // handle "add" button click behaviour
        holder.buttonAddRbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new AddToneEvent(rbt));
            }
        });
    }

    private void setToneTextActive(RvTonesAdapter.RbtItemHolder holder) {
        holder.txtSongName.setTextColor(context.getResources().getColor(R.color.list_text_active));
        holder.txtSingerName.setTextColor(context.getResources().getColor(R.color.list_text_active));
    }

    private void setToneTextInactive(RvTonesAdapter.RbtItemHolder holder) {
        holder.txtSongName.setTextColor(context.getResources().getColor(R.color.list_text_primary));
        holder.txtSingerName.setTextColor(context.getResources().getColor(R.color.list_text_secondary));
    }

    /**
     * @return "" if there is no active player, null if the player has no tone, and the tone ID otherwise
     */
    private String getActivePlayingToneId() {
        RbtPlayerFragment rbtPlayer = MainActivity.getMpf();

        if (rbtPlayer == null) {
            return "";
        }

        if (rbtPlayer.getTone() != null) {
            return rbtPlayer.getTone().toneId;
        } else {
            return null;
        }
    }
}
