/*
 * Holds one quiz question: the asked card, the answer options keyed by screen position, the right
 * option's position, the chosen position, the graded result and whether the other side is asked.
 * Setting a non-null result also records it on the card's confidence and saves it.
 */
package com.lorvavo.flashcards.tools.quiz;

import android.util.SparseArray;

import com.lorvavo.flashcards.pojos.Card;

public class QuizItem {

    private Card card;
    private SparseArray<Card> answersHashMap = new SparseArray<>();
    private SparseArray<String> answersHtmlHashMap = new SparseArray<>();
    /**
     * Null means not yet answered.
     */
    private Boolean right = null;
    /**
     * Both indexes stay -1 until set; answerIndex -1 means no option has been chosen.
     */
    private int rightAnswerIndex = -1;
    private int answerIndex      = -1;
    /**
     * Key of this item in the set that holds it.
     */
    private int index            = -1;
    private boolean switch_side  = false;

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

    public SparseArray<String> getAnswersHtmlHashMap() {
        return answersHtmlHashMap;
    }

    public void setAnswersHtmlHashMap(SparseArray<String> answersHtmlHashMap) {
        this.answersHtmlHashMap = answersHtmlHashMap;
    }

    public Boolean isRight() {
        return right;
    }

    public void setRight(Boolean right) {
        this.right = right;
        // A null result only clears the grade, which initMiniSet relies on when it re-asks wrong
        // items. Each non-null call adds another answer to the card's confidence.
        if (right != null) {
            card.getConfidence().addIndirectAnswer(right, false);
            card.saveConfidence();
        }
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

    public int getAnswerIndex() {
        return answerIndex;
    }

    public void setAnswerIndex(int answerIndex) {
        this.answerIndex = answerIndex;
    }

    public boolean isSwitch_side() {
        return switch_side;
    }

    public void setSwitch_side(boolean switch_side) {
        this.switch_side = switch_side;
    }
}
