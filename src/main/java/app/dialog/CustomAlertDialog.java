/*
 * Wraps AlertDialog.Builder for the app's alert and picker dialogs, with one constructor per use.
 * One constructor inflates custom_alert_dialog and finds its buttons and labels. Two inflate a
 * layout the caller gives, and one of them also fills R.id.dialogText. Two build a choice list
 * through ChoiceAdapter, which writes the picked text into an EditText and may report it to
 * ChoiceListener. create() stores the dialog for later dismissal, clears the window background
 * unless in list mode, and makes Cancel dismiss when that button exists.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomAlertDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public Button okButton, cancelButton;
    /**
     * Set by the two list constructors, so that create() keeps the default dialog background for
     * the choice list.
     */
    public boolean listMode = false;
    public TextView messageLabel, titleLabel;
    /**
     * Ids kept parallel to the displayed names and filled only by the map-based constructor;
     * ChoiceAdapter reads them by click position.
     */
    public   ArrayList<String> choices = new ArrayList<>();

    public interface ChoiceListener
    {
        void onChoice(String id, String choice);
    }

    public CustomAlertDialog(@NonNull Context context, int layout) {
        super(context);
        View view = LayoutInflater.from(context).inflate(layout, null);
        setCancelable(true);
        setView(view);
    }

    public CustomAlertDialog(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        setCancelable(false);
        setView(view);

        // Only this constructor assigns these views, so showMessage, setTitleText and
        // setTitleColor need it; OK gets no handler here and is left to the caller.
        okButton = view.findViewById(R.id.btnOK);
        cancelButton = view.findViewById(R.id.btnCancel);

        titleLabel = view.findViewById(R.id.titleLabel);
        messageLabel = view.findViewById(R.id.message);
    }

    public CustomAlertDialog(@NonNull Context context, ArrayList<String> choices, EditText target) {
        super(context);
        listMode = true;

        // The builder's click callback is empty because ChoiceAdapter handles taps itself on each
        // row's itemView.
        setAdapter(new ChoiceAdapter(context, choices, target), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    public CustomAlertDialog(@NonNull Context context, ArrayList<HashMap<String, String>> choices, EditText target, ChoiceListener listener) {
        super(context);
        this.choices.clear();
        ArrayList<String> adapterChoices = new ArrayList<>();

        // Keep the ids in step with the displayed names so a click position maps to both
        for(int i=0; i < choices.size(); i++)
        {
            HashMap<String,String> item = choices.get(i);
            adapterChoices.add(item.get("nama"));
            this.choices.add(item.get("id"));
        }

        // For example, maps with id 7, nama A and id 9, nama B give the names [A, B] and the ids
        // [7, 9], and tapping row 1 puts B in target and calls onChoice("9", "B").
        setAdapter(new ChoiceAdapter(context, adapterChoices, target, listener), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        listMode = true;
    }

    public CustomAlertDialog(@NonNull Context context, int layout, String text) {
        super(context);
        View view = LayoutInflater.from(context).inflate(layout, null);
        // findViewById returns null when the layout has no R.id.dialogText, and the text is then
        // not shown.
        TextView textView = view.findViewById(R.id.dialogText);

        if (textView!=null) {
            textView.setText(text);
        }
        setCancelable(true);
        setView(view);
    }

    public void showMessage(String message)
    {
        messageLabel.setText(message);
    }

    public void setTitleText(String title)
    {
        titleLabel.setText(title);
    }

    public void setTitleColor(int color)
    {
        titleLabel.setTextColor(color);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();

        if(!listMode)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Only the custom_alert_dialog constructor finds cancelButton; the other constructors
        // leave it null and skip this step.
        if (cancelButton != null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
            cancelButton.setOnClickListener(listener);
        }
        return dialog;
    }

    public class ChoiceAdapter extends ArrayAdapter<String> {

        public Context adapterContext;
        public ArrayList<String> items;
        public EditText targetText;
        public ChoiceListener listener;

        public ChoiceAdapter(@NonNull Context context, ArrayList<String> items, EditText target) {
            super(context, 0, items);
            this.items = items;
            this.adapterContext = context;
            this.targetText = target;
        }


        public ChoiceAdapter(@NonNull Context context, ArrayList<String> items, EditText target, ChoiceListener listener) {
            super(context, 0, items);
            this.items = items;
            this.adapterContext = context;
            this.targetText = target;
            this.listener = listener;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Rows are recycled: a reused convertView keeps its inflated layout, and the click
            // handler below is replaced so that it matches the new position.
            if (convertView == null)
                convertView = LayoutInflater.from(adapterContext).inflate(R.layout.choices_item, parent, false);

            TextView choice = convertView.findViewById(R.id.choice);
            RelativeLayout itemView = convertView.findViewById(R.id.itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // dialog is the field set in create(), which show() calls before any rows
                    // appear, so it is assigned by the time a row can be tapped.
                    dialog.dismiss();

                    targetText.setText(items.get(position));
                    // listener is null in the adapter built without one, and choices is empty in
                    // that case, so only the map-based constructor calls onChoice.
                    if(listener != null)
                        listener.onChoice(choices.get(position), items.get(position));
                }
            });

            choice.setText(items.get(position));
            return convertView;
        }
    }
}
