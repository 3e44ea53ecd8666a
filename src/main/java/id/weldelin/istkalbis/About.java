/*
 * Shows an information screen whose version line joins the build_version string with a fixed
 * version number, and closes itself when OK is pressed.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {
    public TextView versionInfo;
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        versionInfo = findViewById(R.id.versionInfo);
        // The number is written into the code, not read from the package, so it changes only when
        // this line is edited.
        versionInfo.setText(getString(R.string.build_version) + " 4.0.0");
        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
