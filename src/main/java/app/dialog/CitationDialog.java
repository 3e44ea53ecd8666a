/*
 * Lets the user pick one of six citation styles for a work and copy the chosen citation. The
 * constructor reads six strings from the citations map and hides the button of any style whose
 * value is "N/A". create() gives all the style buttons one handler, which shows the style name and
 * the HTML-rendered citation, swaps the button list for the citation view and arms the copy button
 * through copyCitation and setCopyAction. The copy button has no handler until a style is picked,
 * and the dialog it dismisses is only set in create().
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.istkalbis.R;

import java.util.HashMap;

public class CitationDialog extends AlertDialog.Builder  {

    public Context context;
    public AlertDialog dialog;

    public View view;
    public TextView mlaButton, apaButton, chicagoButton, harvardButton, turabianButton, ieeeButton;
    public ImageButton copyButton;
    public TextView styleLabel;
    public LinearLayout citationContainer, buttonContainer;
    public TextView citationText;

    /**
     * Raw citation strings as given in the map; they may hold HTML, which is rendered for display
     * but copied as is.
     */
    public String mlaCitation, apaCitation, chicagoCitation, harvardCitation, turabianCitation, ieeeCitation;

    public CitationDialog(@NonNull Context context, HashMap<String,String> citations) {
        super(context);
        this.context = context;
        view = LayoutInflater.from(this.context).inflate(R.layout.citation_dialog, null);
        setView(view);

        mlaButton = view.findViewById(R.id.citeMLA);
        apaButton = view.findViewById(R.id.citeAPA);
        chicagoButton = view.findViewById(R.id.citeCHG);
        harvardButton = view.findViewById(R.id.citeHRV);
        turabianButton = view.findViewById(R.id.citeTRB);
        ieeeButton = view.findViewById(R.id.citeIEE);
        copyButton = view.findViewById(R.id.btnCopy);
        styleLabel = view.findViewById(R.id.styleName);
        citationContainer = view.findViewById(R.id.citationContainer);
        buttonContainer = view.findViewById(R.id.buttonContainer);
        citationText = view.findViewById(R.id.citationText);

        // The map keys are "mla", "apa", "chg", "hrv", "trb" and "iee", and each must be present,
        // because equals is called on the value.
        mlaCitation = citations.get("mla");
        // A hidden button can't be tapped, so a style marked "N/A" never reaches the click handler
        // below.
        if(mlaCitation.equals("N/A"))
            mlaButton.setVisibility(View.GONE);

        apaCitation = citations.get("apa");
        if(apaCitation.equals("N/A"))
            apaButton.setVisibility(View.GONE);

        chicagoCitation = citations.get("chg");
        if(chicagoCitation.equals("N/A"))
            chicagoButton.setVisibility(View.GONE);

        harvardCitation = citations.get("hrv");
        if(harvardCitation.equals("N/A"))
            harvardButton.setVisibility(View.GONE);

        turabianCitation = citations.get("trb");
        if(turabianCitation.equals("N/A"))
            turabianButton.setVisibility(View.GONE);

        ieeeCitation = citations.get("iee");
        if(ieeeCitation.equals("N/A"))
            ieeeButton.setVisibility(View.GONE);

    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The six cases match the six buttons given this handler below; each sets the
                // label, renders the citation with Html.fromHtml and points copy at that same
                // citation.
                switch (view.getId())
                {
                    case R.id.citeAPA:
                        styleLabel.setText(context.getString(R.string.citation_apa));
                        citationText.setText(Html.fromHtml(apaCitation));
                        copyCitation(CitationDialog.this, apaCitation);
                        break;

                    case R.id.citeCHG:
                        styleLabel.setText(context.getString(R.string.citation_chg));
                        citationText.setText(Html.fromHtml(chicagoCitation));
                        copyCitation(CitationDialog.this, chicagoCitation);
                        break;

                    case R.id.citeHRV:
                        styleLabel.setText(context.getString(R.string.citation_hrv));
                        citationText.setText(Html.fromHtml(harvardCitation));
                        copyCitation(CitationDialog.this, harvardCitation);
                        break;

                    case R.id.citeIEE:
                        styleLabel.setText(context.getString(R.string.citation_iee));
                        citationText.setText(Html.fromHtml(ieeeCitation));
                        copyCitation(CitationDialog.this, ieeeCitation);
                        break;

                    case R.id.citeMLA:
                        styleLabel.setText(context.getString(R.string.citation_mla));
                        citationText.setText(Html.fromHtml(mlaCitation));
                        copyCitation(CitationDialog.this, mlaCitation);
                        break;

                    case R.id.citeTRB:
                        styleLabel.setText(context.getString(R.string.citation_trb));
                        citationText.setText(Html.fromHtml(turabianCitation));
                        copyCitation(CitationDialog.this, turabianCitation);
                        break;
                }

                // After a pick, the style buttons are hidden and the citation panel is shown;
                // nothing in this class shows the button list again.
                buttonContainer.setVisibility(View.GONE);
                citationContainer.setVisibility(View.VISIBLE);
            }
        };
        mlaButton.setOnClickListener(listener);
        ieeeButton.setOnClickListener(listener);
        turabianButton.setOnClickListener(listener);
        harvardButton.setOnClickListener(listener);
        chicagoButton.setOnClickListener(listener);
        apaButton.setOnClickListener(listener);

        return dialog;
    }

    /**
     * Only forwards to setCopyAction on the given dialog; each pick replaces the copy button's
     * handler, so the style chosen last is the one copied.
     */
    public static void copyCitation(CitationDialog citationDialog, String text)
    {
        citationDialog.setCopyAction(text);
    }

    public final void setCopyAction(String text)
    {
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // newPlainText takes a label and the text, so the clipboard gets the raw citation
                // string, with any HTML tags it holds.
                ClipData clip = ClipData.newPlainText("ReaderApp", text);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, context.getString(R.string.citation_copied), Toast.LENGTH_SHORT).show();
                // Uses the dialog assigned in create(), which has already run when the copy button
                // can be tapped, since a style click must come first.
                dialog.dismiss();
            }
        });
    }

}
