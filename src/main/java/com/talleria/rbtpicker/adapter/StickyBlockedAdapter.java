/*
 * Feeds a sticky-header list with blocked phone numbers, showing each contact name (or the bare
 * number) with a remove button. Rows are grouped under first-letter headers, and numeric entries
 * appear under "#". The constructor copies the map's values into a name array and its keys into a
 * number list, and row i pairs the two by index. From the names it also builds section start
 * positions and letters for SectionIndexer fast scrolling. Tapping remove posts a
 * DeleteBlockedNumberEvent for that number to the BusProvider bus; clear empties the names and
 * sections, and restore rebuilds them from the map.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.DeleteBlockedNumberEvent;
import com.talleria.rbtpicker.util.RDALogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter to be used for lists, concerned with sticky headers and character based
 * indexing inequalities (i.e. several numeric named items and alphabetical named items)
 *
 */
public class StickyBlockedAdapter extends BaseAdapter
        implements StickyListHeadersAdapter, SectionIndexer {

    private LayoutInflater mInflater;

    /**
     * Display texts in the map's value order. getCount, the headers and the sections all work on
     * this array.
     */
    private String[] mBlockedNamesMaybeNumbers;

    /**
     * Numbers in the map's key order, read at the same index as the name array.
     */
    private List<String> onlyBlockedNumber;

    // phone number is KEY, contact name (or the number itself) is VALUE
    private Map<String,String> nameKeyedNumbers;

    /**
     * Start positions of sections in the name array, in ascending order and starting at 0 when
     * built. It stays null when the constructor receives an empty map.
     */
    private int[] mSectionIndices;

    private Character[] mSectionLetters;

    private final Context mContext;



    public StickyBlockedAdapter( Context context,Map<String,String> nameKeyedNumbers) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Values and keys come from the same unchanged map, so index i in both refers to the same
        // entry.
        mBlockedNamesMaybeNumbers = nameKeyedNumbers.values().toArray(new String[nameKeyedNumbers.size()]);
        onlyBlockedNumber = new ArrayList<String>(nameKeyedNumbers.keySet());
        this.nameKeyedNumbers = nameKeyedNumbers;

        if (nameKeyedNumbers.keySet().size() != 0) {
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
        }

    }


    /**
     * Needs at least one name, because element 0 seeds the first section. A new section starts
     * where the first character changes and the new name is not numeric. For ["Ann", "Bob",
     * "0555", "Carl"], 0 is added first, then 1 for B; 2 is skipped because "0555" is numeric, and
     * 3 is added for C, giving [0, 1, 3].
     */
    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        char lastFirstChar = mBlockedNamesMaybeNumbers[0].charAt(0);
        sectionIndices.add(0);
        for (int i = 1; i < mBlockedNamesMaybeNumbers.length; i++) {
            // lastFirstChar is updated even for skipped numeric names, so the name after a numeric
            // run is compared with that run's first character.
            if (mBlockedNamesMaybeNumbers[i].charAt(0) != lastFirstChar) {
                lastFirstChar = mBlockedNamesMaybeNumbers[i].charAt(0);
                // numeric entries don't start a new section
                if(!isNumeric(mBlockedNamesMaybeNumbers[i])) {
                    sectionIndices.add(i);
                }

            }
        }
        int[] sections = new int[sectionIndices.size()];

        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }

        return sections;
    }

    /**
     * Turns each section start into its label. The starts [0, 1, 3] from the example above give
     * [A, B, C], and a numeric name at position 0 would give '#'.
     */
    private Character[] getSectionLetters() {

        Character[] letters = new Character[mSectionIndices.length];

        for (int i = 0; i < mSectionIndices.length; i++) {
            // numeric entries are shown under the special character "#"
            if(isNumeric(mBlockedNamesMaybeNumbers[mSectionIndices[i]])) {
                letters[i] = '#';
            } else  {
                letters[i] = mBlockedNamesMaybeNumbers[mSectionIndices[i]].charAt(0);
            }

        }

        RDALogger.debug("sticky headers:"+Arrays.toString(letters));

        return letters;
    }

    @Override
    public int getCount() {
        return mBlockedNamesMaybeNumbers.length;
    }

    @Override
    public Object getItem(int position) {
        return mBlockedNamesMaybeNumbers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView( final int position, View convertView,
                         ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never used, so each row starts
        // from the layout's defaults.
        final ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.test_list_item_layout, parent, false);
        holder.text = (TextView) view.findViewById(R.id.text);

        holder.txt_msisdn_blocked = (TextView) view.findViewById(R.id.txt_msisdn_blocked);
        holder.btnremove = (Button) view.findViewById(R.id.btnremove);

        holder.footerView = view.findViewById(R.id.view_footer);

        // config for footer layout
        holder.footerView.setVisibility(View.INVISIBLE);

        // When the map value equals its key, no contact name is known, so only the number is shown
        // and the bracketed number view stays empty.
        if(mBlockedNamesMaybeNumbers[position].equals(onlyBlockedNumber.get(position))) {
            // this means this might be an orphan number
            holder.text.setText(onlyBlockedNumber.get(position));
        }
        else {
            holder.text.setText(mBlockedNamesMaybeNumbers[position]);
            holder.txt_msisdn_blocked.setText("("+onlyBlockedNumber.get(position)+")");

            // measure(0, 0) passes UNSPECIFIED specs, so the result is the text's natural width.
            // That width becomes the name's right padding and a negative left margin on the number
            // view, which keeps the two texts from overlapping.
            holder.txt_msisdn_blocked.measure(0, 0);
            int txtMsisdnWidth = holder.txt_msisdn_blocked.getMeasuredWidth();

            if(txtMsisdnWidth > 0) {
                // reserve room by this size
                holder.text.setPadding(holder.text.getPaddingLeft(), 0, txtMsisdnWidth, 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txt_msisdn_blocked.getLayoutParams();
                params.setMargins(txtMsisdnWidth * -1, 0, 0, 0);
                holder.txt_msisdn_blocked.setLayoutParams(params);
            }

        }

        // Only the last row shows its footer view. The other rows keep it INVISIBLE, so it still
        // takes up space.
        if(mBlockedNamesMaybeNumbers.length-1  == position) {
            holder.footerView.setVisibility(View.VISIBLE);
        }

        holder.btnremove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RDALogger.debug("Removing Contact Name from Blockeds:"
                        + mBlockedNamesMaybeNumbers[position]);

                RDALogger.debug("Thus removing this number"
                        + onlyBlockedNumber.get(position));

                // The adapter's own arrays are not changed here, so the row stays until the
                // adapter's data is rebuilt.
                BusProvider.getInstance().post(
                        new DeleteBlockedNumberEvent(onlyBlockedNumber.get(position)));

            }

        });

        return view;
    }




    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Header views are recycled through the tag holder, unlike the rows built in getView.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // use the first character as identifier
        CharSequence headerChar = null;

        if(isNumeric(mBlockedNamesMaybeNumbers[position])) {
            headerChar = "#";
        } else {
            headerChar = mBlockedNamesMaybeNumbers[position].subSequence(0, 1);
        }

        holder.text.setText(headerChar);

        return convertView;
    }

    /**
     * The id is the code of the first character, e.g. 65 for "Ann", and rows with equal ids share
     * a header. Numeric names are therefore grouped by their first digit, although each of their
     * headers reads "#".
     */
    @Override
    public long getHeaderId(int position) {
        // return the first character of the name as ID because this is what headers are based upon
        return mBlockedNamesMaybeNumbers[position].subSequence(0, 1).charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // An index past the end goes to the last section, and a negative one goes to the first.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }

        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section whose start is not after position. With starts [0, 1, 3],
        // position 2 stops at i = 2 (2 < 3) and returns 1, while position 5 passes every start and
        // returns 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    public void clear() {
        // Only the names and sections are emptied. The number list and the map are kept, and
        // restore refills the names from the map.
        mBlockedNamesMaybeNumbers = new String[] {};
        mSectionIndices = new int[] {};
        mSectionLetters = new Character[] {};
        notifyDataSetChanged();
    }

    /**
     * The names are read again from the map and the sections rebuilt from them. With an empty map
     * the sections are left as they are, because getSectionIndices reads element 0 without checking.
     */
    public void restore() {
        mBlockedNamesMaybeNumbers = nameKeyedNumbers.values().toArray(new String[nameKeyedNumbers.size()]);
        if (mBlockedNamesMaybeNumbers.length != 0) {
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();
        }

        notifyDataSetChanged();
    }


    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        TextView text;

         TextView txt_msisdn_blocked;
         Button btnremove;

        View footerView;
    }

    /**
     * A string counts as numeric if Double.parseDouble accepts it, so "0555" and "+905551234" are
     * numeric, while "Ann" or a number with spaces inside is not.
     */
    public boolean isNumeric(String str) {
        boolean result = false;

        try{
            double d = Double.parseDouble(str);
            result = true;
        }
        catch (NumberFormatException nfe){

        }

        return result;
    }

}
