/*
 * Binds a list of ring-back tones to rows of a caller-given layout for a ListView. Each row shows
 * the title and singer in a bundled font, the medium album cover loaded through Picasso, and an
 * optional search query highlighted in both texts. On each bind the adapter asks MainActivity's
 * player fragment which tone is playing, and colours that row as active. Tapping a row's
 * description posts a PlayToneEvent, and tapping its add control posts an AddToneEvent, both to
 * the shared bus from BusProvider. refreshList re-runs the binding so the active colours follow
 * the player.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
 * Description: Adapter to list RBT's
 */
public class RbtPickerListAdapter extends BaseAdapter {

    private static String LOG_TAG = "RbtPickerAdp";

    private Context context;

    /**
     * Rows that getCount, getItem and getView read and display.
     */
    private List<Rbt> rbts;

    /**
     * List passed to PlayToneEvent along with the tapped tone. The first two constructors make it
     * the same list as rbts; the third lets playback use a different list from the one displayed.
     */
    private List<Rbt> rbtsToPlay;

    private int mLayoutId;

    private String listName;

    /**
     * Search text to highlight. The constructors without a query leave it null, which turns
     * highlighting off.
     */
    private String query;

    public RbtPickerListAdapter(Context context, List<Rbt> rbts, String listName, int layoutId) {
        this.context = context;
        this.rbts = rbts;
        this.mLayoutId = layoutId;
        this.rbtsToPlay = rbts;
        this.listName = listName;
    }

    public RbtPickerListAdapter(Context context, List<Rbt> rbts, String listName, int layoutId,String query) {
        this.context = context;
        this.rbts = rbts;
        this.mLayoutId = layoutId;
        this.rbtsToPlay = rbts;
        this.listName = listName;
        this.query = query;
    }

    public RbtPickerListAdapter(Context context, List<Rbt> rbts, List<Rbt> rbtsToPlay, String listName, int layoutId) {
        this.context = context;
        this.rbts = rbts;
        this.mLayoutId = layoutId;
        this.rbtsToPlay = rbtsToPlay;
        this.listName = listName;
    }

    @Override
    public int getCount() {
        return rbts.size();
    }

    @Override
    public Object getItem(int position) {
        return rbts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the tone.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int queryStartIndexForSong = -1,queryStartIndexForSinger = -1,queryLength = 0;

        // init a new view for this if it has not been created
        if ( convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view is kept as it is. Everything below rewrites its text, colour, spans,
            // image and listeners, so no state from an earlier row carries over.
            convertView = mInflater.inflate(mLayoutId, null);
        }

        final Rbt tone = rbts.get(position);

        // medium image
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.album_thumbnail);

        Typeface typeFaceMedium = Typeface.createFromAsset(context.getAssets(), "Sysabex Satura Medium.ttf");

        // find textviews according to style
        TextView txtSong = (TextView) convertView.findViewById(R.id.rbt_song_title);
        txtSong.setTypeface(typeFaceMedium);
        txtSong.setPaintFlags(txtSong.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        TextView txtSinger = (TextView) convertView.findViewById(R.id.rbt_song_singer);
        txtSinger.setTypeface(typeFaceMedium);
        txtSinger.setPaintFlags(txtSong.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        Picasso.with(context).load(rbts.get(position).mediumAlbumCover).fit().into(imgIcon);

        // find where the search query occurs in song and singer names to highlight it
        if(query != null) {
            // Matching is case-insensitive because both sides are lowercased before indexOf, and
            // -1 means no match. For "Hello World" with the query "wor", the index is 6 and the
            // span covers 6 to 9.
            queryStartIndexForSong = rbts.get(position).toneName.toLowerCase().indexOf(query.toLowerCase());
            queryStartIndexForSinger = rbts.get(position).singerName.toLowerCase().indexOf(query.toLowerCase());
            queryLength = query.length();
        }

        // The SPANNABLE buffer type lets setColorSpan cast getText() to Spannable. Setting the
        // text first also drops any spans left from a recycled row.
        txtSong.setText(rbts.get(position).toneName, TextView.BufferType.SPANNABLE);
        setColorSpan(queryStartIndexForSong, queryStartIndexForSong+queryLength, txtSong, Color.parseColor("#3fb0e8"));

        txtSinger.setText(rbts.get(position).singerName, TextView.BufferType.SPANNABLE);
        setColorSpan(queryStartIndexForSinger, queryStartIndexForSinger+queryLength, txtSinger, Color.parseColor("#3fb0e8"));

        // call getActivePlayingToneId and get from there
        String currentPlayingToneId = getActivePlayingToneId();

        // When the player has no tone, currentPlayingToneId is null and equals returns false, so
        // the row is drawn inactive.
        if(tone.toneId.equals(currentPlayingToneId)) {
            // make this active
            setToneTextActive(txtSong,txtSinger);
        } else {
            // make this inactive
            setToneTextInactive(txtSong,txtSinger);
        }

        convertView.findViewById(R.id.rbt_description)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // position is captured on each bind, and the listener is replaced every
                        // time the view is reused, so a tap always posts the row currently shown.
                        BusProvider.getInstance().post(
                                new PlayToneEvent(
                                        rbts.get(position), rbtsToPlay, listName
                                )
                        );

                    }
                });

        convertView.findViewById(R.id.rbt_action_add)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        BusProvider.getInstance().post(new AddToneEvent(rbts.get(position)));

                    }
                });

        return convertView;
    }

    private void setToneTextActive(TextView toneName, TextView toneArtist) {

        toneName.setTextColor(context.getResources().getColor(R.color.sysabex_blue));
        toneArtist.setTextColor(context.getResources().getColor(R.color.sysabex_blue));

    }

    private void setToneTextInactive(TextView toneName, TextView toneArtist) {

        toneName.setTextColor(context.getResources().getColor(R.color.rbt_list_song_text_color));
        toneArtist.setTextColor(context.getResources().getColor(R.color.rbt_list_artist_text_color));

    }

    /**
     * @return "" if there is no active player, null if the player has no tone, and the tone ID otherwise
     */
    private String getActivePlayingToneId() {
        // Reads the player through MainActivity's static accessor, so the result depends on
        // whichever fragment is current at bind time.
        RbtPlayerFragment rbtPlayer = MainActivity.getMpf();

        if(rbtPlayer == null) {
            return "";
        }

        if(rbtPlayer.getTone() != null) {
            return rbtPlayer.getTone().toneId;
        }
        else {
            return null;
        }

    }

    public void refreshList() {
        // Rebinds every visible row, which also re-reads the playing tone and updates the active
        // and inactive colours.
        this.notifyDataSetChanged();
    }

    public void setColorSpan(int start,int end,TextView textView,int color) {
        // -1 is what indexOf returns for no match, and it is also the default when no query is
        // set, so nothing is coloured in either case. The span includes its start and excludes its
        // end.
        if(start != -1) {
            Spannable spn = (Spannable) textView.getText();
            spn.setSpan(new ForegroundColorSpan(color), start,end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

    }


}
