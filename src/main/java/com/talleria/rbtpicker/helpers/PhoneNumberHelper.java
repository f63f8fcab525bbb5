/*
 * Reads phone rows from the Android contacts provider and turns them into Contact objects that
 * group every number under one name. It also keeps a static number-to-name map for reverse
 * lookups. Both public queries sort rows by display name so that getPhoneNumbers can merge
 * neighbouring rows with the same name, then it re-sorts the result with a Turkish collator.
 * Numbers pass through getFormattedMsisdn before they are stored, so lookups in the map must use
 * the same normalised form.
 */
package com.talleria.rbtpicker.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talleria.rbtpicker.model.Contact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PhoneNumberHelper {

    /**
     * Filled on the first reverse lookup and never cleared, so contacts added later are not found.
     * While it stays empty, each lookup rereads all contacts.
     */
    private static Map<String, String> msisdnsForSearchByPhoneNumber = new HashMap<>();


    public static ArrayList<Contact> getAllPhoneNumbers(ContentResolver contentResolver)
    {
        Cursor idCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
        ArrayList<Contact> contacts = getPhoneNumbers(idCursor);
        if (idCursor != null)
            idCursor.close();

        return contacts;
    }


    public static ArrayList<Contact> searchPhoneNumbers(ContentResolver contentResolver, String query)
    {
        // The query is wrapped in % on both sides to match any substring of a display name. The
        // projection must keep both DISPLAY_NAME and NUMBER because getPhoneNumbers reads both
        // columns.
        Cursor idCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, "display_name like ?", new String[]{"%"+query+"%"}, "display_name ASC");
        ArrayList<Contact> contacts = getPhoneNumbers(idCursor);
        if (idCursor != null)
            idCursor.close();

        return contacts;
    }

    private static ArrayList<Contact> getPhoneNumbers(Cursor idCursor)
    {
        ArrayList<Contact> contacts = new ArrayList<>();

        if (idCursor != null) {

            while (idCursor.moveToNext()) {
                String name = idCursor.getString(idCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = idCursor.getString(idCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                number = getFormattedMsisdn(number);

                // Merging checks only the previous contact; this works because the cursor is
                // ordered by display name, so rows with the same name arrive together.
                if(contacts.size() > 0 && contacts.get(contacts.size()-1).getName().equalsIgnoreCase(name))
                {
                    contacts.get(contacts.size()-1).addMsisdn(number);
                }
                else
                {
                    Contact contact = new Contact();
                    contact.setName(name);
                    contact.addMsisdn(number);
                    contacts.add(contact);
                }
            }

            Collections.sort(contacts, new Comparator<Contact>() {
                @Override public int compare(Contact i1, Contact i2) {
                    // Turkish collation places letters such as Ç, Ş and Ö next to their base
                    // letters instead of after Z, as plain string comparison would.
                    Collator trCollator = Collator.getInstance(new Locale("tr", "TR"));
                    return trCollator.compare(i1.getName(), i2.getName());
                }
            });

        }

        return contacts;
    }

    public static String searchNameByPhoneNumber(ContentResolver contentResolver, String number)
    {
        if(msisdnsForSearchByPhoneNumber.isEmpty())
        {
            ArrayList<Contact> contacts = getAllPhoneNumbers(contentResolver);
            for(Contact c : contacts)
            {
                if(c.hasMoreMsisdns())
                {
                    for(String msisdn : c.getMsisdns())
                    {
                        // When a number appears under several contacts, the contact later in the
                        // sorted list overwrites the earlier name.
                        msisdnsForSearchByPhoneNumber.put(msisdn, c.getName());
                    }
                }
                else
                {
                    msisdnsForSearchByPhoneNumber.put(c.getFirstMsisdn(), c.getName());
                }
            }
        }

        return msisdnsForSearchByPhoneNumber.get(number);
    }

    public static String getFormattedMsisdn(String msisdn)
    {
        // Example: "0 555 000 00 00" first loses its spaces to become "05550000000", then the
        // prefix rule drops the leading 0, giving "5550000000". The alternatives are tried left to
        // right, so 0090 is removed whole before the shorter 0 can match.
        Pattern pattern = Pattern.compile("(\\+)|(\\(|\\))|(\\s)|(\\-)");
        msisdn = pattern.matcher(msisdn).replaceAll("");
        return msisdn.replaceAll("^(0090|090|0|90)","");
    }
}
