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

import com.talleria.rbtpicker.MenuFragment;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.util.ImageUtils;

import java.util.List;

/**
 * Rows of the left menu (MenuFragment) and their click handling. Groups are the LeftMenuItems,
 * children their sub-items. A click runs the item's callback and marks the item as selected, so
 * it shows its active icon; a group with sub-items only expands or collapses, since running a
 * page-opening callback would close the menu before a sub-item could be picked. The first row
 * can be the user-info item, which shows the saved profile photo.
 */
public class LeftMenuExpandableListViewAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private static final String LOG_TAG = "LeftMenuAdp";

    private static final int GROUP_TYPE_ITEM = 0;
    private static final int GROUP_TYPE_USER_INFO = 1;

    private Context context;

    private List<MenuFragment.LeftMenuItem> menuItemList;

    /**
     * Id of the item drawn with its active icon; -1 selects none.
     */
    private long selectedItemId = -1;

    /**
     * Cleared when the user-info item opens the gallery, so no second pick or page can be started
     * until the pick returns and setItemsClickable is called.
     */
    private boolean itemsClickable = true;

    public LeftMenuExpandableListViewAdapter(Context context, List<MenuFragment.LeftMenuItem> menuItemList) {
        this.context = context;
        this.menuItemList = menuItemList;
    }

    public void setSelectedItemId(long selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    /**
     * Redraws the rows: selection, texts and icons changed by callbacks, and the profile photo.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItemsClickable() {
        this.itemsClickable = true;
    }

    @Override
    public int getGroupCount() {
        return menuItemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<MenuFragment.BaseMenuItem> subMenuItemList = menuItemList.get(groupPosition).getSubMenuItemList();
        return subMenuItemList == null ? 0 : subMenuItemList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menuItemList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return menuItemList.get(groupPosition).getSubMenuItemList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return menuItemList.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return menuItemList.get(groupPosition).getSubMenuItemList().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return menuItemList.get(groupPosition).isUserInfoItem() ? GROUP_TYPE_USER_INFO : GROUP_TYPE_ITEM;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MenuFragment.LeftMenuItem item = menuItemList.get(groupPosition);

        if (item.isUserInfoItem()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_left_menu_user, parent, false);
            }
            // Without a saved photo the bitmap is null and the round placeholder background shows.
            ImageView imgProfile = (ImageView) convertView.findViewById(R.id.img_left_menu_profile);
            imgProfile.setImageBitmap(ImageUtils.loadFromFile(
                    ImageUtils.getStoragePath(context.getPackageName()) + "/Image.jpg"));
            return convertView;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_left_menu, parent, false);
        }
        bindItem(convertView, item);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_left_menu_sub, parent, false);
        }
        bindItem(convertView, (MenuFragment.BaseMenuItem) getChild(groupPosition, childPosition));
        return convertView;
    }

    private void bindItem(View row, MenuFragment.BaseMenuItem item) {
        ImageView imgIcon = (ImageView) row.findViewById(R.id.img_left_menu_icon);
        TextView txtTitle = (TextView) row.findViewById(R.id.txt_left_menu_title);

        boolean selected = item.getId() == selectedItemId;

        txtTitle.setText(item.getTextResourceId());
        imgIcon.setImageResource(selected ? item.getActiveIconResourceId() : item.getInactiveIconResourceId());
        txtTitle.setTextColor(context.getResources().getColor(
                selected ? R.color.list_menu_text_selected : R.color.list_menu_text));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns false for a group with sub-items so the list expands or collapses it.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (!itemsClickable) {
            return true;
        }

        if (getChildrenCount(groupPosition) > 0) {
            return false;
        }

        MenuFragment.LeftMenuItem item = menuItemList.get(groupPosition);

        if (item.isUserInfoItem()) {
            // The callback starts the gallery pick; clicks resume when its result comes back.
            itemsClickable = false;
        } else if (item.getCallback() != null) {
            setSelectedItemId(item.getId());
        }

        if (item.getCallback() != null) {
            Log.d(LOG_TAG, "running callback of menu item " + item.getId());
            item.getCallback().run();
        }
        refresh();

        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (!itemsClickable) {
            return true;
        }

        MenuFragment.BaseMenuItem item = (MenuFragment.BaseMenuItem) getChild(groupPosition, childPosition);
        setSelectedItemId(item.getId());

        if (item.getCallback() != null) {
            Log.d(LOG_TAG, "running callback of menu sub item " + item.getId());
            item.getCallback().run();
        }
        refresh();

        return true;
    }
}
