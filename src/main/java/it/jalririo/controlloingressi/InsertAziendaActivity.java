/*
 * Collects an organization's name, address, phone, email, fiscal code, two storage-day limits and
 * a payments-service flag, checks them, and posts them to a server. onCreate takes its starting
 * values from the saved state or the launching intent's extras. If the authorization, network or
 * city checks fail, it shows an exit dialog and stops before wiring any listener. On Save, the
 * fields are validated and cleaned. The server is asked for an id by fiscal code, and its answer
 * leads either to updateAzienda's confirmation or straight to saveAzienda. A scanned fiscal code
 * comes back from GetBarcodeActivity through the private preference "cf", which onResume reads and
 * clears.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertAziendaActivity extends AppCompatActivity {
    private Context ctx;
    private Activity mactivity;
    private EnteDescriptor enteDesc;
    private EditText edNome, edAddr, edEmail, edTel, edCF, edDays, edMov;
    private Button btnOk, btnIgn;
    private Switch switchCassa;
    private ImageView imgCF;

    /**
     * fAdmin is the permission level passed to enteDesc.getAuthorization and compared with
     * MyDefs.USR_ADMIN. fDebug is only carried through the saved state here.
     */
    private int fAdmin = 0, fDebug;
    /**
     * iServices is a bit mask in which the payments switch sets or clears one bit. iDAppToExecute
     * chooses what Save does: update, delete or insert.
     */
    private int userIDReq = 0, iServices = 0, iTheme = 0, iDAppToExecute = 0;
    /**
     * iIdCity must be positive or onCreate stops. iIdEnte stays 0 until it is passed in or the
     * server returns one in getAziendaID, and saveAzienda sends it as "ia".
     */
    private int iIdCity = 0, iIdEnte = 0;
    /**
     * Both default to 31, which is also the largest value validate accepts for the access-storage
     * days.
     */
    private int daysStoreAccEnte = 31, daysStoreMovEnte = 31;
    /**
     * These strings mirror the edit fields but are refreshed from the widgets only when Save is
     * tapped. The background tasks therefore send the values captured at that moment.
     */
    private String nameEnteStr = "", addrEnteStr = "", emailEnteStr = "", teleEnteStr = "", fiscalCodeStr = "";

    private AlertDialog alertDialog = null;
    /**
     * Shared by both background tasks: each one assigns it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_azienda);
        ctx = this;
        mactivity = this;

        enteDesc = new EnteDescriptor(mactivity, ctx, 0);
        // Sends EVENT_CLEAR on slot 1 when the screen opens; saveAzienda sends EVENT_SET on the
        // same slot after a successful save.
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);

        edNome = (EditText) findViewById(R.id.azInsNome);
        edAddr = (EditText) findViewById(R.id.azInsAddr);
        edCF = (EditText) findViewById(R.id.azInsCF);
        edEmail = (EditText) findViewById(R.id.azInsEmail);
        edTel = (EditText) findViewById(R.id.azInsTelefono);
        edDays = (EditText) findViewById(R.id.azInsDays);
        edMov = (EditText) findViewById(R.id.azInsMov);
        imgCF = (ImageView) findViewById(R.id.imgInsAzCF);
        btnOk = (Button) findViewById(R.id.azButtonSave);
        btnIgn = (Button) findViewById(R.id.azButtonExit);
        switchCassa = (Switch) findViewById(R.id.switchCassa);

        // On a first launch there is no saved state, so the intent extras are read under the same
        // keys. After a recreation, the values written by onSaveInstanceState are used instead. If
        // both are null, the field defaults stay.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            fAdmin = savedInstanceState.getInt("fAdmin", 0);
            fDebug = savedInstanceState.getInt("fDebug", 0);
            iIdCity = savedInstanceState.getInt("iIdCity", 0);
            iIdEnte = savedInstanceState.getInt("iIdEnte", 0);
            userIDReq = savedInstanceState.getInt("userIDAdmin", 0);
            iDAppToExecute = savedInstanceState.getInt("iDAppToExecute", 0);

            iServices = savedInstanceState.getInt("iServices", 0);
            daysStoreAccEnte = savedInstanceState.getInt("daysStoreAccEnte", 31);
            daysStoreMovEnte = savedInstanceState.getInt("daysStoreMovEnte", 31);

            // A missing theme defaults to 1 here, while the field starts at 0.
            iTheme = savedInstanceState.getInt("iTheme", 1);
            nameEnteStr = savedInstanceState.getString("nameEnteStr", "");
            addrEnteStr = savedInstanceState.getString("addrEnteStr", "");
            teleEnteStr = savedInstanceState.getString("teleEnteStr", "");
            emailEnteStr = savedInstanceState.getString("emailEnteStr", "");
            fiscalCodeStr = savedInstanceState.getString("fiscalCodeStr", "");
        }

        // The three guards run in order. Each one shows a dialog whose only button finishes the
        // activity, and returns before any listener is attached.
        if (enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_USER) == false) {
            dispMsg(getString(R.string.reserved_admin_str));
            return;
        }

        if (enteDesc.checkInternetConnection() == false) {
            dispMsg(getString(R.string.warning_net_str));
            return;
        }

        if (iIdCity <= 0) {
            dispMsg(getString(R.string.err_city_str));
            return;
        }

        edNome.setText(nameEnteStr);
        edAddr.setText(addrEnteStr);
        edEmail.setText(emailEnteStr);
        edCF.setText(fiscalCodeStr);
        // Users without AUTH_INS_CF can see the fiscal code but cannot type in it.
        if (enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_CF) == false)
            edCF.setEnabled(false);
        edTel.setText(teleEnteStr);
        // The day limits are shown as text; validate parses them back into the same fields.
        String sTmp = Integer.toString(daysStoreAccEnte);
        edDays.setText(sTmp);
        sTmp = Integer.toString(daysStoreMovEnte);
        edMov.setText(sTmp);

        // The switch starts from the payments bit of iServices, so a mask that already has that
        // bit opens showing "yes" and checked.
        if ((iServices & MyDefs.SERVIZIO_PAGAMENTI) > 0) {
            sTmp = getString(R.string.str_yes);
            switchCassa.setText(sTmp);
            switchCassa.setChecked(true);
        } else {
            sTmp = getString(R.string.str_no);
            switchCassa.setText(sTmp);
            switchCassa.setChecked(false);
        }
        // Keeps iServices in step with the switch. Setting uses OR and clearing uses AND with the
        // complement, so any other service bits in the mask survive a toggle.
        switchCassa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sTxt;
                if (switchCassa.isChecked() == true) {
                    sTxt = getString(R.string.str_yes);
                    switchCassa.setText(sTxt);
                    iServices = iServices | MyDefs.SERVIZIO_PAGAMENTI;
                } else {
                    sTxt = getString(R.string.str_no);
                    switchCassa.setText(sTxt);
                    iServices = iServices & ~MyDefs.SERVIZIO_PAGAMENTI;
                }
            }
        });

        // In update mode without AUTH_INS_CF, the scanner icon is also disabled, so the code
        // cannot be replaced by scanning either.
        if(iDAppToExecute == MyDefs.REQ_UPD_ENTE) {
            if (enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_CF) == false) {
                edCF.setFocusable(false);
                imgCF.setFocusable(false);
                imgCF.setEnabled(false);
            }
        }
        imgCF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utilizzo l'activity per leggere il Codice Fiscale
                if (enteDesc.checkInternetConnection() == true) {
                    // ripristina la variabile che ospita CF nelle Preferenze
                    SharedPreferences preferences = getSharedPreferences(MyDefs.MY_FILE_CF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The stored code is blanked before the scanner starts, so onResume picks up
                    // only a code written during this scan. commit writes synchronously, so the
                    // blank value is stored before the next activity opens.
                    editor.putString("cf", "");
                    editor.commit();
                    // richiama l'activity
                    Bundle bundle = new Bundle();
                    // Editing of the scanned code is allowed only when fAdmin is strictly greater
                    // than MyDefs.USR_ADMIN.
                    if(fAdmin > MyDefs.USR_ADMIN)  // consente modifica
                        bundle.putBoolean("bEditCF", true);
                    else
                        bundle.putBoolean("bEditCF", false);
                    Intent intent = new Intent(ctx, GetBarcodeActivity.class);
                    intent.putExtras(bundle);
                    // Started without asking for a result; the scanned value comes back through
                    // the "cf" preference, which onResume reads.
                    startActivity(intent);
                } else {
                    String sTxt = getString(R.string.warning_net_str);
                    Toast.makeText(ctx, sTxt, Toast.LENGTH_LONG).show();
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The widget text is copied into the fields first because validate checks the
                // fields, not the widgets.
                nameEnteStr = edNome.getText().toString();
                emailEnteStr = edEmail.getText().toString();
                addrEnteStr = edAddr.getText().toString();
                teleEnteStr = edTel.getText().toString();
                fiscalCodeStr = edCF.getText().toString();

                // Cleaning runs only after validation passes. A pipe becomes a hyphen and an
                // apostrophe becomes a right single quotation mark, and the result is written back
                // so the user sees what will be sent. For example, "O'Neil|Srl" becomes
                // "O’Neil-Srl". Phone is sent as typed.
                if (validate()) {
                    if (!nameEnteStr.isEmpty()) {
                        nameEnteStr = nameEnteStr.replace("|", "-");
                        nameEnteStr = nameEnteStr.replace("'", "\u2019");
                        edNome.setText(nameEnteStr);
                    }
                    if (!emailEnteStr.isEmpty()) {
                        emailEnteStr = emailEnteStr.replace("|", "-");
                        emailEnteStr = emailEnteStr.replace("'", "\u2019");
                        edEmail.setText(emailEnteStr);
                    }
                    if (!addrEnteStr.isEmpty()) {
                        addrEnteStr = addrEnteStr.replace("|", "-");
                        addrEnteStr = addrEnteStr.replace("'", "\u2019");
                        edAddr.setText(addrEnteStr);
                    }
                    if (!fiscalCodeStr.isEmpty()) {
                        // The fiscal code is uppercased with the default locale before the same
                        // replacements are applied.
                        fiscalCodeStr = fiscalCodeStr.toUpperCase(Locale.getDefault());
                        fiscalCodeStr = fiscalCodeStr.replace("|", "-");
                        fiscalCodeStr = fiscalCodeStr.replace("'", "\u2019");
                        edCF.setText(fiscalCodeStr);
                    }
                    // With a known id, an update goes straight to the confirmation dialog. An
                    // update without an id, and an insert, first ask the server for an id. Delete
                    // does nothing on this screen.
                    switch (iDAppToExecute) {
                        case MyDefs.REQ_UPD_ENTE:
                            // update
                            if(iIdEnte > 0)
                                updateAzienda();
                            else
                                getAziendaID();
                            break;
                        case MyDefs.REQ_DEL_ENTE:
                            break;
                        default:
                            //insert
                            getAziendaID();
                            break;
                    }
                }
            }
        });
        btnIgn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DispTitle();
    }

    @Override
    protected void onResume() {
        // Also runs when returning from GetBarcodeActivity. A non-empty "cf" fills the fiscal code
        // box and is then blanked, so each scanned value is applied once.
        super.onResume();

        // Utilizzo l'activity per leggere il Codice Fiscale
        // ripristina la variabile che ospita CF nelle Preferenze
        SharedPreferences preferences = getSharedPreferences(MyDefs.MY_FILE_CF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // carica CF
        fiscalCodeStr = preferences.getString("cf", "");
        if (!fiscalCodeStr.isEmpty()) {
            edCF.setText(fiscalCodeStr);
            editor.putString("cf", "");
            editor.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads, including "userIDAdmin" for userIDReq, so a
        // recreated activity gets back its ids, mode, services and last captured texts.
        outState.putInt("fAdmin", fAdmin);
        outState.putInt("fDebug", fDebug);
        outState.putInt("iIdCity", iIdCity);
        outState.putInt("iIdEnte", iIdEnte);
        outState.putInt("userIDAdmin", userIDReq);
        outState.putInt("iDAppToExecute", iDAppToExecute);

        outState.putInt("iServices", iServices);
        outState.putInt("daysStoreAccEnte", daysStoreAccEnte);
        outState.putInt("daysStoreMovEnte", daysStoreMovEnte);

        outState.putInt("iTheme", iTheme);
        outState.putString("nameEnteStr", nameEnteStr);
        outState.putString("addrEnteStr", addrEnteStr);
        outState.putString("teleEnteStr", teleEnteStr);
        outState.putString("emailEnteStr", emailEnteStr);
        outState.putString("fiscalCodeStr", fiscalCodeStr);
        super.onSaveInstanceState(outState);
    }

    private void DispTitle() {
        String sTmp = getString(R.string.insert_azienda_str);
        setTitle(sTmp);
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once. Each
     * widget's error is set or cleared. As a side effect, the two day boxes are parsed into
     * daysStoreAccEnte and daysStoreMovEnte.
     */
    private boolean validate() {
        boolean bCheck = true;
        String sTmp;

        // The fiscal code passes only at exactly 16 or 11 characters, so 15 or 12 characters are
        // rejected.
        if (!fiscalCodeStr.isEmpty() && (fiscalCodeStr.length() == 16 || fiscalCodeStr.length() == 11)) {
            edCF.setError(null);
        } else {
            sTmp = getString(R.string.err_fiscal_code_partita_iva_str);
            edCF.setError(sTmp);
            bCheck = false;
        }

        if (nameEnteStr.isEmpty()) {
            sTmp = getString(R.string.err_vuoto_str);
            edNome.setError(sTmp);
            bCheck = false;
        } else {
            edNome.setError(null);
        }

        if (addrEnteStr.isEmpty()) {
            sTmp = getString(R.string.err_vuoto_str);
            edAddr.setError(sTmp);
            bCheck = false;
        } else {
            edAddr.setError(null);
        }

        if (teleEnteStr.isEmpty()) {
            sTmp = getString(R.string.err_vuoto_str);
            edTel.setError(sTmp);
            bCheck = false;
        } else {
            edTel.setError(null);
        }

        // The email is required and must match Android's Patterns.EMAIL_ADDRESS.
        if (!emailEnteStr.isEmpty() && isEmailValid(emailEnteStr)) {
            edEmail.setError(null);
        } else {
            sTmp = getString(R.string.err_ins_email_str);
            edEmail.setError(sTmp);
            bCheck = false;
        }

        // Empty or non-numeric text becomes 0, which the range check below then rejects. For
        // example, "abc" gives 0 and fails, "45" is above 31 and fails, and "30" passes.
        sTmp = edDays.getText().toString();
        if (sTmp.isEmpty())
            daysStoreAccEnte = 0;
        else {
            try {
                daysStoreAccEnte = Integer.parseInt(sTmp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                daysStoreAccEnte = 0;
            }
        }
        if (daysStoreAccEnte == 0 || daysStoreAccEnte > 31) {
            sTmp = getString(R.string.err_ins_max_day_str) + "31";
            edDays.setError(sTmp);
            bCheck = false;
        }
        // The same parsing as above, but for the movement days. Here only a result of 0 is
        // rejected, which covers empty text, non-numeric text and "0".
        sTmp = edMov.getText().toString();
        if (sTmp.isEmpty())
            daysStoreMovEnte = 0;
        else {
            try {
                daysStoreMovEnte = Integer.parseInt(sTmp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                daysStoreMovEnte = 0;
            }
        }
        if (daysStoreMovEnte == 0) {
            sTmp = getString(R.string.err_ins_min_day_str);
            edMov.setError(sTmp);
            bCheck = false;
        }
        return bCheck;
    }

    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Every message goes through this one-button dialog. Its button both closes the dialog and
     * finishes the activity, so success and error messages alike end the screen.
     */
    private void dispMsg(String mess) {
        String sTmp;
        sTmp = getString(R.string.info_str);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        // Add the buttons
        builder.setTitle(sTmp);
        builder.setMessage(mess);
        sTmp = getString(R.string.exit_str);
        builder.setPositiveButton(sTmp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation before saving. "Yes" runs saveAzienda; the exit button only closes the
     * dialog and leaves the form open for changes.
     */
    private void updateAzienda() {
        String sTmp;
        sTmp = getString(R.string.update_ente_str);;
        String title = getString(R.string.info_str);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        // Add the buttons
        builder.setTitle(title);
        builder.setMessage(sTmp);
        sTmp = getString(R.string.str_yes);
        builder.setPositiveButton(sTmp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                saveAzienda();
            }
        });
        sTmp = getString(R.string.exit_str);
        builder.setNegativeButton(sTmp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                /*User chose cancel
                 **/
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Asks the server, in the background, whether an organization with this fiscal code exists in
     * iIdCity. The code is sent as a hex string of MCrypt's output, and any id found is stored in
     * iIdEnte.
     */
    private void getAziendaID() {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            private boolean bUserOk = true;
            private String debugStr = "", invalidStr = "";
            private String errstr = "";
            private int success = 0;
            private int subcode = 0;
            private int iEncrypt = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Showing progress dialog
                progressDialog = ProgressDialog.show(mactivity, getString(R.string.check_azienda_str), getString(R.string.wait_str), false, false);
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                PostRequestToHttp jsonHttp = new PostRequestToHttp();
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // The token stays "none" if encryption throws.
                String token = "none";
                String userCode;
                MCrypt mcrypt = new MCrypt();
                try {
                    token = MCrypt.bytesToHex(mcrypt.encrypt("YOUR_TOKEN"));
                    userCode = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                    userCode = "";
                }

                // "enc" is always sent as 1 by this method. If this second encryption attempt
                // throws, the token and code from the first attempt are kept.
                iEncrypt = 1;
                try {
                    token = MCrypt.bytesToHex(mcrypt.encrypt("YOUR_TOKEN"));
                    userCode = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                postDataParams.put("enc", Integer.toString(iEncrypt));
                postDataParams.put("tk", token);
                postDataParams.put("u", userCode);
                postDataParams.put("ic", Integer.toString(iIdCity));
                // The server address from enteDesc.getServer() is joined with the script name, and
                // the posted form parameters come back as a string that is parsed as JSON.
                String jsonStr = jsonHttp.PostRequestToHttp(enteDesc.getServer()+"ctrl_in_get_azienda_id.php", postDataParams);

                // "idazienda" is read after "success" and "subcode". A missing key raises
                // JSONException, which sets subcode to ERR_JSON and stores the message plus the
                // raw reply in errstr.
                try {
                    JSONObject jo = new JSONObject(jsonStr);
                    success = jo.getInt("success");
                    subcode = jo.getInt("subcode");
                    iIdEnte = jo.getInt("idazienda"); // Codice Id Ente
                } catch (JSONException e) {
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage()+','+jsonStr;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the activity was destroyed while the request ran (checked on API 17 and
                // later), no UI work is done, including the dialog dismissal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                progressDialog.dismiss();
                // A positive success means the record exists and iIdEnte holds its id, so the user
                // is asked to confirm the update. ERR_RECORD_NON_PRESENTE means a new record: the
                // id is reset to 0 and the save starts with no confirmation.
                if (success > 0) {
                    updateAzienda();
                } else {
                    if(subcode == MyDefs.ERR_RECORD_NON_PRESENTE) {
                        iIdEnte = 0;
                        saveAzienda();
                    } else {
                        bUserOk = false;
                        switch (subcode) {
                            case MyDefs.ERR_RECORD_NON_PRESENTE:
                                debugStr = getString(R.string.err_utente_non_trovato);
                                invalidStr = getString(R.string.err_utente_non_trovato);
                                break;
                            case MyDefs.ERR_RECORD_PRESENTE:
                                debugStr = getString(R.string.err_utente_presente);
                                break;
                            case MyDefs.ERR_TOKEN_ERRATO:
                                debugStr = getString(R.string.err_token);
                                break;
                            case MyDefs.ERR_CONNESSIONE_DB:
                                debugStr = getString(R.string.err_conn_db);
                                invalidStr = getString(R.string.err_conn_db);
                                break;
                            case MyDefs.ERR_METODO_HTTP:
                                debugStr = getString(R.string.err_metodo);
                                break;
                            case MyDefs.ERR_JSON:
                                debugStr = getString(R.string.err_json);
                                break;
                            case MyDefs.ERR_EXCEPTION:
                                debugStr = getString(R.string.err_exception);
                                break;
                        }
                        // The message is the check title, followed by invalidStr when it is set,
                        // which here happens for ERR_CONNESSIONE_DB. For example, a token error
                        // shows only the title.
                        String msgOut = getString(R.string.check_azienda_str);
                        if (!invalidStr.isEmpty())
                            msgOut = msgOut + "," + invalidStr;
                        dispMsg(msgOut);
                    }
                }
            }
        };
        t.execute();
    }

    /**
     * Posts all form values in the background, with name, address, phone, fiscal code and email as
     * z1 to z5. The city, the id (0 for a new record), the services mask and both day limits are
     * sent with them.
     */
    private void saveAzienda() {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            private String debugStr = "", invalidStr = "";
            private String errstr = "";
            private int success = 0;
            private int subcode = 0;
            private int iEncrypt = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Showing progress dialog
                progressDialog = ProgressDialog.show(mactivity, getString(R.string.save_user_str), getString(R.string.wait_str), false, false);
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                PostRequestToHttp jsonHttp = new PostRequestToHttp();
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String token = "none";
                MCrypt mcrypt = new MCrypt();

                iEncrypt = 1;
                try {
                    // Only the token goes through MCrypt here; the form values are sent as the
                    // user left them after cleaning.
                    token = MCrypt.bytesToHex(mcrypt.encrypt("YOUR_TOKEN"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postDataParams.put("enc", Integer.toString(iEncrypt));
                postDataParams.put("tk", token);
                postDataParams.put("z1", nameEnteStr);
                postDataParams.put("z2", addrEnteStr);
                postDataParams.put("z3", teleEnteStr);
                postDataParams.put("z4", fiscalCodeStr);
                postDataParams.put("z5", emailEnteStr);
                // prepara chiave
                postDataParams.put("ic", Integer.toString(iIdCity));
                postDataParams.put("ia", Integer.toString(iIdEnte));
                // Imposta i servizi, massimo e minimo giorni per Storage
                postDataParams.put("is", Integer.toString(iServices));
                postDataParams.put("dy", Integer.toString(daysStoreAccEnte));
                postDataParams.put("mv", Integer.toString(daysStoreMovEnte));
                // invia dati e riceve risposta
                String jsonStr = jsonHttp.PostRequestToHttp(enteDesc.getServer()+"ctrl_in_save_azienda.php", postDataParams);

                // On success the server's "errstr" is read as well. A parse failure or exception
                // replaces errstr with the exception message, and for JSON errors the raw reply is
                // added.
                try {
                    JSONObject jo = new JSONObject(jsonStr);
                    success = jo.getInt("success");
                    subcode = jo.getInt("subcode");
                    errstr = jo.getString("errstr");
                } catch (JSONException e) {
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage()+','+jsonStr;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                progressDialog.dismiss();
                // After a successful save, EVENT_SET is signalled on slot 1 and a success message
                // is shown, whose button closes the activity.
                if (success > 0) {
                    enteDesc.signalEventWithFile(1, MyDefs.EVENT_SET);
                    String sTmp = getString(R.string.save_azienda_ok_str);
                    dispMsg(sTmp);
                } else {
                    switch (subcode) {
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            debugStr = getString(R.string.err_utente_non_trovato);
                            invalidStr = getString(R.string.err_utente_non_trovato);
                            break;
                        case MyDefs.ERR_RECORD_PRESENTE:
                            debugStr = getString(R.string.err_utente_presente);
                            break;
                        case MyDefs.ERR_TOKEN_ERRATO:
                            debugStr = getString(R.string.err_token);
                            break;
                        case MyDefs.ERR_CONNESSIONE_DB:
                            debugStr = getString(R.string.err_conn_db);
                            invalidStr = getString(R.string.err_conn_db);
                            break;
                        case MyDefs.ERR_METODO_HTTP:
                            debugStr = getString(R.string.err_metodo);
                            break;
                        case MyDefs.ERR_JSON:
                            debugStr = getString(R.string.err_json);
                            break;
                        case MyDefs.ERR_EXCEPTION:
                            debugStr = getString(R.string.err_exception);
                            break;
                    }
                    // The failure message is built from the save title, then invalidStr, then
                    // errstr, each joined by commas when present. For example, a database
                    // connection failure with server text "x" gives the title, the connection
                    // message and "x".
                    String msgOut = getString(R.string.save_azienda_str);
                    if (!invalidStr.isEmpty())
                        msgOut = msgOut + "," + invalidStr;
                    if (!errstr.isEmpty())
                        msgOut = msgOut + "," + errstr;
                    dispMsg(msgOut);
                }
            }
        };
        t.execute();
    }

}
