/*
 * Handles the server reply to a book return started by BookShelfFragment.returnBook, reading and
 * changing that fragment's package-visible fields directly. It keeps the fragment, the adapter
 * position and the id, so a 401 retry through ReturnRetryListener can resend the same return.
 */
package app.home;

import android.view.View;
import android.widget.Button;

import app.dialog.CustomAlertDialog;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import org.json.JSONException;
import org.json.JSONObject;

class ReturnCallback implements AppDataStore.ResponseCallback {
    final BookShelfFragment fragment;
    final int position;
    final String bookId;

    ReturnCallback(BookShelfFragment fragment, int position, String bookId) {
        this.fragment = fragment;
        this.position = position;
        this.bookId = bookId;
    }

    @Override
    public void onAuthError(JSONObject error) {
        fragment.api.sendLogoutBroadcast();
    }

    @Override
    public void onCompleted(JSONObject result) {
        fragment.loadingLayout.setVisibility(View.GONE);
        fragment.contentContainer.setVisibility(View.VISIBLE);
        try {
            int code = result.getInt("code");
            if (code == 200) {
                // position is the index recorded when the return was requested, so the row
                // currently at that index in books is the one removed.
                fragment.books.remove(position);
                fragment.adapter.notifyDataSetChanged();
            } else if (code == 401) {
                fragment.connectionErrorLayout.setVisibility(View.VISIBLE);
                fragment.contentContainer.setVisibility(View.GONE);
                Button btnRetry = fragment.connectionErrorLayout.findViewById(R.id.btnRetry);
                // The listener holds this callback and, when clicked, calls returnBook again with
                // the same id and position.
                btnRetry.setOnClickListener(new ReturnRetryListener(this));
            } else {
                CustomAlertDialog builder = new CustomAlertDialog(fragment.context);
                builder.setTitleText(fragment.context.getString(R.string.attention));
                builder.showMessage(result.getString("msg"));
                builder.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
