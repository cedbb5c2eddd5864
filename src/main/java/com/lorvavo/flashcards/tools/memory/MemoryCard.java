/*
 * Holds one tile of the memory game: its deck, its card, which side it shows and whether it is
 * shown. It is Parcelable so that MemoryActivity can keep the board across recreation. The parcel
 * carries only ids and the two ints, and reading it back builds new Deck and Card objects through
 * the database helper.
 */
package com.lorvavo.flashcards.tools.memory;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;

public class MemoryCard implements Parcelable {

    private Deck deck;
    private Card card;
    private int isShown;
    private int side;

    MemoryCard(Deck deck, Card card, int side, int isShown) {
        this.deck = deck;
        this.card = card;
        this.side = side;
        this.isShown = isShown;
    }

    public Deck getDeck() {
        return deck;
    }

    public Card getCard() {
        return card;
    }

    public int getSide() {
        return side;
    }

    public void setDeck(Deck deck) {
        this.deck = deck;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setSide(int side) {
        this.side = side;
    }


    int getIsShown() {
        return isShown;
    }

    void setIsShown(int isShown) {
        this.isShown = isShown;
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public MemoryCard createFromParcel(Parcel source) {
                    return new MemoryCard(source);
                }

                public MemoryCard[] newArray(int size) {
                    return new MemoryCard[size];
                }
            };

    /**
     * Writes four longs in fixed order (deck id, card id, side, isShown); the private constructor
     * reads the same order into a four-element array, so both must change together.
     */
    public void writeToParcel(Parcel dst, int flags) {
        long[] array = {
                deck.getId(),
                card.getID(),
                side,
                isShown
        };
        dst.writeLongArray(array);
    }

    private MemoryCard(Parcel source) {
        long[] array = new long[4];
        source.readLongArray(array);
        // The helper is reached through its static app context because no Context is passed in
        // while unparceling.
        FlashcardsHelper flashcardsHelper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        deck = new Deck(flashcardsHelper, array[0]);
        card = new Card(flashcardsHelper, array[1]);
        // side and isShown were written from ints, so casting back loses nothing.
        side = (int) array[2];
        isShown = (int) array[3];
    }
}
