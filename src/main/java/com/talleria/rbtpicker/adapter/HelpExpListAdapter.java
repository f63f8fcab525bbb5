/*
 * Serves two row kinds from separate layouts, a question row for each group and an answer row
 * under it, both read straight from the shared list by group position. Ids are plain positions,
 * which is why hasStableIds reports false.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talleria.rbtpicker.HelpFragment;
import com.talleria.rbtpicker.R;

import java.util.List;

/**
 * FAQ list of HelpFragment: each question is a group with its answer as the only child. The list
 * is held by reference, so entries the fragment adds show after notifyDataSetChanged.
 */
public class HelpExpListAdapter extends BaseExpandableListAdapter {

    private Context context;

    private List<HelpFragment.HelpContent> helpContentList;

    public HelpExpListAdapter(Context context, List<HelpFragment.HelpContent> helpContentList) {
        this.context = context;
        this.helpContentList = helpContentList;
    }

    @Override
    public int getGroupCount() {
        return helpContentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at one, so every question expands to a single answer row, even when its answer is
        // empty.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return helpContentList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the answer itself rather than the HelpContent, unlike getGroup.
        return helpContentList.get(groupPosition).getAnswer();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is always 0, so answer ids repeat across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Position ids change when entries are inserted before others, so the list must not treat
        // them as stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_help_question, parent, false);
        }

        TextView txtQuestion = (TextView) convertView.findViewById(R.id.txt_help_question);
        txtQuestion.setText(helpContentList.get(groupPosition).getQuestion());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_help_answer, parent, false);
        }

        TextView txtAnswer = (TextView) convertView.findViewById(R.id.txt_help_answer);
        // childPosition is not consulted, because the only child of a group is its answer.
        txtAnswer.setText(helpContentList.get(groupPosition).getAnswer());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows take no clicks, so tapping an answer does not select it.
        return false;
    }
}
