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

    public PlacementsAdapter(Context context, List<PlacementList> intents) {
        this.context = context;
        this.placementLists = intents;
    }
    public PlacementsAdapter(Context context) {
        this.context= context;
        this.placementLists = null;
    }
    public void insertItems(List<PlacementList> intents)
    {
        this.placementLists = intents;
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

        TextView conRep;
        if(view==null)
        {
            conRep = new TextView(context);
        }
        else
        {
            conRep = (TextView) view;
        }
        conRep.setText(placementLists.get(i).listName+" Tümünü Gör");
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Sysabex Satura Bold.ttf");
        conRep.setPaintFlags(conRep.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        conRep.setTypeface(font);
        conRep.setTextSize(24);
        conRep.setTag(placementLists.get(i));
        return conRep;
    }

}
