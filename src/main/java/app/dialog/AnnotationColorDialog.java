/*
 * Builds a dialog with a transparent window background that holds four annotation buttons. The
 * constructor inflates the layout and finds the buttons. create() builds the dialog and gives all
 * four buttons one click handler, which reports the tapped view's id to SettingClickListener and
 * then dismisses. The handlers are attached only in create(), so taps do nothing until the dialog
 * has come from create() or show().
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

public class AnnotationColorDialog extends AlertDialog.Builder {

    public Context context;
    public AlertDialog dialog;

    public View view;
    public TextView  highlightButton, underlineButton, strikeButton, inkButton;
    public SettingClickListener listener;

    public interface SettingClickListener
    {
        void onSettingClick(int id);
    }

    public AnnotationColorDialog(@NonNull Context context, SettingClickListener listener) {
        super(context);

        this.context = context;
        view = LayoutInflater.from(this.context).inflate(R.layout.annotation_color_setting_dialog, null);
        setView(view);

        highlightButton = view.findViewById(R.id.settingsHighlight);
        underlineButton = view.findViewById(R.id.settingsUnderline);
        strikeButton = view.findViewById(R.id.settingsStrike);
        inkButton = view.findViewById(R.id.settingsInk);

        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // Kept in the field so the shared click handler can dismiss this same dialog.
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View.OnClickListener listenerr = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller tells the buttons apart by comparing this id with
                // R.id.settingsHighlight, settingsUnderline, settingsStrike or settingsInk.
                listener.onSettingClick(view.getId());
                dialog.dismiss();
            }
        };

        highlightButton.setOnClickListener(listenerr);
        strikeButton.setOnClickListener(listenerr);
        underlineButton.setOnClickListener(listenerr);
        inkButton.setOnClickListener(listenerr);

        return dialog;
    }

}
