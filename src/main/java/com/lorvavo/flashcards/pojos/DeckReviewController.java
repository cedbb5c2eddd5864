/*
 * Picks which cards of a deck to review and in what order, keeping all state in static fields
 * shared by every caller. getFilteredReviewCards filters the deck's cards by its filter type;
 * getHistoryReviewCards builds on that list as a plain copy, a shuffle led by the current card, or
 * a single card drawn by getRandomCardWithProbabilityTbS. Both lists are cached and rebuilt only
 * when empty, so the clear methods must be called after the deck, filter or order changes. Every
 * public getter also replaces currentDeck with its argument.
 */
package com.lorvavo.flashcards.pojos;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class DeckReviewController {
    //log tag
    public static final String LOG_TAG = DeckReviewController.class.getName();

    //filter types
    public final static int FILTER_ALL = 0;
    public final static int FILTER_ADAPTIVE = 1;
    public final static int FILTER_KNOWN = 2;
    public final static int FILTER_STAR = 3;

    //review order
    public static final int ORDER_IN_SUCCESSION = 0;
    public final static int ORDER_RANDOM = 1;
    public final static int ORDER_SHUFFLE = 2;

    //Storage
    protected static Deck currentDeck = null;
    /**
     * When set, the random order reuses it as its only history entry and the shuffle moves it to
     * the front.
     */
    protected static Card currentReviewCard = null;
    /**
     * An empty list counts as not built, so a filter that matches no cards is re-run on every
     * call.
     */
    protected static ArrayList<Card> filteredReviewCards = new ArrayList<>();
    protected static ArrayList<Card> historyReviewCards = new ArrayList<>();



    /**
     * Filtered Cards listing:
     *
     * It is a list of cards, which right now should be reviewed.
     * The filtering depends on the current review mode:
     * all cards, learn/adaptive, review known, starred review.
     *
     * This method decides what cards are in the listing depending on
     * the review mode. The list is built once and cached until cleared.
     */
    public static ArrayList<Card> getFilteredReviewCards(Deck deck){
        currentDeck = deck;
        // A cached list is returned even when deck differs from the deck it was built from; only
        // clearFilteredReviewCards forces a rebuild.
        if(filteredReviewCards.size() == 0){
	        filteredReviewCards = getFilteredCards();
        }
        return filteredReviewCards;
    }

    protected static ArrayList<Card> getFilteredCards(){
        ArrayList<Card> filtered_cards = new ArrayList<>();
        for(Card card : currentDeck.getCards()){
            // An unknown filter type matches no case, so every card is skipped and the result is
            // empty.
            switch(currentDeck.getFilterType()){
                case FILTER_ALL:   filtered_cards.add(card);
                    break;
                case FILTER_ADAPTIVE:
                    // Adaptive and known split the deck: cards below I_KNOW_MAX_VALUE go to
                    // adaptive, cards at or above it go to known.
                    if(card.getIKnow() < Card.I_KNOW_MAX_VALUE) filtered_cards.add(card);
                    break;
                case FILTER_KNOWN:
                    if(card.getIKnow() >= Card.I_KNOW_MAX_VALUE) filtered_cards.add(card);
                    break;
                case FILTER_STAR:
                    if (card.getBookmark()>0) filtered_cards.add(card);
                    break;

            }
        }
        return filtered_cards;
    }


	/**
     * History List:
     *
     * Stores the cards which have appeared in the review.
     * The list is built on the first call depending on the
     * review order: random, shuffled or in succession.
     */
    public static ArrayList<Card> getHistoryReviewCards(Deck deck){
        currentDeck = deck;
        if(historyReviewCards.size() == 0){
	        getHistoryCards();
        }
        return historyReviewCards;
    }

    private static void getHistoryCards(){
	    ArrayList<Card> filteredCards = getFilteredReviewCards(currentDeck);
        switch(currentDeck.getOrderType()){
            //random
            case ORDER_RANDOM:
                try{
                    // A card already set is reused; otherwise the drawn card also becomes
                    // currentReviewCard, and the history holds just that one card.
                    if(currentReviewCard == null) currentReviewCard = getRandomCardWithProbabilityTbS(currentDeck);
                    historyReviewCards.add(currentReviewCard);
                }catch(Exception e){
                    e.printStackTrace();
                    if(e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                }
                break;
            //shuffle
            case ORDER_SHUFFLE:
                // Shuffled copy with currentReviewCard first when it is in the list; the filtered
                // list itself keeps its order.
                historyReviewCards = shuffleCards(filteredCards,currentReviewCard);
                break;
            default:
                // ORDER_IN_SUCCESSION and any unknown order keep the filtered order, in a separate
                // copy.
                historyReviewCards = new ArrayList<>(filteredCards);
                break;
        }
    }


	/* shuffle the cards */
	public static ArrayList<Card> shuffleCards(ArrayList<Card> cards, Card toCard1stPosition){
        ArrayList<Card> copy_cards = new ArrayList<>(cards); // not to ruin global listing
        // Each position i, from the end down to 1, swaps with a random index in 0..i, so every
        // order is equally likely.
        for (int i=copy_cards.size()-1; i>0; i--){
            Collections.swap(copy_cards, i, new Random().nextInt(i+1));
        }
        //shuffling of filteredCards will propbably move the currentCard place
        //therefore we find it's current position and move that position to 0
        int cardPos = copy_cards.indexOf(toCard1stPosition);
        if(cardPos > 0) Collections.swap(copy_cards, 0, cardPos);
        return copy_cards;
    }

    private static Card getRandomCard(){
        ArrayList<Card> listing = getFilteredReviewCards(currentDeck);
        int size = listing.size();
        // Uniform pick from the cached filtered list; an empty list makes nextInt(0) throw
        // IllegalArgumentException.
        return listing.get(new Random().nextInt(size));
    }

    /**
     * Heart of adaptive learning and adaptive study modes:
     *
     * The idea is to show more often the cards, which user
     * has not learned yet. We associate some probability of
     * showing with each card. A random card is picked from the
     * filtered set and accepted with its (corrected) probability;
     * otherwise another random card is picked.
     */
    public static Card getRandomCardWithProbabilityTbS(Deck deck){
        currentDeck = deck;
        //initialization of variables
        Card nextRndRandomCard = null;
        //time for the main part
        Random rand = new Random();
        double defaultRandomProbability = 0;
        // Starts at 0, so the first pass can never return and always draws a card first.
        double additionalRandomProbability = defaultRandomProbability; // this is the probability threshold
        // if rndVal is smaller than this probability, then the card is
        // returned, otherwise a new card is generated
        do{
            double rndVal = rand.nextDouble();
            //if prob is quite high, then it will be really frequent event of this card appearence
            if(rndVal < additionalRandomProbability) return nextRndRandomCard;
            nextRndRandomCard = getRandomCard();
            additionalRandomProbability = nextRndRandomCard.getProbabilityToBeShown()*probabilityTbS_SequentialCorrection();
        }while(additionalRandomProbability < 1);
        return nextRndRandomCard;
    }

    /**
     * Probablity Correction:
     * Correction factor for the probability to be shown, clamped to [0, 1]
     * and based on the size of the filtered list (capped at 100).
     */
    private static double probabilityTbS_SequentialCorrection() {
        ArrayList<Card> list = getFilteredReviewCards(currentDeck);
        if(list == null)
            list = getFilteredReviewCards(currentDeck);

        int n = list.size();
        if(n < 2) return 1;
        n = (n > 100)? 100 : n;
        // For any n of 2 or more, (n-1)/(n-1) is 1, so this is (1 - 0.3)/0.4 = 1.75, which the
        // clamp below cuts to 1; with the early return, the factor is 1 for every list size.
        double correction = (((double)(n-1)/(n-1) - 0.3)/(0.7 - 0.3));
        correction = (correction<0)? 0 : correction;
        correction = (correction>1)? 1 : correction;
        return correction;
    }


    public static void setCurrentReviewCard(Card currentReviewCard){
 	    DeckReviewController.currentReviewCard = currentReviewCard;
    }

    /**
     * Empties the cached list in place; the next getter call rebuilds it from the current deck's
     * filter.
     */
    public static void clearFilteredReviewCards(){
        filteredReviewCards.clear();
    }

    /**
     * Clearing only the filtered list leaves the history built from the old filtered cards until
     * this is also called.
     */
    public static void clearHistoryReviewCards(){
        historyReviewCards.clear();
    }

}
