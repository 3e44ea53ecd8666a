/*
 * Scans one barcode with the camera inside a non-cancelable dialog. create() builds the
 * AlertDialog, configures the DecoratedBarcodeView from the passed intent, arms a single decode
 * and resumes the camera preview. On a result, the callback beeps and vibrates, arms the scanner
 * again, dismisses the dialog and passes the decoded text to the OnScanListener. Cancel just
 * dismisses.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import id.weldelin.istkalbis.R;

import java.util.List;

public class ScanDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;

    private Button cancelButton;
    private DecoratedBarcodeView scannerView;
    private BeepManager beepManager;
    /**
     * Supplies the scanner's settings when create() calls initializeFromIntent.
     */
    private Intent intent;
    private BarcodeCallback scanCallback;

    private OnScanListener listener;

    public ScanDialog(@NonNull Context context, Intent intent, BeepManager beepManager, OnScanListener listener) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.reading_partner_scan_dialog, null);
        setView(view);
        setCancelable(false);

        // ambil id tombol
        cancelButton = view.findViewById(R.id.btnCancel);

        // ambil id scanner
        scannerView = view.findViewById(R.id.QRScanner);

        this.beepManager = beepManager;
        this.intent = intent;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // Each call to create() makes a new AlertDialog and replaces scanCallback, so the handlers
        // always act on the latest instance.
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        scanCallback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {

                // The beep and vibration play as soon as a code is read, before the dialog closes.
                beepManager.playBeepSoundAndVibrate();
                // The scanner decodes once per call, so it is set again for the next showing.
                scannerView.decodeSingle(this);

                // tutup dialog
                dialog.dismiss();

                // jika hasil scan tidak kosong
                if(result != null)
                    listener.onScan(result.getText());
            }

            // Candidate points seen during scanning are ignored; only a full result is acted on.
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        };

        // initializeFromIntent runs before decodeSingle and resume so the scanner starts with the
        // intent's settings. The status text is then cleared so no prompt is drawn over the
        // preview.
        scannerView.initializeFromIntent(this.intent);
        scannerView.setStatusText("");
        scannerView.decodeSingle(scanCallback);
        // resume() starts the camera preview; until it runs, nothing is decoded.
        scannerView.resume();
        return dialog;
    }

    /**
     * Receives the decoded text of the scanned barcode.
     */
    public interface OnScanListener {
        void onScan(String qrValue);
    }
}
