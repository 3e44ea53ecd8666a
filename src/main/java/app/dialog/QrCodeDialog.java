/*
 * Renders a string as a QR code image in a non-cancelable dialog that only its close button can
 * dismiss. showQrCode encodes the text with ZXing into a bit matrix, turns each module into a
 * black or white pixel and sets the resulting bitmap on the ImageView. create() builds the
 * AlertDialog and wires the close button.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import id.weldelin.istkalbis.R;

public class QrCodeDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private View view;
    private ImageView qrImageView;
    private ImageButton closeButton;

    public QrCodeDialog(@NonNull Context context) {
        super(context);

        // ambil view
        view = LayoutInflater.from(context).inflate(R.layout.qr_code_dialog, null);
        setView(view);
        setCancelable(false);

        // ambil id qr image
        qrImageView = view.findViewById(R.id.qrImage);

        // ambil id tombol close
        closeButton = view.findViewById(R.id.btnClose);
    }

    public void showQrCode(String qrContent) {

        try {
            // Requests a matrix of at least 250 by 250; ZXing scales the code to fill that size.
            Bitmap bitmap = encodeQrCode(qrContent, 250, 250);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AlertDialog create() {

        // menampilkan dialog
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns null when the writer rejects the input with IllegalArgumentException. setImageBitmap
     * then shows no image.
     */
    private Bitmap encodeQrCode(String qrContent, int width, int height) throws WriterException, NullPointerException {
        BitMatrix matrix;

        try {
            matrix = new MultiFormatWriter().encode(qrContent, BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException e) {
            return null;
        }

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];

        for (int y = 0; y < matrixHeight; y++) {
            // Pixels are stored row by row. For a matrix 250 wide, module (x=3, y=2) lands at
            // index 2 × 250 + 3 = 503.
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                // hitam untuk modul aktif, putih untuk sisanya
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_4444 uses 16 bits per pixel, which is enough for pure black and white.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, width, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
