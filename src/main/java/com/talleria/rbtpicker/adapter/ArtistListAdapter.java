/*
 * Builds the rows of an artist search result list. Each row loads the artist's cover with Picasso
 * and colours the first case-insensitive match of the search query inside the artist name.
 * Clicking a row closes the soft keyboard if it is open, then posts two bus events: one leaving
 * the search page, then one selecting the artist. The context must be an Activity, because the
 * click handler casts it to one.
 */
package com.talleria.rbtpicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.SearchPageEvent;
import com.talleria.rbtpicker.guievent.SelectArtistEvent;
import com.talleria.rbtpicker.model.Artist;
import com.talleria.rbtpicker.util.DeviceUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArtistListAdapter extends ArrayAdapter<Artist> {

    private static String LOG_TAG = "ArtistsADP";
    ArtistViewHolder holder = new ArtistViewHolder();
    private List<Artist> artists;
    private Context context;
    private String query;

    /**
     * The list goes straight to ArrayAdapter, which getItem reads from; query must be non-null,
     * since getView lower-cases it for every row.
     */
    public ArtistListAdapter(Context context, int textViewResourceId,
                             ArrayList<Artist> artists, String query) {
        super(context, textViewResourceId, artists);
        this.context = context;
        this.query = query;
    }

    static class ArtistViewHolder {
        ImageView artistImage;
        TextView artistName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given; rows are only inflated when convertView is
        // null.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            convertView = mInflater.inflate(R.layout.lvitem_artist, null);
        }

        ImageView imgArtist = (ImageView) convertView.findViewById(R.id.img_artist_image);
        TextView txtArtist = (TextView) convertView.findViewById(R.id.txt_artist_name);

        final Artist artist = getItem(position);
        // fit() scales the image to the ImageView's measured size, so the cover fills the view
        // whatever its source size.
        Picasso.with(context)
                .load(artist.largeAlbumCover)
                .fit()
                .into(imgArtist);

        //highliting search text
        System.out.println(artist.name);

        // Compares in lower case, so the match ignores case. Example: name "The Beatles" with
        // query "beat" gives start 4 and end 8, so characters 4 to 7 ("Beat") are coloured; no
        // match gives start -1, and no span is set.
        int queryStartIndex = artist.name.toLowerCase().indexOf(query.toLowerCase());
        int queryEndIndex = queryStartIndex + query.length();

        // The SPANNABLE buffer type is what makes the cast of getText() to Spannable below valid.
        txtArtist.setText(artist.name, TextView.BufferType.SPANNABLE);
        final Spannable span = (Spannable) txtArtist.getText();
        if (queryStartIndex != -1) {
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#3fb0e8")),
                    queryStartIndex, queryEndIndex,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "Artist item clicked");

                // Throws ClassCastException if the adapter was built with a non-Activity context.
                Activity activity = ((Activity) context);
                int delay = 0;
                // The events are posted 200 ms later when the keyboard was open, and at once
                // (delay 0) when it was closed.
                if (DeviceUtils.isKeyboardOpen(activity)) {
                    DeviceUtils.closeKeyboard(activity);
                    delay = 200;
                }
                // The handler is created during the click, so it uses the UI thread's looper, and
                // the events are posted from the main thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The search-page event is posted before the artist selection, so
                        // subscribers see the page change first.
                        BusProvider.getInstance().post(new SearchPageEvent(false));
                        BusProvider.getInstance().post(new SelectArtistEvent(artist));

                    }
                }, delay);

            }
        });

        return convertView;

    }

}
