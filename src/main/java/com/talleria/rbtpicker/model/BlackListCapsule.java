/*
 * One blacklist entry that links a user number to a contact number, with name parts, a description
 * and an operation time; toString shows the contact number and full name.
 */
package com.talleria.rbtpicker.model;

public class BlackListCapsule
{
    public String contactMsisdn;
    public String description;
    public String firstName;
    public String lastName;
    public String fullName;
    public String msisdn;
    public String userSetId;
    public String operateTime;

    @Override
    public String toString()
    {
        return contactMsisdn + " : " + fullName;
    }

}
