/*
 * Address-book person with a name and an ordered list of phone numbers. The list starts empty, and
 * numbers are appended in the order they are read.
 */
package com.talleria.rbtpicker.model;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    private String name;
    private List<String> msisdnList = new ArrayList<String>();

    public Contact()
    {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMsisdns() {
        return msisdnList;
    }

    /**
     * Stores the passed list itself rather than a copy.
     */
    public void setMsisdns(ArrayList<String> msisdnList) {
        this.msisdnList = msisdnList;
    }

    public Boolean hasMoreMsisdns()
    {
        return msisdnList.size() > 1;
    }

    /**
     * Throws if no number has been added, so it suits only a contact with at least one number.
     */
    public String getFirstMsisdn()
    {
        return msisdnList.get(0);
    }

    public int getMsisdnsSize()
    {
        return msisdnList.size();
    }

    public String getMsisdnByPosition(int position)
    {
        // Returns null instead of throwing when the position is past the end, for example position
        // 2 on a contact with two numbers.
        return  msisdnList != null && msisdnList.size() > position ? msisdnList.get(position) : null;
    }

    public void addMsisdn(String msisdn)
    {
        msisdnList.add(msisdn);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("CONTACT: [Name: " + this.name + "] Numbers: [");
        for( String msisdn : this.msisdnList)
        {
            sb.append(msisdn + ", ");
        }
        sb.append("]");
        return sb.toString();
    }

}
