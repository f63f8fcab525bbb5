/*
 * Supplies one plain TextView per PlacementList to an AdapterView, labelled with the list's
 * listName plus a fixed suffix and styled with a bundled bold font. The list comes either from the
 * two-argument constructor or later from insertItems. The one-argument constructor leaves it null,
 * so insertItems must run before the view asks for a count or an item.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.coupling.RbtPackSelectedListener;
import com.talleria.rbtpicker.model.PlacementList;

import java.util.List;

public class PlacementsAdapter extends BaseAdapter{

    private Context context;
    private List<PlacementList> placementLists;

    private RbtPackSelectedListener listener;

    private MainActivity mainActivity;

    public PlacementsAdapter(Context context, List<PlacementList> placementLists) {
        this.context = context;
        this.placementLists = placementLists;
    }
    public PlacementsAdapter(Context context) {
        this.context= context;
        this.placementLists = null;
    }
    /**
     * Swaps the backing list by reference without calling notifyDataSetChanged, so the caller must
     * trigger a refresh for visible rows to change.
     */
    public void insertItems(List<PlacementList> placementLists)
    {
        this.placementLists = placementLists;
    }

    @Override
    public int getCount() {
        return placementLists.size();
    }

    @Override
    public Object getItem(int i) {
        return placementLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TextView textView;
        // Views handed back for recycling came from this method and are TextViews, so the cast is
        // valid and the row is simply restyled below.
        if(view==null)
        {
            textView = new TextView(context);
        }
        else
        {
            textView = (TextView) view;
        }
        textView.setText(placementLists.get(i).listName+" Tümünü Gör");
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Sysabex Satura Bold.ttf");
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView.setTypeface(font);
        textView.setTextSize(24);
        // The row carries its PlacementList as its tag, so a click handler can read the item
        // straight from the clicked view.
        textView.setTag(placementLists.get(i));
        return textView;
    }

}
