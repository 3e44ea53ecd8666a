/*
 * Retry click handler that resends a failed book return, using the fragment, id and position held
 * by its ReturnCallback.
 */
package app.home;

import android.view.View;

class ReturnRetryListener implements View.OnClickListener {
    private final ReturnCallback returnCallback;

    ReturnRetryListener(ReturnCallback returnCallback) {
        this.returnCallback = returnCallback;
    }

    @Override
    public void onClick(View v) {
        returnCallback.fragment.returnBook(returnCallback.bookId, returnCallback.position);
    }
}
