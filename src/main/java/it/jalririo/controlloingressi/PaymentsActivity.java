/*
 * Records a payment, deposit, cash payment or check for one user of one entity and shows the
 * server's answer. onCreate reads ids, names and an optional mode restriction from the launching
 * intent, fills the mode and cause spinners and wires the buttons. The OK button checks the typed
 * amount and calls saveImporto, whose background task encrypts the ids, posts a form to the
 * entity's server and parses the JSON reply. The fields billMode, importo, iCauseMask, causeStr
 * and noteStr are written by the UI listeners and read by that task, so they must be set before OK
 * runs. The result appears in a dialog that may also close the screen.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends AppCompatActivity {
    private static final NumberFormat nf = new DecimalFormat("####.##");
    private Context ctx;
    private Activity mactivity;
    private EnteDescriptor enteDesc;
    private MCrypt mCrypt;

    private TextView        tvAz, tvUt, tvEditBill;
    private EditText        editBill, editNote;
    private Spinner         spnMode, spnCause;
    private Button          btnOk, btnExit;

    private  int     fDebug, fAdmin = 0;
    private  int     az_id = 0;
    private  int     de_id = 0;
    private  int     ut_id = 0;
    private  double  br_id = 0;
    private  String  az_nome, az_email;
    private  String  ut_nome, ut_email;
    private  int     iTheme;
    /**
     * Index of the selected mode spinner entry (0 to 3). saveImporto uses it to choose the title,
     * amount and cause mask, and it is sent encrypted to the server as "mo".
     */
    private  int     billMode = 0;
    /**
     * iCause is the cause spinner index; iCauseMask is the value sent as "ccmask". It starts at
     * CASSA_SERVIZI so that it matches index 0 before any selection callback.
     */
    private  int     iCause = 0, iCauseMask = MyDefs.CASSA_SERVIZI;
    private  String  causeStr = "", noteStr = "";
    /**
     * Restriction passed by the caller: a recognized value fixes billMode and locks the mode
     * spinner, and any other value is reset to 0.
     */
    private  int     uSelect = 0;
    /**
     * Amount parsed by the OK handler and copied into the task's amount in onPreExecute; it is
     * forced to 0 in mode 3.
     */
    private  double  importo;
    private  ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        az_nome = "";
        az_email = "";
        ut_nome = "";
        ut_email = "";

        ctx = this;
        mactivity = this;
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);
        // Signals EVENT_CLEAR on slot 1 when the screen opens; a successful save later signals
        // EVENT_SET on the same slot.
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);
        mCrypt = new MCrypt();

        tvAz = findViewById(R.id.textBillEnte);
        tvUt = findViewById(R.id.textBillUser);
        tvEditBill = findViewById(R.id.editBillTitle);
        editBill = findViewById(R.id.editBill);
        editNote = findViewById(R.id.editNote);
        spnMode = findViewById(R.id.spinnerBillMode);
        spnCause = findViewById(R.id.spinnerCause);
        btnOk = findViewById(R.id.btnBillSave);
        btnExit = findViewById(R.id.btnBillIgnore);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fAdmin = extras.getInt("fAdmin", 0);
            fDebug = extras.getInt("fDebug", 0);
            de_id = extras.getInt("de_id", 0);
            az_id = extras.getInt("az_id", 0);
            ut_id = extras.getInt("ut_id", 0);
            br_id = extras.getDouble("br_id", 0);
            az_nome = extras.getString("az_nome", "");
            az_email = extras.getString("az_email", "");
            ut_nome = extras.getString("ut_nome", "");
            ut_email = extras.getString("ut_email", "");
            iTheme = extras.getInt("iTheme", 1);
            uSelect = extras.getInt("uSelect", 0);
        }
        // All three ids must be positive. finish() only schedules closing, so the rest of onCreate
        // still runs and sets up the views.
        if (!(az_id > 0 && ut_id > 0 && br_id > 0)) {
            finish();
        }
        tvAz.setText(az_nome);
        tvUt.setText(ut_nome);
        tvUt.setTextColor(Color.RED);

        editBill.setText("");
        editNote.setText("");

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx, R.array.array_bill_str, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMode.setAdapter(adapter);
        // Maps the restriction to a fixed mode, for example CASSA_USER_PAY_ONLY_CASH gives
        // billMode 2. Unknown values fall to default, become 0 and leave the spinner enabled at
        // the check below.
        switch (uSelect) {
            default:
                uSelect = 0;
                break;

            case MyDefs.CASSA_USER_PAY_ONLY_CASH:
                billMode = 2;
                break;

            case MyDefs.CASSA_USER_PAY_ONLY_CHIP:
                billMode = 0;
                break;

            case MyDefs.CASSA_USER_DEPOSIT_ONLY_CHIP:
                billMode = 1;
                break;
        }
        spnMode.setSelection(billMode);
        spnMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item view comes from simple_spinner_item, which is a TextView, so the cast
                // holds and the selected text can be coloured.
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);
                billMode = i;
                // Mode 1 hides the cause spinner because the task replaces the cause with
                // CASSA_DEPOSITO. Mode 3 and any other index hide the amount, its title, the cause
                // and the note, since no amount is sent.
                switch (i) {
                    case 0:
                        editBill.setVisibility(View.VISIBLE);
                        tvEditBill.setVisibility(View.VISIBLE);
                        spnCause.setVisibility(View.VISIBLE);
                        editNote.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        editBill.setVisibility(View.VISIBLE);
                        tvEditBill.setVisibility(View.VISIBLE);
                        spnCause.setVisibility(View.INVISIBLE);
                        editNote.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        editBill.setVisibility(View.VISIBLE);
                        tvEditBill.setVisibility(View.VISIBLE);
                        spnCause.setVisibility(View.VISIBLE);
                        editNote.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                    default:
                        editBill.setVisibility(View.INVISIBLE);
                        tvEditBill.setVisibility(View.INVISIBLE);
                        spnCause.setVisibility(View.INVISIBLE);
                        editNote.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Locks the mode chosen by a recognized restriction so the user cannot change it.
        if (uSelect > 0) {
            spnMode.setEnabled(false);
        }

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(ctx, R.array.array_bill_cause_str, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCause.setAdapter(adapter1);
        spnCause.setSelection(iCause);
        spnCause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);
                iCause = i;
                // Index 0 to 3 selects a specific cause and label, and index 4 or higher falls to
                // CASSA_VARIE. causeStr keeps its initial empty value until this listener runs.
                switch (iCause) {
                    case 0: iCauseMask = MyDefs.CASSA_SERVIZI; causeStr = getString(R.string.cassa_servizi_str); break;
                    case 1: iCauseMask = MyDefs.CASSA_BAR; causeStr = getString(R.string.cassa_bar_str); break;
                    case 2: iCauseMask = MyDefs.CASSA_ABBONAMENTO; causeStr = getString(R.string.cassa_abbonamento_str); break;
                    case 3: iCauseMask = MyDefs.CASSA_TESSERAMENTO; causeStr = getString(R.string.cassa_tesseramento_str); break;
                    default: iCauseMask = MyDefs.CASSA_VARIE; causeStr = getString(R.string.cassa_varie_str); break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String impStr;
                boolean fSuccess = true;
                // Outside mode 3 an amount greater than zero is required. Empty or unparsable text
                // becomes 0 and is rejected with an error on the field: "abc" gives 0 and an
                // error, while "12.5" gives 12.5 and a save. The note is read only when the amount
                // is valid; in mode 3 the previous noteStr is sent.
                if(billMode != 3) {
                    impStr = editBill.getText().toString();
                    if (impStr.isEmpty()) {
                        importo = 0;
                    } else {
                        try {
                            importo = Double.parseDouble(impStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            importo = 0;
                        }
                    }
                    if (importo <= 0) {
                        impStr = getString(R.string.err_importo_str);
                        editBill.setError(impStr);
                        fSuccess = false;
                    } else {
                        noteStr = editNote.getText().toString();
                    }
                } else {
                    importo = 0;
                }
                if(fSuccess) {
                    saveImporto();
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DispTitle();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog if the screen is destroyed while the task is still
        // running, so its window does not outlive the activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void DispTitle() {
        setTitle(getString(R.string.cassa_str));
    }

    /**
     * Runs in three phases. onPreExecute, on the UI thread, builds the timestamp, title and cause
     * mask and shows the progress dialog. doInBackground posts the form and parses the reply.
     * onPostExecute reports the result. The task's fields carry values from one phase to the next.
     */
    private void saveImporto() {

        AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
            int         success = 0, subcode = 0, mCause;
            double      total = 0, amount = 0;
            int         iDate, hour, min;
            String      errstr = "", mtitleStr = "", dateStr = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                MyCalendar myCalendar = new MyCalendar(ctx);
                Resources resources = ctx.getResources();

                dateStr = myCalendar.getFormattedDateStr(true, 3);
                iDate = myCalendar.getIntDate(myCalendar.getDay(), myCalendar.getMonth(), myCalendar.getYear());
                hour = myCalendar.getHour();
                min = myCalendar.getMinute();
                // Appends zero-padded time to the date, for example hour 9 and minute 5 add "
                // 09:05".
                dateStr += " "+ String.format(Locale.getDefault(),"%02d", hour)+":"+String.format(Locale.getDefault(),"%02d", min);

                // Mode 1 replaces the cause with CASSA_DEPOSITO. Mode 2 ORs CASSA_CASH into the
                // chosen cause, so a cash bar payment carries both the CASSA_BAR and CASSA_CASH
                // bits.
                mCause = iCauseMask;
                switch (billMode) {
                    case 0:
                        mtitleStr = resources.getString(R.string.cassa_paga_str);
                        amount = importo;
                        break;
                    case 1:
                        mtitleStr = resources.getString(R.string.cassa_deposito_str);
                        amount = importo;
                        mCause = MyDefs.CASSA_DEPOSITO;
                        break;
                    case 2:
                        mtitleStr = resources.getString(R.string.cassa_cash_str);
                        amount = importo;
                        mCause |= MyDefs.CASSA_CASH;
                        break;
                    case 3:
                        mtitleStr = resources.getString(R.string.cassa_controlla_str);
                        amount = 0;
                        break;
                    default:
                        mtitleStr = resources.getString(R.string.err_cassa_inavlid_req_str);
                        break;
                }
                // The dialog can't be cancelled and is kept in the activity field so that
                // onPostExecute and onDestroy can dismiss it.
                progressDialog = ProgressDialog.show(ctx, mtitleStr, resources.getString(R.string.wait_str), false, false);
            }

            @Override
            protected Void doInBackground(Void... unused) {
                PostRequestToHttp postHttpString = new PostRequestToHttp();
                HashMap dataToSend = new HashMap();
                String tkHexStr = "";
                String daHexStr = "";
                String deHexStr = "";
                String teHexStr = "";
                String toHexStr = "";
                String moHexStr = "";
                MCrypt mCrypt = new MCrypt();
                // The token and ids are encrypted and hex-encoded. If one encryption throws, it
                // and the strings after it stay empty and are still sent.
                try {
                    tkHexStr = MCrypt.bytesToHex(mCrypt.encrypt("TOKEN_PLACEHOLDER"));
                    daHexStr = MCrypt.bytesToHex(mCrypt.encrypt(Integer.toString(az_id)));
                    deHexStr = MCrypt.bytesToHex(mCrypt.encrypt(Integer.toString(de_id)));
                    teHexStr = MCrypt.bytesToHex(mCrypt.encrypt(Integer.toString(ut_id)));
                    toHexStr = MCrypt.bytesToHex(mCrypt.encrypt(Double.toString(br_id)));
                    moHexStr = MCrypt.bytesToHex(mCrypt.encrypt(Integer.toString(billMode)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dataToSend.put("tk", tkHexStr);
                dataToSend.put("da", daHexStr);
                dataToSend.put("de", deHexStr);
                dataToSend.put("te", teHexStr);
                dataToSend.put("to", toHexStr);
                dataToSend.put("mo", moHexStr);
                // The amount, names, emails, date, cause label and note are sent as plain text,
                // not encrypted.
                dataToSend.put("pa", Double.toString(amount));
                dataToSend.put("z1", az_nome);
                dataToSend.put("z2", ut_nome);
                dataToSend.put("z3", az_email);
                dataToSend.put("z4", ut_email);
                dataToSend.put("mdata", dateStr);
                dataToSend.put("giorno", Integer.toString(iDate));
                // Packs the time as hhmm, for example 14:07 becomes 1407.
                dataToSend.put("ora", Integer.toString(hour * 100 + min));
                dataToSend.put("ccmask", Integer.toString(mCause));
                dataToSend.put("ccstr", causeStr);
                dataToSend.put("note", noteStr);

                // Blocking HTTP post, allowed here because it runs off the UI thread. The URL is
                // the entity's server string followed by the script name.
                String resultStr = postHttpString.PostRequestToHttp(enteDesc.getServer()+"ctrl_in_save_payment.php", dataToSend);
                try {
                    // All four keys must be present. A missing key or malformed reply raises
                    // JSONException, which sets ERR_JSON with the message and raw reply. success
                    // stays 0, so onPostExecute takes the failure path.
                    JSONObject json = new JSONObject(resultStr);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");
                    total = json.getDouble("total");
                    errstr = json.getString("errstr");
                } catch (JSONException e) {
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage() + "," + resultStr;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                boolean fExit = false;
                String s;

                // isDestroyed exists only from API 17. The task returns early when the activity is
                // gone, because neither dialog could be shown without a live window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }

                progressDialog.dismiss();

                s = az_nome+"\n"+ut_nome+"\n\n";
                // On success EVENT_SET is signalled and the message depends on the mode. Mode 2
                // shows the paid amount without a total, and mode 3 keeps the plain title and
                // shows only the total.
                if (success > 0) {
                    enteDesc.signalEventWithFile(1, MyDefs.EVENT_SET);
                    switch (billMode) {
                        case 0:
                            mtitleStr += ": " + getString(R.string.cassa_succes_str);
                            s += getString(R.string.cassa_importo_pagato_str) + ": " + amount + "\n";
                            s += getString(R.string.cassa_totale_str) + ": " + total;
                            editBill.setText("");
                            break;
                        case 1:
                            mtitleStr += ": " + getString(R.string.cassa_succes_str);
                            s += getString(R.string.cassa_importo_versato_str) + ": " + amount + "\n";
                            s += getString(R.string.cassa_totale_str) + ": " + total;
                            editBill.setText("");
                            break;
                        case 2:
                            mtitleStr += ": " + getString(R.string.cassa_succes_str);
                            s += getString(R.string.cassa_pagato_cash_str) + amount + "\n";
                            editBill.setText("");
                            break;
                        default:
                            s += getString(R.string.cassa_totale_str) + ": " + total;
                            editBill.setText("");
                            break;
                    }
                    dispMsg(mtitleStr, s, false);
                } else {
                    // On failure the subcode selects the message. Most cases set fExit so that
                    // closing the dialog also ends the screen. ERR_RECORD_BUSY and
                    // ERR_INSUF_CREDIT keep the screen open so the user can retry or change the
                    // amount. An unknown subcode exits and shows only the names.
                    switch (subcode) {
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            s += getString(R.string.err_utente_non_trovato);
                            fExit = true;
                            break;
                        case MyDefs.ERR_RECORD_PRESENTE:
                            s += getString(R.string.err_utente_presente);
                            fExit = true;
                            break;
                        case MyDefs.ERR_INS_RECORD:
                            s += getString(R.string.err_ins_record);
                            fExit = true;
                            break;
                        case MyDefs.ERR_UPD_RECORD:
                            s += getString(R.string.err_upd_record);
                            fExit = true;
                            break;
                        case MyDefs.ERR_RECORD_BUSY:
                            s += getString(R.string.err_busy_record);
                            break;
                        case MyDefs.ERR_TOKEN_ERRATO:
                            s += getString(R.string.err_token);
                            fExit = true;
                            break;
                        case MyDefs.ERR_CONNESSIONE_DB:
                            s += getString(R.string.err_conn_db);
                            fExit = true;
                            break;
                        case MyDefs.ERR_METODO_HTTP:
                            s += getString(R.string.err_metodo);
                            fExit = true;
                            break;
                        case MyDefs.ERR_JSON:
                            s += getString(R.string.err_json) + ": " + errstr;
                            fExit = true;
                            break;
                        case MyDefs.ERR_EXCEPTION:
                            s += getString(R.string.err_exception);
                            fExit = true;
                            break;
                        case MyDefs.ERR_INSUF_CREDIT:
                            s += getString(R.string.cassa_importo_str) + ": " + amount + "\n";
                            s += getString(R.string.cassa_totale_str) + ": " + total + "\n\n";
                            s += getString(R.string.err_insuf_credito);
                            break;
                        default:
                            fExit = true;
                            break;
                    }
                    dispMsg(mtitleStr, s, fExit);
                }
            }
        };
        mTask.execute();
    }

    /**
     * Shows the title and message with a single button. Pressing it closes the dialog and ends the
     * activity only when fExit is true.
     */
    private void dispMsg(String msg, String errstr, final boolean fExit) {
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        builder.setTitle(msg);
        builder.setMessage(errstr);
        builder.setPositiveButton(getString(R.string.exit_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (fExit) {
                    finish();
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
}
