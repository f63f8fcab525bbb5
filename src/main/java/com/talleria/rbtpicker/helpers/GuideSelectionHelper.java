/*
 * Keeps a list of chosen contacts, each tied to one of its numbers. Entries are matched by their
 * number, compared case-insensitively, rather than by object identity. Callers add and remove
 * entries, check membership and finally read back the plain number strings.
 */
package com.talleria.rbtpicker.helpers;

import com.talleria.rbtpicker.model.SelectedContact;

import java.util.ArrayList;
import java.util.List;

public class GuideSelectionHelper
{
    private ArrayList<SelectedContact> selectedContacts;

    public GuideSelectionHelper()
    {
        selectedContacts = new ArrayList<SelectedContact>();
    }

    /**
     * Uses the passed list itself, so later changes here show in the caller's list and the other
     * way round.
     */
    public GuideSelectionHelper(ArrayList<SelectedContact> selectedContacts)
    {
        this.selectedContacts = selectedContacts;
    }

    /**
     * No duplicate check is made, so adding the same number twice leaves two entries.
     */
    public void addValue(SelectedContact selectedContact)
    {
        selectedContacts.add(selectedContact);
    }

    public void removeValue(SelectedContact contact)
    {
        for(SelectedContact sContact : selectedContacts)
        {
            if(sContact.getMsisdn().equalsIgnoreCase(contact.getMsisdn()))
            {
                selectedContacts.remove(sContact);
                // Only the first match is removed, and leaving the loop right after removing stops
                // the iterator from running on the changed list.
                break;
            }
        }
    }
    public Boolean isSelected(SelectedContact selectedContact)
    {
        for(SelectedContact sc : selectedContacts)
        {
            if(sc.getMsisdn().equalsIgnoreCase(selectedContact.getMsisdn()))
            {
                return true;
            }
        }

        return false;
    }

    public int getValuesSize()
    {
        return selectedContacts.size();
    }

    public List<String> getSelectedContacts()
    {
        List<String> selectedMsisdns = new ArrayList<String>();
        for(SelectedContact sc : selectedContacts)
        {
            selectedMsisdns.add(sc.getMsisdn());
        }

        return selectedMsisdns;
    }

}
