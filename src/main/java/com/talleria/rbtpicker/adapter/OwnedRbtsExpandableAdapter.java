package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.DeleteToneSettingEvent;
import com.talleria.rbtpicker.helpers.PhoneNumberHelper;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.modelwrapper.ToneSetting;
import com.talleria.rbtpicker.util.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The user's bought tones (MyRbtsFragment): each tone is a group, always expanded, and its
 * settings are the children. A setting row shows who hears the tone and the time left, with an
 * edit control (opens the tone details for that setting) and a delete control.
 */
public class OwnedRbtsExpandableAdapter extends BaseExpandableListAdapter {

    private static String LOG_TAG = "OwnedRbtsAdp";

    private Context context;

    private List<Rbt> ownedRbts;

    private ExpandableListView expListView;

    /**
     * Expands every group; the page swallows group clicks, so groups never collapse by hand.
     */
    private final Runnable expandAllGroups = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < getGroupCount(); i++) {
                expListView.expandGroup(i);
            }
        }
    };

    /**
     * The groups are expanded once the list has taken this adapter, which the caller does right
     * after construction.
     */
    public OwnedRbtsExpandableAdapter(Context context, List<Rbt> ownedRbts, ExpandableListView expListView) {
        this.context = context;
        this.ownedRbts = ownedRbts;
        this.expListView = expListView;
        expListView.post(expandAllGroups);
    }

    public void setOwnedRbts(List<Rbt> ownedRbts) {
        this.ownedRbts = ownedRbts;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        expandAllGroups.run();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        expandAllGroups.run();
    }

    @Override
    public int getGroupCount() {
        return ownedRbts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ownedRbts.get(groupPosition).settings.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return ownedRbts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ownedRbts.get(groupPosition).settings.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_owned_rbt, parent, false);
        }

        Rbt rbt = ownedRbts.get(groupPosition);

        ImageView imgCover = (ImageView) convertView.findViewById(R.id.album_thumbnail);
        TextView txtSong = (TextView) convertView.findViewById(R.id.rbt_song_title);
        TextView txtSinger = (TextView) convertView.findViewById(R.id.rbt_song_singer);

        txtSong.setText(rbt.toneName);
        txtSinger.setText(rbt.singerName);

        // Recorded voices (upload type 3) have no cover and show the record icon, as in the
        // other tone lists.
        if (rbt.uploadType != null && rbt.uploadType == 3) {
            Picasso.with(context).load(R.drawable.icon_record).fit().into(imgCover);
        } else {
            Picasso.with(context).load(rbt.mediumAlbumCover).fit().into(imgCover);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_owned_setting, parent, false);
        }

        final Rbt rbt = ownedRbts.get(groupPosition);
        final ToneSetting setting = rbt.settings.get(childPosition);

        TextView txtCaller = (TextView) convertView.findViewById(R.id.txt_owned_setting_caller);
        TextView txtTimeLeft = (TextView) convertView.findViewById(R.id.txt_owned_setting_time_left);

        txtCaller.setText(getCallerText(setting));

        // Time type "1" never ends; other settings show the time left until their end time.
        if ("1".equals(setting.timetype)) {
            txtTimeLeft.setText(R.string.list_owned_setting_permanent);
        } else {
            txtTimeLeft.setText(DateUtil.getDateDiffenceFromDateString(setting.endTime, context.getResources()));
        }

        // Listeners are replaced on every bind, so a recycled row acts on the setting it shows.
        convertView.findViewById(R.id.btn_owned_setting_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "posting AddToneEvent to edit:" + setting.toLongString());
                BusProvider.getInstance().post(new AddToneEvent(rbt, setting));
            }
        });

        convertView.findViewById(R.id.btn_owned_setting_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "posting DeleteToneSettingEvent on:" + setting.toLongString());
                BusProvider.getInstance().post(new DeleteToneSettingEvent(setting));
            }
        });

        return convertView;
    }

    /**
     * "Herkese" for a setting that plays to everyone; otherwise the contact's name for the
     * number, or the number itself when no contact has it.
     */
    private String getCallerText(ToneSetting setting) {
        if (setting.isForEveryone) {
            return context.getString(R.string.list_owned_setting_everyone);
        }

        String name = PhoneNumberHelper.searchNameByPhoneNumber(context.getContentResolver(),
                PhoneNumberHelper.getFormattedMsisdn(setting.callerNumber));
        return name != null ? name : setting.callerNumber;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
