/*
 * Lets the user fill one code field, either by typing or by handing off to an external scanner app
 * through the SCAN intent action and getting the text back in onActivityResult. saveCF is the
 * single exit that stores the field and closes; when typing is off a scan reaches it at once,
 * otherwise the user confirms with OK.
 */
package it.jalririo.controlloingressi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Reads the fiscal code off a card through the barcode scanner app, or typed when the extra
 * bEditCF allows it. The code goes upper-cased under "cf" in MY_FILE_CF, where the caller's
 * onResume reads it.
 */
public class GetBarcodeActivity extends AppCompatActivity {
    private static final int REQ_SCAN = 0;

    private EditText edCF;
    /**
     * Stays false, and so the field stays disabled, unless the caller passes "bEditCF" as true.
     */
    private boolean bEditCF = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_barcode);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bEditCF = extras.getBoolean("bEditCF", false);
        }

        edCF = (EditText) findViewById(R.id.editCF);
        edCF.setEnabled(bEditCF);
        Button btnScan = (Button) findViewById(R.id.btnScan);
        Button btnOk = (Button) findViewById(R.id.btnOk);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no installed app answering this action the start throws
                    // ActivityNotFoundException, caught below so the screen stays open and shows a
                    // message.
                    startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQ_SCAN);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(GetBarcodeActivity.this, getString(R.string.no_scanner_str), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCF();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request code or a result without data leaves the field as it
        // was.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("SCAN_RESULT");
            if (code != null) {
                edCF.setText(code);
                // a code that cannot be edited is taken as scanned
                if (!bEditCF) {
                    saveCF();
                }
            }
        }
    }

    private void saveCF() {
        SharedPreferences.Editor editor = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE).edit();
        // Trimmed, then upper-cased: " rssmra80a01h501u " is stored as "RSSMRA80A01H501U"; an
        // empty field stores the empty string.
        editor.putString("cf", edCF.getText().toString().trim().toUpperCase(Locale.getDefault()));
        // commit writes synchronously, so the value is on disk before finish hands control back to
        // the caller.
        editor.commit();
        finish();
    }
}
