/*
 * Feeds an expandable list of folders laid out as a tree. Groups are string titles, and each child
 * is expected to be a TreeFolderItem that wraps a Folder with a depth and a checked flag. Child
 * rows reuse the deck row layout, are indented by depth and tinted when checked, so both the tree
 * shape and the selection come only from the item data. Groups and their child lists are parallel
 * and are filled through addItem.
 */
package com.lorvavo.flashcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorvavo.flashcards.database.TreeFolderItem;
import com.lorvavo.flashcards.pojos.Folder;

import java.util.ArrayList;

public class ExpandableListFolderTreeAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> groups;
    private ArrayList<ArrayList<Object>> children;
    private Context context;

    /**
     * Package-private. It keeps the caller's lists, so adding items here changes them for the
     * caller too.
     */
    ExpandableListFolderTreeAdapter(Context context, ArrayList<String> groups, ArrayList< ArrayList<Object> > children){
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Appends to the named group, creating it at the end if needed; e.g. groups ["A"], addItem(f,
     * "B") puts f in a new second child list. This lines up only if children already holds one
     * list per earlier group.
     */
    public void addItem(Object item, String groupName) {

        if (!groups.contains(groupName)) {
            groups.add(groupName);
        }
        int index = groups.indexOf(groupName);
        if (children.size() < (index + 1)) {
            children.add(new ArrayList<>());
        }
        children.get(index).add(item);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View childView, ViewGroup parent) {

        final Object item = getChild(groupPosition,childPosition);

        if(childView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childView = inflater.inflate(R.layout.flashcards_deck_item, parent, false);
        }

        // No holder is stored, so these views are looked up on every bind.
        TextView tv_id = (TextView) childView.findViewById(R.id.tv_id);
        TextView tv_deck_icon = (TextView) childView.findViewById(R.id.tv_deck_icon);
        TextView tv_deck_name = (TextView) childView.findViewById(R.id.tv_deck_name);
        TextView tv_deck_description = (TextView) childView.findViewById(R.id.tv_deck_description);
        TextView tv_deck_items = (TextView) childView.findViewById(R.id.tv_deck_items);
        TextView tv_class_name = (TextView) childView.findViewById(R.id.tv_class_name);

        // Only TreeFolderItem children are filled; for any other type the row is returned as it
        // was inflated or recycled.
        if (item instanceof TreeFolderItem) {
            TreeFolderItem objItem = (TreeFolderItem) item;
            Folder objDeck = objItem.getFolder();
            tv_id.setText(String.valueOf(objDeck.getId()));
            tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(objDeck.getLogoId(), 0, 0, 0);
            // The row shows the folder's attached group name as its title.
            tv_deck_name.setText(objDeck.getAttachedGroupName());
            tv_deck_description.setText(R.string.empty_string);
            tv_deck_items.setText(R.string.empty_string);
            tv_class_name.setText(Folder.class.getName());
            // Indents by 32 px per tree level, e.g. level 3 gives 96 px, and sets the other three
            // paddings to 0.
            childView.setPadding(objItem.getLevel()*32,0,0,0);
            // Both branches set the background, so a recycled row never keeps the previous row's
            // highlight.
            if (objItem.isChecked()) {
                childView.setBackgroundColor(childView.getResources().getColor(R.color.grey_light25));
            }
            else {
                childView.setBackgroundColor(childView.getResources().getColor(R.color.transparent));
            }
        }

       return childView;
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
        // Group ids are the group positions, and child ids are positions within their group.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {

        String title = (String) getGroup(groupPosition);
        if(groupView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                groupView = inflater.inflate(R.layout.flashcards_deck_item_list_header, parent, false);

        }
        // Every group header here shows its title; none are hidden.
        TextView tv = (TextView) groupView.findViewById(R.id.tv_group_header);
        tv.setText(title);

        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(
            int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
