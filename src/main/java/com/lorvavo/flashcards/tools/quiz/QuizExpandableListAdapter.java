/*
 * Feeds a quiz results expandable list: groups are header strings and each group's children are
 * QuizItem objects shown as numbered rows with the prompt text and a yes, no or unanswered mark.
 * Groups and children are parallel lists matched by index, given through the constructor or grown
 * with addItem.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.pojos.Card;

import java.util.ArrayList;

public class QuizExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> groups;
    private ArrayList<ArrayList<Object>> children;

    /**
     * Both lists are kept by reference, so addItem changes the caller's lists too.
     */
    public QuizExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Object>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Example: groups ["A"], children [[x]]; adding y to "B" gives groups ["A","B"], index 1, and
     * a new child list [y]. Only one list is appended, so children must never trail groups by more
     * than one.
     */
    public void addItem(Object item, String group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
        int index = groups.indexOf(group);
        if (children.size() < index + 1) {
            children.add(new ArrayList<Object>());
        }
        children.get(index).add(item);
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, which hasStableIds reports as stable.
        return childPosition;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        Object item = getChild(groupPosition, childPosition);
        // Reuses a recycled row when the list offers one.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.quiz_result_item, viewGroup, false);
        }
        TextView tv_index = (TextView) view.findViewById(R.id.tv_index);
        TextView tv_quiz = (TextView) view.findViewById(R.id.tv_quiz);
        TextView tv_result = (TextView) view.findViewById(R.id.tv_result);
        // Rows are numbered from 1.
        tv_index.setText((childPosition + 1) + ".");
        // isRight is a nullable Boolean; null marks an unanswered item, shown in gray.
        if (((QuizItem) item).isRight() == null) {
            tv_index.setTextColor(Color.GRAY);
            tv_quiz.setTextColor(Color.GRAY);
            tv_result.setTextColor(Color.GRAY);
            tv_quiz.setText(R.string.Unanswered);
            tv_result.setText("-");

        }
        else {
            Card card = ((QuizItem) item).getCard();
            String question = "";
            // Shows the side that was the prompt for this item, falling back to the other side
            // when its text is empty.
            if (((QuizItem) item).isSwitch_side())
            {
                question = Html.fromHtml(card.getAnswer()).toString();
                if (question.length() == 0)
                    question = Html.fromHtml(card.getQuestion()).toString();
            }
            else {
                question = Html.fromHtml(card.getQuestion()).toString();
                if (question.length() == 0)
                    question = Html.fromHtml(card.getAnswer()).toString();
            }
            tv_quiz.setText(question);
            if (((QuizItem) item).isRight()) {
                tv_index.setTextColor(Color.BLACK);
                tv_quiz.setTextColor(Color.BLACK);
                tv_result.setTextColor(Color.GREEN);
                tv_result.setText(R.string.YES);
            }
            else {
                tv_index.setTextColor(Color.BLACK);
                tv_quiz.setTextColor(Color.BLACK);
                tv_result.setTextColor(Color.RED);
                tv_result.setText(R.string.NO);
            }
        }
        return view;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }
    @Override
    public int getGroupCount() {
        return groups.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        String group = (String) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group headers reuse the deck list header layout.
            view = inflater.inflate(R.layout.flashcards_deck_item_list_header, viewGroup, false);
        }
        TextView tv_group_header = (TextView) view.findViewById(R.id.tv_group_header);
        tv_group_header.setText(group);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
