/*
 * Feeds an expandable list of contacts, each with one or more phone numbers, whose entries the
 * user ticks. A contact with one number shows as a single checkable group row. A contact with
 * several numbers shows as a group header whose children are checkable number rows. Every tick or
 * untick is written to two selection helpers: the one passed in, which is shared with the caller,
 * and a private one that records only what was ticked through this adapter. Comparing the two lets
 * blocked-contact mode lock numbers that were already selected before, while leaving this
 * adapter's own new picks editable.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.helpers.GuideSelectionHelper;
import com.talleria.rbtpicker.model.Contact;
import com.talleria.rbtpicker.model.SelectedContact;

import java.util.ArrayList;

public class GuidePersonListItemAdapter extends BaseExpandableListAdapter {
    /**
     * Static, so every adapter instance reads the value given to the most recently constructed
     * one.
     */
    private static boolean isBlockedContacts;
    private ArrayList<Contact> contacts;
    private GuideSelectionHelper selectionHelper;
    /**
     * Created empty for each adapter, so a selection counts as "current" only if it was ticked
     * through this instance.
     */
    private GuideSelectionHelper currentSelectionHelper;
    private Context context;
    private LayoutInflater inflater;

    public GuidePersonListItemAdapter(Context pContext, ArrayList<Contact> pContacts, GuideSelectionHelper pSelectionHelper, boolean blockedContacts) {
        context = pContext;
        contacts = pContacts;
        Log.d("Test", "Triggered");
        selectionHelper = pSelectionHelper;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isBlockedContacts = blockedContacts;
        currentSelectionHelper = new GuideSelectionHelper();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChild and the IDs below are not used: rows are built from getGroup and the number
        // index, and hasStableIds is false.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("Test", "Triggered");
        final Contact contact = getGroup(groupPosition);
        // A new row is inflated on every call and convertView is never reused, so each row gets
        // fresh listeners and a fresh enabled state.
        convertView = inflater.inflate(R.layout.list_item_guide_msisdn, null);

        TextView tv = (TextView) convertView.findViewById(R.id.number_text);
        tv.setText(contact.getMsisdnByPosition(childPosition));
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.number_checkbox_item);
        // The child position is the index of the number within the contact, so each number of a
        // contact is tracked as its own SelectedContact.
        setCheckBoxEvent(checkBox, contact, childPosition, convertView);
        // The checkbox is made non-focusable so it does not take focus from the list row.
        checkBox.setFocusable(false);
        setListItemOnClickEvent(convertView,checkBox);
        View v = convertView.findViewById(R.id.bottomLine);
        // Only the very last row of the whole list shows the bottom line. Example: with 3 groups
        // where the last group has 2 numbers, only child 1 of group 2 shows it.
        if(getGroupCount() - 1 == groupPosition) {
            if (getChildrenCount(groupPosition) - 1 == childPosition)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);

        } else {
            v.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The number of children equals the contact's number count; this method is consulted only
        // for contacts whose group view is the expandable kind.
        return contacts.get(groupPosition).getMsisdnsSize();
    }

    @Override
    public Contact getGroup(int groupPosition) {
        return contacts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return contacts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Contact contact = getGroup(groupPosition);
        // A contact with more than one number gets an expandable header with no checkbox; a
        // contact with one number is checked directly on the group row, using number index 0.
        if (contact.hasMoreMsisdns()) {
            //Has more than one msisdn
            convertView = inflater.inflate(R.layout.list_item_guide_person_with_more_msisdn, null);
            TextView tv = (TextView) convertView.findViewById(R.id.person_name);
            tv.setText(contact.getName());
            View v = convertView.findViewById(R.id.bottomLine);
            if(getGroupCount() - 1 == groupPosition)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);
            // This branch overrides the last-group check above, so the header's bottom line ends
            // up hidden when expanded and shown when collapsed. An expanded header also switches
            // its arrow to the up image.
            if (isExpanded) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.guide_list_arrow);
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            //Has only one msisdn
            convertView = inflater.inflate(R.layout.list_item_guide_person, null);
            TextView tv = (TextView) convertView.findViewById(R.id.person_name);
            tv.setText(contact.getName());
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.person_checkbox_item);
            setCheckBoxEvent(checkBox, contact, 0, convertView);
            checkBox.setFocusable(false);
            setListItemOnClickEvent(convertView,checkBox);
            convertView.setFocusable(false);
            View v = convertView.findViewById(R.id.bottomLine);
            if(getGroupCount() - 1 == groupPosition)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable through the list; a tap is handled by the row's own click
        // listener, which toggles its checkbox.
        return false;
    }

    public void setCheckBoxEvent(CheckBox checkBox, Contact contact, final int position, final View convertView) {
        // Ties the contact and number index together; the helpers' isSelected, addValue and
        // removeValue all receive this object.
        final SelectedContact selectedContact = new SelectedContact(contact, position);

        boolean isSelected = selectionHelper.isSelected(selectedContact);
        boolean isCurrentSelected = currentSelectionHelper.isSelected(selectedContact);
        // The checked state is set before the listener is attached, so restoring the state does
        // not add or remove anything in the helpers.
        checkBox.setChecked(isSelected);

        //Disable previous selected contacts, prevent to remove them
        if(isSelected && isBlockedContacts && !isCurrentSelected) {
            setDisableCheckBoxForSelectedContacts(checkBox, convertView);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Both helpers are updated together, so currentSelectionHelper always holds a
                // subset of this adapter's ticks that are also in selectionHelper.
                if(isChecked) {
                    currentSelectionHelper.addValue(selectedContact);
                    selectionHelper.addValue(selectedContact);
                } else {
                    selectionHelper.removeValue(selectedContact);
                    currentSelectionHelper.removeValue(selectedContact);
                }
            }
        });

    }

    public void setListItemOnClickEvent(View listItem, final CheckBox checkBox){
        listItem.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View arg0) {
                                             // Toggling through setChecked fires the checkbox's
                                             // change listener, so tapping the row updates both
                                             // helpers just as tapping the box does.
                                             checkBox.setChecked(!checkBox.isChecked());
                                         }
                                     }
        );

    }

    private void setDisableCheckBoxForSelectedContacts(CheckBox checkBox, View convertView) {
        checkBox.setEnabled(false);
        checkBox.setClickable(false);
        convertView.setEnabled(false);
        // Disabling the row and half-fading the checkbox is the only marker of a locked entry; the
        // checked state itself is left as it is.
        checkBox.setAlpha(0.5f);
    }

}
