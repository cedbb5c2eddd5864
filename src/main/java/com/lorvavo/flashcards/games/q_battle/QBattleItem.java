/*
 * Holds one question: the card asked, the three answer cards keyed by slot 0..2, the slot of the
 * correct card, and the shuffle key set by putQBattleItem.
 */
package com.lorvavo.flashcards.games.q_battle;

import android.util.SparseArray;

import com.lorvavo.flashcards.pojos.Card;

public class QBattleItem {
    private Card card;
    private SparseArray<Card> answersHashMap = new SparseArray<Card>();
    private int rightAnswerIndex = -1;
    private int index = -1;

    public Card getCard() {
        return card;
    }
    public void setCard(Card card) {
        this.card = card;
    }
    public SparseArray<Card> getAnswersHashMap() {
        return answersHashMap;
    }
    public void setAnswersHashMap(SparseArray<Card> answersHashMap) {
        this.answersHashMap = answersHashMap;
    }
    public int getRightAnswerIndex() {
        return rightAnswerIndex;
    }
    public void setRightAnswerIndex(int rightAnswerIndex) {
        this.rightAnswerIndex = rightAnswerIndex;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A wrong slot still counts as right when its card and the correct card give equal
     * weakMatchingKeyForSide(1) keys. valueAt takes a position, not a key; the two agree here
     * because slots 0, 1 and 2 are all filled and SparseArray keeps keys sorted.
     */
    public boolean checkRight(int answerIndex) {
        boolean isRight = answerIndex == rightAnswerIndex;
        if(!isRight) {
            Card rightCard = answersHashMap.valueAt(rightAnswerIndex);
            Card answerCard = answersHashMap.valueAt(answerIndex);
            String rightKey = rightCard.weakMatchingKeyForSide(1);
            String answerKey = answerCard.weakMatchingKeyForSide(1);
            isRight = rightKey.equals(answerKey);
        }
        return isRight;
    }
}
