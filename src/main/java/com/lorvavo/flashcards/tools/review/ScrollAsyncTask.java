/*
 * Steps a card index through ReviewActivity's review history on a background thread, one card per
 * tick, and shows the running 1-based position in tv_scrollPageNumber. The ticks start slow and
 * speed up. When the run finishes or is cancelled, the final index is written back to
 * currentCardIndex and the card and navigation buttons are rebuilt on the UI thread.
 */
package com.lorvavo.flashcards.tools.review;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.lorvavo.flashcards.R;

class ScrollAsyncTask extends AsyncTask<Integer, Integer, Integer> {

    private ReviewActivity reviewActivity;
    /**
     * Delay between steps in milliseconds; it shrinks after every step, so each task instance
     * should run only once.
     */
    private int waitTime = 512;

    public ScrollAsyncTask(ReviewActivity reviewActivity) {
        this.reviewActivity = reviewActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        reviewActivity.tv_scrollPageNumber.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPreExecute();
        reviewActivity.currentCardIndex = result;
        reviewActivity.tv_scrollPageNumber.setText(R.string.empty_string);
        reviewActivity.tv_scrollPageNumber.setVisibility(View.GONE);
        reviewActivity.initCurrentCard();
        reviewActivity.initiateNavigationButtons();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        String number = values[0].toString();
        reviewActivity.tv_scrollPageNumber.setText(number);
    }

    @Override
   protected void onCancelled(Integer result) {
        // Receives the index reached when doInBackground saw the cancel flag, so the activity
        // stays on the last card already shown.
        reviewActivity.currentCardIndex = result;
        reviewActivity.tv_scrollPageNumber.setText(R.string.empty_string);
        reviewActivity.tv_scrollPageNumber.setVisibility(View.GONE);
        reviewActivity.initCurrentCard();
        reviewActivity.initiateNavigationButtons();
        this.cancel(true);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // params[0] is the starting index and params[1] the signed step, for example 1 to go
        // forward or -1 to go back.
        int index = params[0];
        int delta = params[1];
        while (isScrolling(delta, index, reviewActivity.reviewHistory.size())) {
            if (isCancelled()) {
                return index;
            }
            index += delta;
            // Adds one so the label shows a 1-based page number, while the index stays 0-based.
            publishProgress(index + 1);
            try {
                Thread.sleep(this.waitTime);
                // Divides by 1.2 with int truncation until the delay reaches 32 or less, giving
                // 512, 426, 355, 295 ... 45, 37, 30, after which it stays at 30 ms.
                this.waitTime = this.waitTime > 32
                                ? (int) (this.waitTime / 1.2) : this.waitTime;
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.e(ScrollAsyncTask.class.getName(), e.getMessage());
                }
            }
        }
        return index;
    }

    /**
     * Forward scrolling stops on the last index (listSize - 1) and backward scrolling stops on
     * index 0; with an empty list neither direction runs.
     */
    private boolean isScrolling(int delta, int index, int listSize) {
        if (delta > 0) {
            return index < listSize - 1;
        } else {
            return index > 0;
        }
    }
}
