/*
 * Builds and walks the question sets for one deck. The full set holds one QuizItem per card, and
 * the mini set holds the items collected as wrong. Both are SparseArrays keyed 0 to n-1 without
 * gaps, and getQuizItems, getScore and the cursor all rely on that. When the asked side has at
 * most four distinct answers, each question offers all of them. Otherwise each question gets its
 * own card plus random wrong cards at random positions.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class QuizSetController {

    /**
     * Keyed by a shuffled permutation of 0 to cards-1, so the question order is random.
     */
    private SparseArray<QuizItem> quizItemHashMap = new SparseArray<>();
    /**
     * Wrong items are stored under keys 0, 1, 2 and so on, in the order putWrongItem receives
     * them.
     */
    private SparseArray<QuizItem> wrongHashMap = new SparseArray<>();
    /**
     * Maps each distinct answer key to its option HTML. It is empty when the deck has more than
     * four distinct answers.
     */
    private HashMap<String, String> answersMap = new HashMap<>();

    /**
     * Key of the item last returned, -1 before the first getNextItem.
     */
    private Integer currentItem = -1;
    private Deck deck;
    private int answers_limit = 0;
    private int questions_limit = 0;

    public QuizSetController(Deck deck, boolean swipe_confused) {
        this.deck = deck;
        initSet(swipe_confused);
    }

    public QuizItem getNextItem(boolean breakAfterTheEnd, boolean miniQuiz) {

        // Past the end the cursor steps back, so it stays on the last item: with 3 items and
        // cursor 2 it stays 2. The method then returns null if breakAfterTheEnd is set, or the
        // last item again.
        currentItem++;

        int count = miniQuiz ? wrongHashMap.size() : quizItemHashMap.size();
        if (currentItem >= count) {
            if (breakAfterTheEnd) {
                currentItem--;
                return null;
            } else {
                currentItem--;
            }
        }

        return miniQuiz ? wrongHashMap.get(currentItem) : quizItemHashMap.get(currentItem);
    }

    public QuizItem getPrevItem(boolean breakAfterTheEnd, boolean miniQuiz) {

        // At the start the cursor stays at 0 and returns null or item 0, mirroring getNextItem.
        currentItem--;
        if (currentItem < 0) {
            if (breakAfterTheEnd) {
                currentItem++;
                return null;
            } else {
                currentItem++;
            }
        }

        return miniQuiz ? wrongHashMap.get(currentItem) : quizItemHashMap.get(currentItem);
    }

    public void initMiniSet(boolean swipe_confused) {

        currentItem = -1;

        Random rnd = new Random();

        questions_limit = wrongHashMap.size();
        // answersMap is not rebuilt here, so the mini set keeps the answer mode of the last
        // initSet.
        answers_limit   = answersMap.size();

        int i,k;
        Card[] cards = deck.getCards();

        if (answers_limit == 0) {
            answers_limit = Math.min(4, cards.length);
        }

        for (i=0; i < questions_limit; i++) {
            QuizItem quizItem = wrongHashMap.get(i);
            quizItem.setAnswerIndex(-1);
            // Clearing the result lets each wrong item be graded again without changing the card's
            // confidence.
            quizItem.setRight(null);
            if (answersMap.isEmpty()) {
                k = rnd.nextInt(answers_limit);
            } else {
                // The right position is the card key's place in answersMap key order.
                // fillQuizItemAnswers lays out the HTML in the same order, and the map is
                // unchanged in between.
                k = new ArrayList<>(answersMap.keySet())
                        .indexOf(getAnswerKey(swipe_confused, quizItem.getCard()));
            }
            quizItem.setRightAnswerIndex(k);
            quizItem.getAnswersHashMap().clear();
            quizItem.getAnswersHtmlHashMap().clear();
            fillQuizItemAnswers(rnd, cards, quizItem.getCard(), k, quizItem.getAnswersHashMap(), quizItem.getAnswersHtmlHashMap(), swipe_confused);

        }

    }

    public void initSet(boolean swipe_confused) {

        Random rnd = new Random();
        Card[] cards = deck.getCards();

        fillAnswersList(cards, swipe_confused);

        questions_limit = cards.length;
        answers_limit   = answersMap.size();

        // Without a multi-choice map, up to four options are offered, fewer for small decks: 3
        // cards give 3 options.
        if (answers_limit == 0) {
            answers_limit = Math.min(4, cards.length);
        }

        for (int i=0; i < questions_limit; i++) {
            QuizItem quizItem = getQuizItem(rnd, cards, i, swipe_confused);
            putQuizItem(rnd, quizItem);
        }
        // A newly built full set starts with no wrong items.
        wrongHashMap.clear();
    }


    private void fillAnswersList(Card[] cards, boolean swipe_confused) {

        answersMap.clear();

        for (Card card : cards) {

            String lang, key, v;
            if (swipe_confused) {
                lang = deck.getFrontLanguage();
                key  = card.weakMatchingKeyForSide(0);
                v = card.getHtml(2, lang, QuizController.getViewWidth(), QuizController.getViewHeight(), card.getQuestion(), card.getFrontImagePath(deck), false);
            } else {
                lang = deck.getBackLanguage();
                key  = card.weakMatchingKeyForSide(1);
                v = card.getHtml(2, lang, QuizController.getViewWidth(), QuizController.getViewHeight(), card.getAnswer(), card.getBackImagePath(deck), false);
            }

            // Cards with the same weak matching key give one option only, and the first card's
            // HTML is kept.
            if (!answersMap.containsKey(key)) {
                answersMap.put(key, v);
            }

            //check for multi choice case
            if (answersMap.size() > 4) {
                answersMap.clear();
                break;
            }
        }
    }

    @NonNull
    private String getAnswerKey(boolean swipe_confused, Card card) {
        // Side 0 when swipe_confused is set, side 1 otherwise, the same side fillAnswersList keys
        // on.
        return swipe_confused ? card.weakMatchingKeyForSide(0) : card.weakMatchingKeyForSide(1);
    }

    private QuizItem getQuizItem(Random rnd, Card[] cards, int cardNumber, boolean swipe_confused) {

        QuizItem quizItem = new QuizItem();

        Card originalCard = cards[cardNumber];
        quizItem.setCard(originalCard);

        int k;
        if (answersMap.isEmpty()) {
            k = rnd.nextInt(answers_limit);
        } else {
            k = new ArrayList<>(answersMap.keySet())
                    .indexOf(getAnswerKey(swipe_confused, originalCard));
        }
        quizItem.setRightAnswerIndex(k);

        quizItem.setSwitch_side(swipe_confused);

        //////////////////////////////////////////////////////////////////
        ////////////// fill answers. Put right answer here ///////////////

        SparseArray<Card> AnswersHashMap = new SparseArray<>();
        SparseArray<String> AnswersHtmlHashMap = new SparseArray<>();
        quizItem.setAnswersHashMap(AnswersHashMap);
        quizItem.setAnswersHtmlHashMap(AnswersHtmlHashMap);

        fillQuizItemAnswers(rnd, cards, cards[cardNumber], k, quizItem.getAnswersHashMap(), quizItem.getAnswersHtmlHashMap(), swipe_confused);

        return quizItem;
    }

    private void fillQuizItemAnswers(Random rnd, Card[] cards, Card card,
                                     int k, SparseArray<Card> answersHashMap,
                                     SparseArray<String> answersHtmlHashMap, boolean swipe_confused) {
        int l, i, position;
        Card c;
        boolean b;

        int n = swipe_confused? 0 : 1;

        if (answersMap.isEmpty()) {

            // The right card is placed first at k, so the random placement below never takes that
            // slot.
            answersHashMap.put(k, card);

            for (i=0; i < answers_limit-1; i++) {
                // Pick a wrong answer card not used yet
                while (true) {
                    // Draws until a card's key on the asked side differs from the right card's and
                    // the card is not already an option. A card sharing the right answer's key is
                    // therefore never offered as a wrong one.
                    l = rnd.nextInt(cards.length);
                    c = cards[l];
                    b = c.weakMatchingKeyForSide(n).equals(card.weakMatchingKeyForSide(n));
                    if (!b) {
                        if (answersHashMap.indexOfValue(cards[l]) < 0) {
                            break;
                        }
                    }
                }
                // Place it at a free position
                while (true) {
                    // Retries random positions until a free one appears. After answers_limit-1
                    // wrong cards, every slot from 0 to answers_limit-1 is filled.
                    position = rnd.nextInt(answers_limit);
                    if (answersHashMap.indexOfKey(position) < 0) {
                        answersHashMap.put(position, cards[l]);
                        break;
                    }
                }
            }
        } else {
            // Multi-choice: every distinct answer is offered
            String html;

            // In this mode only the HTML options are filled, at positions 0 to size-1, and the
            // card map stays empty.
            String[] cardsArray = new String[answersMap.size()];
            String[] answersArray = answersMap.keySet().toArray(cardsArray);
            for (i = 0; i < answersArray.length; i++) {
                html = answersMap.get(answersArray[i]);
                answersHtmlHashMap.put(i, html);
            }
        }
    }

    private void putQuizItem(Random rnd, QuizItem quizItem) {

        int j;

        ////////////////// key unique inside ////////////////
        while (true) {
            // Unused keys are drawn at random, so once every card is placed the keys are exactly 0
            // to questions_limit-1.
            j = rnd.nextInt(questions_limit);
            if (quizItemHashMap.indexOfKey(j) < 0) {
                break;
            }
        }

        quizItem.setIndex(j);
        quizItemHashMap.put(j, quizItem);
        ////////////////////////////////////////////////////
    }



    public QuizItem[] getQuizItems(boolean miniQuiz) {

        SparseArray<QuizItem> hashMap = miniQuiz ? wrongHashMap : quizItemHashMap;
        QuizItem[] quizItems = new QuizItem[hashMap.size()];
        // Reads keys 0 to size-1 in order, so the array follows the set's question order.
        for (int n = 0; n < quizItems.length; n++) {
            quizItems[n] = hashMap.get(n);
        }

        return quizItems;
    }

    public Integer getCurrentItem() {
        return currentItem;
    }

    public int getItemsCount(boolean miniQuiz) {
        return miniQuiz ? wrongHashMap.size() : quizItemHashMap.size();
    }

    public void putWrongItem(QuizItem item) {
        // SparseArray.indexOfValue compares by identity, so an item answered wrong repeatedly is
        // stored once. Using the size as its key keeps the keys gapless.
        if (wrongHashMap.indexOfValue(item) < 0) {
            wrongHashMap.put(wrongHashMap.size(), item);
        }
    }

    public void setCurrentByItem(QuizItem quizItem, boolean miniQuiz) {

        // The cursor moves to the item's key in the chosen set, or to 0 when the item is not
        // there.
        if (miniQuiz) {
            int i = wrongHashMap.indexOfValue(quizItem);
            if (i < 0) {
                currentItem = 0;
            } else {
                currentItem = wrongHashMap.keyAt(i);
            }
        } else {
            int i = quizItemHashMap.indexOfValue(quizItem);
            if (i < 0) {
                currentItem = 0;
            } else {
                currentItem = quizItemHashMap.keyAt(i);
            }
        }
    }

    public double getScore() {
        double score = 0;
        // Only the full set is scanned, and unanswered items count as wrong. For example, 3 right
        // of 8 gives 37.5.
        for (int i=0; i<quizItemHashMap.size(); i++) {
            Boolean bTmp = quizItemHashMap.get(i).isRight();
            if (bTmp != null) {
                score += bTmp? 1 : 0;
            }
        }
        return score * 100 / quizItemHashMap.size();
    }
}
