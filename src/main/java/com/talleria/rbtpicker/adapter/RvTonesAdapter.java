/*
 * Deprecated RecyclerView adapter that inflates sliding_rbt_item rows and fills them with a tone's
 * singer, title and large album cover, loaded through Picasso. Tapping a row's add button posts an
 * AddToneEvent to the BusProvider bus. RbtItemHolder looks up the row's child views once per
 * created view, so binding only has to set values.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * This adapter shows RBTs in a RecyclerView
 *
 * @deprecated Not supposed to use anymore
 */
@Deprecated
public class RvTonesAdapter
        extends RecyclerView.Adapter<RvTonesAdapter.RbtItemHolder> {

    private static String LOG_TAG = "SimpleRbtAdapter";

    private Context context;

    /**
     * Backing list read directly by getItemCount and onBindViewHolder, so the owner must call a
     * notify method for changes to appear.
     */
    private List<Rbt> rbts;

    public RvTonesAdapter(final Context context,final List<Rbt> rbts) {
        this.context = context;
        this.rbts = rbts;
    }

    /**
     * Inflates each row against parent without attaching it, so the row gets the parent's layout
     * params while RecyclerView does the attaching itself.
     */
    @Override
    public RbtItemHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        // create a new view

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sliding_rbt_item, parent, false);

        RbtItemHolder rbtItemHolder = new RbtItemHolder(v);

        return rbtItemHolder;
    }

    @Override
    public void onBindViewHolder( RbtItemHolder holder, int position) {

        // rbt is final so the click listener below posts the tone bound at this moment. When a
        // recycled holder is rebound, its listener is replaced with one for the new tone.
        final Rbt rbt = rbts.get(position);

        holder.txtSingerName.setText(rbt.singerName);
        holder.txtSongName.setText(rbt.toneName);

        // set album thumbnail
        Picasso.with(this.context)
                .load(rbt.largeAlbumCover)
                .fit().into(holder.imgAlbumThumbnail);

        // handle "add" button click behaviour
        holder.buttonAddRbt.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                BusProvider.getInstance().post(
                        new AddToneEvent(rbt));

            }
        });

        // TODO: set click behaviour for "descArea" layout
        holder.descArea.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return rbts.size();
    }

    /**
     * Holder of Rbt item views
     */
    public static class RbtItemHolder extends RecyclerView.ViewHolder {

        public TextView txtSongName;
        public TextView txtSingerName;
        public ImageView imgAlbumThumbnail;
        public ImageButton buttonAddRbt;
        public LinearLayout descArea;

        /**
         * Holds the row's child views, so each bind of a recycled holder reuses these lookups
         * instead of searching the view tree again.
         */
        public RbtItemHolder( View itemView) {

            super(itemView);

            txtSongName = (TextView) itemView.findViewById(R.id.rbt_song_title);
            txtSingerName = (TextView) itemView.findViewById(R.id.rbt_song_singer);
            imgAlbumThumbnail = (ImageView) itemView.findViewById(R.id.album_thumbnail);
            buttonAddRbt = (ImageButton) itemView.findViewById(R.id.rbt_action_add);
            descArea = (LinearLayout) itemView.findViewById(R.id.rbt_description);

        }

    }

}
