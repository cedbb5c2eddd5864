/*
 * Shows a mixed list of folders, decks, cards, group members and folder sharing links in one
 * RecyclerView, binding each into the same row layout. onBindViewHolder picks the row's look from
 * the item's runtime type and writes the item id and class name into two row TextViews. The shared
 * click listener and the row's context menu later read those two values back to decide what the
 * row is. Deck charts are drawn either at once from stored confidences or by a background
 * DrawChart task. A long press records the pressed holder, which callers fetch through
 * getLongClickedItem.
 */
package com.lorvavo.flashcards.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.CardEditActivity;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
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

public class FlashcardsRecyclerViewAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Items are held as plain Objects in display order; onBindViewHolder recognises Folder, Deck,
     * Card, GroupUser and FolderSharingInfo by instanceof.
     */
    private ArrayList<Object> objectArrayList = new ArrayList<Object>();

    private Context context;
    /**
     * The activity shows dialogs and starts CardEditActivity, and is cast to FlashcardsActivity to
     * push fragments, so it must be a FlashcardsActivity for folder and deck clicks to work.
     */
    private Activity activity;

    /**
     * Shared database helper, handed to every holder and used to reload Folder, Deck and User
     * objects by id.
     */
    private FlashcardsHelper flashcardsHelper;
    /**
     * Holder of the most recent long press; only a later long press or a setLongClickedItem call
     * replaces it.
     */
    private ItemViewHolder longClickedItem;

    public FlashcardsRecyclerViewAdapter(Context applicationContext, Activity activity) {
        super();
        context = applicationContext;
        this.activity = activity;
        flashcardsHelper = FlashcardsHelper.getInstance(applicationContext);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View list_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.flashcards_list_item, parent, false);
        ItemViewHolder dataObjectHolder = new ItemViewHolder(list_item, flashcardsHelper);

        // One listener serves every row because it reads the id and type from the clicked row's
        // own hidden TextViews, not from the adapter position.
        list_item.setOnClickListener(onClickListener);

        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int i) {
        // A fresh listener is set on each bind so it captures the holder now shown; returning
        // false leaves the long press unconsumed, so Android goes on to open the row's context
        // menu built by ItemViewHolder.
        itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setLongClickedItem(itemViewHolder);
                return false;
            }
        });
        Object object = objectArrayList.get(i);
        // A recycled row may come faded from a waiting deck.
        itemViewHolder.itemView.setAlpha(1f);
        // Folders attached to a group show the group's name instead of their own; bold text marks
        // folder rows.
        if(object instanceof Folder) {
            Folder fld = (Folder) object;
            itemViewHolder.getTv_id().setText(String.valueOf(fld.getId()));
            itemViewHolder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(fld.getLogoId(), 0, 0, 0);
            if(fld.getGroupSettings() == null) {
                itemViewHolder.tv_deck_name.setText(fld.getName());
            } else {
                itemViewHolder.tv_deck_name.setText(fld.getAttachedGroupName());
            }
            itemViewHolder.tv_deck_name.setTypeface(Typeface.DEFAULT_BOLD);
            itemViewHolder.tv_deck_description.setText(R.string.empty_string);
            itemViewHolder.tv_deck_items.setText(R.string.empty_string);
            itemViewHolder.getTv_class_name().setText(Folder.class.getName());
            // A null deck gives six zero values, so folder rows get an empty chart.
            showChart(itemViewHolder, null);
        }
        if(object instanceof Deck) {
            Deck deck = (Deck) object;
            itemViewHolder.getTv_id().setText(String.valueOf(deck.getId()));
            itemViewHolder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(deck.getLogoId(), 0, 0, 0);
            itemViewHolder.tv_deck_name.setText(deck.getTitle());
            itemViewHolder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            itemViewHolder.tv_deck_description.setText(R.string.empty_string);
            DeckSharingInfo deckSharingInfo = deck.getSharingInfo();
            // The items column shows the deck's card count.
            itemViewHolder.tv_deck_items.setText(String.valueOf(deck.getCardsCount()));
            itemViewHolder.getTv_class_name().setText(Deck.class.getName());
            // Sharing state flag 8: deck is still waiting for data
            if(deckSharingInfo.isWaitingForData()) {
                itemViewHolder.itemView.setAlpha(0.3f);
            }

            // Fresh decks use their stored confidences right away; other decks get calcSRSChart
            // run in a DrawChart task, so their chart fills in after this bind returns.
            if(deck.isFresh()) {
                showChart(itemViewHolder, deck);
            } else {
                callDrawChart(itemViewHolder, deck);
            }
        }
        // Card rows number themselves from the position, 1-based, so position 0 shows "1.".
        if(object instanceof Card) {
            Card card = (Card) object;
            itemViewHolder.getTv_id().setText(String.valueOf(card.getID()));
            itemViewHolder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            itemViewHolder.tv_deck_name.setText(card.getQuestion());
            itemViewHolder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            // Html.fromHtml turns the stored answer markup into plain text for the description
            // line.
            itemViewHolder.tv_deck_description.setText(Html.fromHtml(card.getAnswer()).toString());
            itemViewHolder.tv_deck_description.setVisibility(View.VISIBLE);
            itemViewHolder.tv_deck_items.setText(String.valueOf(i+1) + ".");
            itemViewHolder.tv_deck_items.setTextColor(Color.BLACK);
            itemViewHolder.getTv_class_name().setText(Card.class.getName());
        }
        // The User is loaded by id on every bind; the class name is written as User, so a click on
        // this row matches neither Folder nor Deck and does nothing.
        if(object instanceof GroupUser) {
            GroupUser groupUser = (GroupUser) object;
            User user = new User(flashcardsHelper, groupUser.getUserId());
            itemViewHolder.getTv_id().setText(String.valueOf(user.getID()));
            itemViewHolder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            itemViewHolder.tv_deck_icon.setBackgroundResource(0);

            itemViewHolder.tv_deck_items.setVisibility(View.GONE);

            itemViewHolder.tv_deck_name.setText(user.getName());
            itemViewHolder.tv_deck_name.setTypeface(Typeface.DEFAULT_BOLD);
            itemViewHolder.tv_deck_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);

            // The role number is mapped to its display text through User.ROLE_TO_STATE.
            itemViewHolder.tv_deck_description.setText(User.ROLE_TO_STATE.get(groupUser.getRole()));
            itemViewHolder.tv_deck_description.setTypeface(Typeface.DEFAULT);
            itemViewHolder.tv_deck_description.setTextColor(Color.GRAY);
            itemViewHolder.tv_deck_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemViewHolder.tv_deck_description.setVisibility(View.VISIBLE);
            itemViewHolder.tv_deck_items.setText(R.string.empty_string);
            itemViewHolder.getTv_class_name().setText(User.class.getName());
            itemViewHolder.tv_saved_deck.setVisibility(View.INVISIBLE);
        }
        // Sharing rows show the link and key, turn the items column into a Copy button and the
        // saved-deck view into a Reset button.
        if(object instanceof FolderSharingInfo) {
            final FolderSharingInfo folderSharingInfo = (FolderSharingInfo) object;
            itemViewHolder.getTv_id().setText(String.valueOf(folderSharingInfo.getId()));
            itemViewHolder.tv_deck_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fs_card, 0, 0, 0);
            itemViewHolder.tv_deck_name.setText("Link : " + folderSharingInfo.getLink_at());
            itemViewHolder.tv_deck_name.setTypeface(Typeface.DEFAULT);
            itemViewHolder.tv_deck_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemViewHolder.tv_deck_name.setSingleLine(true);

            itemViewHolder.tv_deck_description.setTypeface(Typeface.DEFAULT_BOLD);
            itemViewHolder.tv_deck_description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemViewHolder.tv_deck_description.setTextColor(Color.BLACK);
            itemViewHolder.tv_deck_description.setText("Key : " + folderSharingInfo.getKey_at());
            itemViewHolder.tv_deck_description.setVisibility(View.VISIBLE);
            itemViewHolder.tv_deck_items.setText(R.string.Copy);
            itemViewHolder.tv_deck_items.setVisibility(View.VISIBLE);
            itemViewHolder.tv_deck_items.setTextColor(Color.BLUE);
            itemViewHolder.tv_deck_items.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemViewHolder.tv_deck_items.setBackgroundResource(R.drawable.button_white);
            itemViewHolder.tv_deck_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the link goes to the clipboard, as plain text under the label "text".
                    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", folderSharingInfo.getLink_at());
                    clipboard.setPrimaryClip(clip);
                }
            });

            itemViewHolder.getTv_class_name().setText(FolderSharingInfo.class.getName());

            itemViewHolder.tv_saved_deck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            itemViewHolder.tv_saved_deck.setVisibility(View.VISIBLE);
            itemViewHolder.tv_saved_deck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            itemViewHolder.tv_saved_deck.setText(R.string.Reset);
            itemViewHolder.tv_saved_deck.setTextColor(Color.BLUE);
            itemViewHolder.tv_saved_deck.setBackgroundResource(R.drawable.button_white);
            itemViewHolder.tv_saved_deck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The texts are blanked, the tokens reset through SharingManager, and then
                    // rewritten from the same object, so new values show only if groupTokenReset
                    // has updated that object by the time it returns.
                    itemViewHolder.tv_deck_name.setText("Link : ");
                    itemViewHolder.tv_deck_description.setText("Key : ");
                    SharingManager sharingManager = SharingManager.getInstance(context.getApplicationContext());
                    sharingManager.groupTokenReset(folderSharingInfo);
                    itemViewHolder.tv_deck_description.setText("Key : " + folderSharingInfo.getKey_at());
                    itemViewHolder.tv_deck_name.setText("Link : " + folderSharingInfo.getLink_at());
                }
            });

            showChart(itemViewHolder, null);
        }
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        // Drops the listener and the holder it captured until the next bind sets a new one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return objectArrayList.size();
    }

    /**
     * With a null index the item is appended and its new last position notified, e.g. 3 items
     * become 4 and position 3 is notified; with an index, later items shift down, and an index
     * above the size makes ArrayList throw IndexOutOfBoundsException.
     */
    public void addItem(Object o, Integer index) {
        if (index == null) {
            objectArrayList.add(o);
            notifyItemInserted(objectArrayList.size() - 1);
        } else {
            objectArrayList.add(index, o);
            notifyItemInserted(index);
        }
    }

    public void removeItem(Object o) {
        // The argument must be an ItemViewHolder or the cast throws; getAdapterPosition is -1 when
        // the holder is no longer bound or a layout is pending, and then nothing is removed.
        int position = ((ItemViewHolder)o).getAdapterPosition();
        if (position > -1) {
            objectArrayList.remove(position);
            notifyItemRemoved(position);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // tv_id must hold a number, or parseLong throws. Only folder and deck rows open.
            String class_name = ((TextView) view.findViewById(R.id.tv_class_name)).getText().toString();
            long long_id = Long.parseLong(((TextView) view.findViewById(R.id.tv_id)).getText().toString());
            if(class_name.equals(Folder.class.getName())) {
                // The folder is reloaded from the database by id before its contents fragment is
                // pushed.
                Folder fld = new Folder(flashcardsHelper, long_id);
                RecyclerViewFragment recyclerViewFragment = RecyclerViewFragment.newInstance(fld.getId());
                ((FlashcardsActivity)activity).addFragmentToStack(recyclerViewFragment);
            } else if(class_name.equals(Deck.class.getName())) {
                final Deck deck = new Deck(flashcardsHelper, long_id);
                DeckSharingInfo deckSharingInfo = deck.getSharingInfo();
                // A deck without sharing info ignores the click.
                if(deckSharingInfo == null) {
                    return;
                }
                // A deck still waiting for data only shows a notice; its OK button just closes the
                // dialog.
                if(deckSharingInfo.isWaitingForData()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Deck is waiting for data...");
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                    return;
                }
                // Every card is loaded just to count them; an empty deck goes straight to the card
                // editor, any other opens the dashboard with the deck and its folder id.
                int cardsCount = deck.getCards().length;
                if(cardsCount == 0) {
                    startNewCard(deck.getId());
                } else {
                    DashboardFragment fragment = DashboardFragment.newInstance(deck.getId(), deck.getFolderId());
                    ((FlashcardsActivity) activity).addFragmentToStack(fragment);
                }
            }
        }
    };

    public void clear() {
        objectArrayList.clear();

        // The whole list is redrawn, since every position is gone.
        notifyDataSetChanged();
    }

    public void callDrawChart(ItemViewHolder holder, Deck deck) {
        // A new task is started per bind; it keeps only a weak reference to the chart view.
        DrawChart drawChart = new DrawChart(holder.arcChart);
        drawChart.execute(deck);
    }

    /**
     * onPreExecute works out the radius on the UI thread, doInBackground computes the chart values
     * off it, and onPostExecute applies both to the chart on the UI thread; AsyncTask runs these
     * steps in that order, so the fields written in one are ready in the next.
     */
    private class DrawChart extends AsyncTask<Deck, Void, Void> {
        private final WeakReference<ArcChart> arcChartWeakReference;

        float [] values;
        private int radius;
        Deck deck;

        public DrawChart(ArcChart arcChart) {
            arcChartWeakReference = new WeakReference<>(arcChart);
        }

        @Override
        protected Void doInBackground(Deck... decks) {
            deck = decks[0];
            if(deck == null) {
                // A null deck yields six zeros, the same empty chart showChart draws for folders.
                values = new float[] {0f, 0f, 0f, 0f, 0f, 0f};
            } else {
                values = deck.calcSRSChart();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            boolean isTablet = App.isTablet(context.getResources());
            // The radius is 16 density units cut to int, e.g. density 2.0 gives 32; on tablets it
            // grows by half, and the compound assignment casts back to int, so 32 becomes 48 and
            // 21 becomes 31.
            radius = (int) (App.appDensity * 16f);
            if(isTablet) {
                radius *= 1.5;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the chart view has been garbage-collected the result is dropped.
            ArcChart arcChart = arcChartWeakReference.get();
            if(arcChart == null) {
                return;
            }
            arcChart.setRadius(radius);
            // The chart is laid out in a centred square twice the radius wide with quarter-radius
            // margins, e.g. radius 32 gives 64 by 64 with 8 px margins, then drawn at half scale,
            // which leaves the layout size unchanged.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(radius * 2, radius * 2, Gravity.CENTER);
            lp.setMargins(radius / 4, radius / 4, radius / 4, radius / 4);
            arcChart.setLayoutParams(lp);
            arcChart.setCanDraw(true);
            arcChart.setValues(values);
            arcChart.setScaleX(0.5f);
            arcChart.setScaleY(0.5f);
            arcChart.setWidth(radius);
            arcChart.setHeight(radius);
        }
    }

    /**
     * Sizes the chart the same way as DrawChart, but at once on the calling thread and with the
     * deck's stored confidences instead of a fresh calcSRSChart.
     */
    private void showChart(ItemViewHolder holder, Deck deck) {
        boolean isTablet = App.isTablet(context.getResources());
        int mRadius = (int) (App.appDensity * 16f);
        if(isTablet) {
            mRadius *= 1.5;
        }
        ArcChart mArcChart = holder.arcChart;
        float [] values;
        if(deck == null) {
            values = new float[] {0f, 0f, 0f, 0f, 0f, 0f};
        } else {
            values = deck.getConfidences();
        }
        // Values are computed first, but nothing is applied when the row has no chart view.
        if(mArcChart == null) {
            return;
        }
        mArcChart.setRadius(mRadius);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mRadius * 2, mRadius * 2, Gravity.CENTER);
        lp.setMargins(mRadius / 4, mRadius / 4, mRadius / 4, mRadius / 4);
        mArcChart.setLayoutParams(lp);
        mArcChart.setCanDraw(true);
        mArcChart.setValues(values);
        mArcChart.setScaleX(0.5f);
        mArcChart.setScaleY(0.5f);
        mArcChart.setWidth(mRadius);
        mArcChart.setHeight(mRadius);
    }

    protected void startNewCard(long deck_id) {
        // The deck id is sent as parent_id, with card_id set to 0.
        Bundle b = new Bundle();
        b.putLong("parent_id", deck_id);
        b.putLong("card_id", 0);
        Intent intent = new Intent(activity, CardEditActivity.class);
        intent.putExtras(b);
        activity.startActivity(intent);
    }

    public ItemViewHolder getLongClickedItem() {
        // Null until the first long press or setLongClickedItem call.
        return longClickedItem;
    }

    public void setLongClickedItem(ItemViewHolder longClickedItem) {
        this.longClickedItem = longClickedItem;
    }
}
