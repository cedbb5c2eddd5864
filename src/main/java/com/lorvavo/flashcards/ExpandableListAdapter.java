/*
 * Backs an expandable list whose group titles are strings and whose child rows may be folders,
 * decks, cards, group members or folder sharing links, all bound into one shared row layout.
 * Groups and children are two parallel lists handed in by the caller and changed in place by
 * addItem and removeItem, so the child list at index i belongs to the group title at index i.
 * getChildView reuses recycled rows through a ViewHolder and picks the fill-in code by the item's
 * runtime type. For folder, deck and sharing-link rows it also starts a DrawChart task, whose
 * result is applied only if the row's chart still belongs to that task.
 */
package com.lorvavo.flashcards;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.DeckSharingInfo;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupUser;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.sharing.SharingManager;
import com.lorvavo.flashcards.tools.srs.ArcChart;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Caches the row's views, found once when the row is inflated and stored as the row's tag, so
     * a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView tv_id;
        TextView tv_deck_icon;
        TextView tv_deck_name;
        TextView tv_deck_description;
        TextView tv_deck_items;
        TextView tv_class_name;
        /**
         * Hidden in member rows and used as the Reset button in sharing-link rows.
         */
        TextView tv_saved_deck;
        ArcChart arcChart;
    }

    private static final String LOG_TAG = ExpandableListAdapter.class.getName();
    private ArrayList<String> groups;
    /**
     * One list of child items per group, in the same order as groups.
     */
    private ArrayList<ArrayList<Object>> children;
    private Context context;

    /**
     * Keeps references to the caller's lists, so changes made by the caller or by addItem show up
     * on both sides.
     */
    public ExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList< ArrayList<Object> > children){
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Appends the item to the named group, creating the group at the end if needed; e.g. groups
     * ["A"], children [[x]], addItem(y, "B") gives groups ["A", "B"] and children [[x], [y]]. Does
     * not call notifyDataSetChanged itself.
     */
    public void addItem(Object item, String groupName) {

        if (!groups.contains(groupName)) {
            groups.add(groupName);
        }
        int index = groups.indexOf(groupName);
        // Adds at most one new child list, so this lines up only when children already holds one
        // list per earlier group.
        if (children.size() < (index + 1)) {
            children.add(new ArrayList<Object>());
        }
        children.get(index).add(item);
    }
    /**
     * position is an int, so this calls ArrayList.remove(int) and removes by index, not by value;
     * the list is then told to redraw.
     */
    public void removeItem(int group, int position) {
        children.get(group).remove(position);
        notifyDataSetChanged();
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are positions within their group, so the same id repeats in every group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View childView, ViewGroup parent) {

        final ViewHolder holder;
        // A null childView means there is no recycled row to reuse; inflating against parent
        // without attaching gives the row that parent's layout params.
        if (childView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childView = inflater.inflate(R.layout.flashcards_deck_item, parent, false);
            holder = new ViewHolder();
            holder.tv_id = (TextView) childView.findViewById(R.id.tv_id);
            holder.tv_deck_icon = (TextView) childView.findViewById(R.id.tv_deck_icon);
            holder.tv_deck_name = (TextView) childView.findViewById(R.id.tv_deck_name);
            holder.tv_deck_description = (TextView) childView.findViewById(R.id.tv_deck_description);
            holder.tv_deck_items = (TextView) childView.findViewById(R.id.tv_deck_items);
            holder.tv_class_name = (TextView) childView.findViewById(R.id.tv_class_name);
            holder.tv_saved_deck = (TextView) childView.findViewById(R.id.tv_saved_deck);
            holder.arcChart = (ArcChart) childView.findViewById(R.id.arcChartConfidence);

            childView.setTag(holder);
        }
        else {
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG,
                        String.format("groupPosition = %s,\n childPosition = %s,\n isLastChild = %s\n, childView = %s,\n parent = %s",
                                groupPosition, childPosition, isLastChild, childView.toString(), parent.toString()));
            }
            // Reuses the holder stored as the tag when this row was first inflated.
            holder = (ViewHolder) childView.getTag();
        }


        Object item = getChild(groupPosition,childPosition);
        // A recycled row may come dimmed from a waiting deck.
        childView.setAlpha(1f);

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG,
                    String.format("child = %s",item.toString()));
        }

        // Folders show their name in bold, with no description or count, and a chart of all zeros,
        // because a null deck is passed.
        if (item instanceof Folder) {
            Folder objDeck = (Folder) item;
            holder.tv_id.setText(String.valueOf(objDeck.getId()));
            holder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(objDeck.getLogoId(), 0, 0, 0);
            holder.tv_deck_name.setText(objDeck.getName());
            holder.tv_deck_name.setTypeface(Typeface.DEFAULT_BOLD);
            holder.tv_deck_description.setText(R.string.empty_string);
            holder.tv_deck_items.setText(R.string.empty_string);
            holder.tv_class_name.setText(Folder.class.getName());
            Deck deck = null;
            callDrawChart(holder, deck);
        }

        // Decks show their title in the normal typeface, their card count and their SRS chart.
        if (item instanceof Deck) {
            Deck objDeck = (Deck) item;
            holder.tv_id.setText(String.valueOf(objDeck.getId()));
            holder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(objDeck.getLogoId(), 0, 0, 0);
            holder.tv_deck_name.setText(objDeck.getTitle());
            holder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            holder.tv_deck_description.setText(R.string.empty_string);
            DeckSharingInfo deckSharingInfo = objDeck.getSharingInfo();
            holder.tv_deck_items.setText(String.valueOf(objDeck.getCardsCount()));
            holder.tv_class_name.setText(Deck.class.getName());
            // Dim the deck when sharing state flag 8 is set
            if (deckSharingInfo.isWaitingForData()) {
                childView.setAlpha(0.3f);
            }
            callDrawChart(holder, objDeck);
        }
        // Cards show the question, the answer and a 1-based number: childPosition 0 shows "1.". No
        // chart task is started for card rows.
        if (item instanceof Card) {
            Card objCard = (Card) item;
            holder.tv_id.setText(String.valueOf(objCard.getID()));
            holder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            holder.tv_deck_name.setText(objCard.getQuestion());
            holder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            // Html.fromHtml followed by toString drops the markup and its styling, so the answer
            // is shown as plain text.
            holder.tv_deck_description.setText(Html.fromHtml(objCard.getAnswer()).toString());
            holder.tv_deck_description.setVisibility(View.VISIBLE);
            holder.tv_deck_items.setText(String.valueOf(childPosition + 1)+".");
            holder.tv_deck_items.setTextColor(Color.BLACK);
            holder.tv_class_name.setText(Card.class.getName());
        }
        // Member rows load the User from the database on each bind, which runs on the UI thread,
        // to get the name and id. The role is turned into a label through User.ROLE_TO_STATE.
        if (item instanceof GroupUser) {
            GroupUser objGroupUserInfo = (GroupUser) item;
            FlashcardsHelper db = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
            User user = new User(db, objGroupUserInfo.getUserId());
            holder.tv_id.setText(String.valueOf(user.getID()));
            holder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            holder.tv_deck_icon.setBackgroundResource(0);
            holder.tv_deck_items.setVisibility(View.GONE);
            holder.tv_deck_name.setText(user.getName());
            holder.tv_deck_name.setTypeface(Typeface.DEFAULT_BOLD);
            holder.tv_deck_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_deck_description.setText(User.ROLE_TO_STATE.get(objGroupUserInfo.getRole()));
            holder.tv_deck_description.setTypeface(Typeface.DEFAULT);
            holder.tv_deck_description.setTextColor(Color.GRAY);
            holder.tv_deck_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_deck_description.setVisibility(View.VISIBLE);
            holder.tv_deck_items.setText(R.string.empty_string);
            // Records User, not GroupUser, as the row's class name.
            holder.tv_class_name.setText(User.class.getName());
            // INVISIBLE keeps the view's space in the layout, unlike the GONE used for the count.
            holder.tv_saved_deck.setVisibility(View.INVISIBLE);
        }
        // Sharing-link rows show the link and the key, and restyle tv_deck_items as a Copy button
        // and tv_saved_deck as a Reset button.
        if (item instanceof FolderSharingInfo) {
            final FolderSharingInfo objFolderSharingInfo = (FolderSharingInfo) item;
            holder.tv_id.setText(String.valueOf(objFolderSharingInfo.getId()));
            holder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            holder.tv_deck_name.setText("Link : " + objFolderSharingInfo.getLink_at());
            holder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            holder.tv_deck_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_deck_name.setSingleLine(true);
            holder.tv_deck_description.setTypeface(Typeface.DEFAULT_BOLD);
            holder.tv_deck_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_deck_description.setTextColor(Color.BLACK);
            holder.tv_deck_description.setText("Key : " + objFolderSharingInfo.getKey_at());
            holder.tv_deck_description.setVisibility(View.VISIBLE);
            holder.tv_deck_items.setText(R.string.Copy);
            holder.tv_deck_items.setVisibility(View.VISIBLE);
            holder.tv_deck_items.setTextColor(Color.BLUE);
            holder.tv_deck_items.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_deck_items.setBackgroundResource(R.drawable.button_white);
            holder.tv_deck_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the link, not the key, as plain text under the label "text".
                    ClipData clip = ClipData.newPlainText("text", objFolderSharingInfo.getLink_at());
                    clipboard.setPrimaryClip(clip);
                }
            });
            holder.tv_class_name.setText(FolderSharingInfo.class.getName());
            holder.tv_saved_deck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.tv_saved_deck.setVisibility(View.VISIBLE);
            holder.tv_saved_deck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            holder.tv_saved_deck.setText(R.string.Reset);
            holder.tv_saved_deck.setTextColor(Color.BLUE);
            holder.tv_saved_deck.setBackgroundResource(R.drawable.button_white);
            holder.tv_saved_deck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blanks the link and key first, then shows whatever objFolderSharingInfo
                    // holds once groupTokenReset returns. The listener uses the holder and the
                    // info captured by this bind.
                    holder.tv_deck_name.setText("Link : ");
                    holder.tv_deck_description.setText("Key : ");
                    SharingManager.getInstance(context.getApplicationContext()).groupTokenReset(objFolderSharingInfo);
                    holder.tv_deck_description.setText("Key : " + objFolderSharingInfo.getKey_at());
                    holder.tv_deck_name.setText("Link : " + objFolderSharingInfo.getLink_at());
                }
            });
            // Link rows get no deck, so the chart is drawn with all-zero values.
            Deck deck = null;
            callDrawChart(holder, deck);
        }

        return childView;
    }

    /**
     * Fills the row's ArcChart on the thread pool, so rows can compute their charts in parallel
     * rather than one after another. The chart keeps its newest task as its tag, and only that
     * task draws into it.
     */
    public void callDrawChart(ViewHolder holder, Deck deck ) {
        DrawChart drawChart = new DrawChart(holder.arcChart);
        // Setting the tag before execute lets onPostExecute check whether it is still the newest
        // task; a later bind of the same row replaces the tag, and this task's result is then
        // dropped.
        holder.arcChart.setTag(drawChart);
        // Wraps the possibly null deck in an array for the varargs parameter, so a null deck
        // reaches doInBackground as params[0].
        drawChart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Deck[] {
                deck
        });
    }


/**
 * An inner class, not a static one, because onPreExecute reads the adapter's context. Chart values
 * are computed off the UI thread, and the chart is sized and filled on it.
 */
private class DrawChart extends AsyncTask<Deck, Void, Void> {
        Deck deck;
        private int radius;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes sure the first is
         * done before the second runs.
         */
        float[] values;
        /**
         * Weak, so a pending task does not keep the chart of a discarded row in memory.
         */
        private final WeakReference<ArcChart> arcChartWeakReference;
        public DrawChart(ArcChart arcChart) {
            arcChartWeakReference = new WeakReference<ArcChart>(arcChart);
        }

        @Override
        protected Void doInBackground(Deck... params) {
            deck = params[0];
            // Folder and link rows pass a null deck, which yields six zero values.
            if (deck == null) {
                values = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
                return null;
            }

            values = deck.calcSRSChart();
            return null;
        }

         @Override
         protected void onPreExecute() {
                // Runs on the UI thread before doInBackground.
                boolean tablet = App.isTablet(context.getResources());
                // Radius in pixels is 16 scaled by display density, e.g. density 2.0 gives 32, and
                // tablets raise it by half to 48. The int casts truncate.
                radius = (int) (16 * App.appDensity);
                if (tablet) {
                    radius = (int) (radius * 1.5);
                }
            }
        @Override
        protected void onPostExecute(Void avoid) {
            ArcChart arcChart = arcChartWeakReference.get();
            // The chart view may already be collected, or be a recycled row's with a newer task.
            if (arcChart == null || arcChart.getTag() != this) {
                return;
            }
            arcChart.setRadius(radius);
            // The layout box is the full diameter, e.g. radius 32 gives 64 by 64, with 8 px
            // margins from radius / 4.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(radius * 2, radius * 2, Gravity.CENTER);
            params.setMargins(radius / 4, radius / 4, radius / 4, radius / 4);
            arcChart.setLayoutParams(params);
            arcChart.setCanDraw(true);
            arcChart.setValues(values);
            // The chart is drawn at half scale on both axes.
            arcChart.setScaleX(0.5f);
            arcChart.setScaleY(0.5f);
            arcChart.setWidth(radius);
            arcChart.setHeight(radius);
        }
    }

    /**
     * Needs a child list for every group index; ArrayList.get throws IndexOutOfBoundsException for
     * a group that has none.
     */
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
        // Group ids are the group positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {

        String title = (String) getGroup(groupPosition);
        if(groupView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                groupView = inflater.inflate(R.layout.flashcards_deck_item_list_header, parent, false);

        }
        // There is no holder for group rows, so the header text view is looked up on each bind.
        TextView tv = (TextView) groupView.findViewById(R.id.tv_group_header);
        tv.setText(title);

        // Only the invitation link and key group shows its header text. Every other group hides
        // just the text view with GONE, while the header row itself is still returned.
        if (title.equals(context.getString(R.string.PublicInvitationLinkAndKey))) {
            tv.setVisibility(View.VISIBLE);
        }
        else {
            tv.setVisibility(View.GONE);
        }

        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(
            int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
