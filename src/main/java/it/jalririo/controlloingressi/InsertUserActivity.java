/*
 * Collects a person's name, address, phone, email and fiscal code in a form, checks them, and
 * sends them to a server to create or update a user record for the selected ente and device.
 * onCreate reads its settings from saved state or intent extras and stops with a closing dialog
 * when authorization, network, ente id or br_id is missing; otherwise it fills the fields and
 * wires the buttons. Pressing save validates and sanitizes the text, then getUserID asks the
 * server whether the fiscal code is already known. A known user goes through a confirmation dialog
 * (updateUser) to saveUser, and an unknown one goes straight to saveUser with iIdUser 0. A scanned
 * fiscal code comes back from GetBarcodeActivity through the SharedPreferences key "cf", which
 * onResume reads.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String fields are copied from the EditTexts only when save is pressed, so between presses
 * they can differ from what is on screen; the background tasks read these fields, not the views.
 */
public class InsertUserActivity extends AppCompatActivity {

    /**
     * Authorization level passed to enteDesc.getAuthorization and also compared with
     * MyDefs.USR_ADMIN to decide whether the barcode screen may edit the fiscal code.
     */
    private int fAdmin = 0;
    private int fDebug;
    /**
     * Read from the "userIDAdmin" extra and written back under the same key in
     * onSaveInstanceState.
     */
    private int userIDReq = 0;
    /**
     * Supplies the permission checks, the network check, the server base URL and event signaling
     * used throughout the activity.
     */
    private EnteDescriptor enteDesc;
    private Context ctx;
    private Activity mactivity;
    private ImageView imgCF;
    private EditText edNome;
    private EditText edEmail;
    private EditText edAddr;
    private EditText edTel;
    private EditText edCF;
    private Button btnOk;
    private Button btnIgn;
    /**
     * Starts at 0 here but becomes 1 when the extras bundle exists without an "iTheme" key.
     */
    private int iTheme = 0;

    /**
     * Must be greater than 0, or onCreate stops with a message; sent to the server as "ia".
     */
    private int iIdEnte = 0;
    /**
     * Set in getUserID's background thread from "idutente", forced to 0 when the server reports no
     * record, then sent as "iu" so the server can tell update from insert.
     */
    private int iIdUser = 0;
    /**
     * Must be greater than 0; sent as Double.toString, so 12 travels as "12.0".
     */
    private double br_id = 0;

    private String nameUserStr = "";
    private String addrUserStr = "";
    private String  emailUserStr = "";
    private String  teleUserStr = "";
    private String fiscalCodeStr = "";

    // Progress Dialog
    private AlertDialog alertDialog = null;
    /**
     * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses it, and
     * getUserID dismisses its own before saveUser opens a new one.
     */
    private  ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_user);

        // inizializza l'host name del server
        ctx = this;
        mactivity = this;
        // Created before any check because the authorization and network tests below depend on it.
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);

        // visualizzazione fra gli eventi
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);

        // Views are looked up before the checks so the later steps can use them once every check
        // passes.
        edNome = (EditText) findViewById(R.id.editInsNome);
        edAddr = (EditText) findViewById(R.id.editInsAddr);
        edCF = (EditText) findViewById(R.id.editInsCF);
        edEmail = (EditText) findViewById(R.id.editInsEmail);
        edTel = (EditText) findViewById(R.id.editInsTelefono);
        imgCF = (ImageView) findViewById(R.id.imgInsCF);
        btnOk = (Button) findViewById(R.id.buttonInsSave);
        btnIgn = (Button) findViewById(R.id.buttonInsExit);

        // Saved state wins over the launch intent, so after a recreation the values stored by
        // onSaveInstanceState, including the form strings, are the ones restored.
        Bundle extras = savedInstanceState;
        if (extras == null) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            fAdmin = extras.getInt("fAdmin", 0);
            fDebug = extras.getInt("fDebug", 0);
            userIDReq = extras.getInt("userIDAdmin", 0);
            iIdEnte = extras.getInt("iIdEnte", 0);
            iTheme = extras.getInt("iTheme", 1);
            br_id = extras.getDouble("br_id", 0);
            nameUserStr =  extras.getString("nameUserStr","");
            addrUserStr =  extras.getString("addrUserStr","");
            teleUserStr =  extras.getString("teleUserStr","");
            emailUserStr =  extras.getString("emailUserStr","");
            fiscalCodeStr =  extras.getString("fiscalCodeStr","");
        }

        // Controllo se ha l'autorizzazione corretta
        if(!enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_USER)) {
            // Each failed check shows dispMsg, whose button finishes the activity; the return
            // skips filling the fields and attaching listeners.
            String msg = getString(R.string.reserved_admin_str);
            dispMsg(msg);
            return;
        }

        // controllo se la rete è attiva
        if(!enteDesc.checkInternetConnection()) {
            String msg = getString(R.string.warning_net_str);
            dispMsg(msg);
            return;
        }

        // An ente id of 0, which is also the default for a missing extra, counts as "no activity
        // selected".
        if(iIdEnte <= 0) {
            String msg = getString(R.string.err_attivita_non_sel_str);
            dispMsg(msg);
            return;
        }

        // A br_id of 0 or less, the default when the extra is absent, means the device was not
        // recognized.
        if(br_id <= 0) {
            String msg = getString(R.string.err_disp_non_riconosciuto_str);
            dispMsg(msg);
            return;
        }

        edNome.setText(nameUserStr);
        edAddr.setText(addrUserStr);
        edEmail.setText(emailUserStr);
        edCF.setText(fiscalCodeStr);
        // Without the AUTH_INS_CF permission the field is read-only, but the scan icon below stays
        // active and onResume can still fill it.
        if(!enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_CF)) {
            edCF.setEnabled(false);
        }
        edTel.setText(teleUserStr);

        imgCF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scanning needs the network, so without it only a toast appears and the scanner
                // is not started.
                if(!enteDesc.checkInternetConnection()) {
                    String msg = getString(R.string.warning_net_str);
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // The "cf" key is cleared before the scanner starts so onResume cannot pick up a
                // code left by an earlier scan; commit is synchronous, so the clear is written
                // before the scanner starts.
                SharedPreferences preferences = getSharedPreferences(MyDefs.MY_FILE_CF, Context.MODE_PRIVATE);
                // It is used to save data
                SharedPreferences.Editor editor = preferences.edit();
                // it is used to clear the data
                editor.putString("cf","");
                editor.commit();

                Bundle bundle = new Bundle();
                // Editing the scanned code is allowed only for levels strictly above USR_ADMIN.
                if(fAdmin > MyDefs.USR_ADMIN) {
                    bundle.putBoolean("bEditCF", true);
                } else {
                    bundle.putBoolean("bEditCF", false);
                }

                Intent intent = new Intent(ctx, GetBarcodeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are refreshed from the views here because validate and both network
                // tasks read these fields.
                nameUserStr = edNome.getText().toString();
                emailUserStr = edEmail.getText().toString();
                addrUserStr = edAddr.getText().toString();
                teleUserStr = edTel.getText().toString();
                fiscalCodeStr = edCF.getText().toString();

                if(validate()) {
                    // Uppercasing uses the default locale and does not change the length checked
                    // by validate, e.g. "abc" becomes "ABC".
                    fiscalCodeStr = fiscalCodeStr.toUpperCase(Locale.getDefault());
                    // sostituisco almeno il simbolo | con - in modo da non fare confusione
                    // nel riconoscere le stringe dai divisori nelle varie strutture dati
                    if(!nameUserStr.isEmpty())
                        nameUserStr = nameUserStr.replace("|","-").replace("'","’");

                    // Each replacement swaps one character for one, so "O'Neil|x" becomes
                    // "O’Neil-x"; the phone number is sent as typed.
                    if(!emailUserStr.isEmpty())
                        emailUserStr = emailUserStr.replace("|","-").replace("'","’");

                    if(!addrUserStr.isEmpty())
                        addrUserStr = addrUserStr.replace("|","-").replace("'","’");

                    if(!fiscalCodeStr.isEmpty())
                        fiscalCodeStr = fiscalCodeStr.replace("|","-").replace("'","’");

                    // controllo di esistenza dell'utente
                    getUserID();
                }
            }
        });

        btnIgn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; nothing has been sent to the server yet at this point.
                finish();
            }
        });

        DispTitle();
    }

    @Override
    protected void onResume() {
        // Also runs on return from GetBarcodeActivity, which is how a scanned code reaches the
        // form.
        super.onResume();

        SharedPreferences preferences = getSharedPreferences(MyDefs.MY_FILE_CF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The field is overwritten on every resume and becomes "" when nothing was scanned; the
        // edit field keeps its text in that case and save rereads it anyway.
        fiscalCodeStr = preferences.getString("cf","");
        if(!fiscalCodeStr.isEmpty()) {
            // riceve codice fiscale da GetBarcode con scanner
            // la gestione dei risultati passa per le SharedPreferences
            edCF.setText(fiscalCodeStr);

            // resetto le preferenze perchè non interessano più
            editor.putString("cf","");
            // Cleared so the same scan is not applied again on the next resume.
            editor.commit();
        }

    }

    /**
     * The keys match the ones onCreate reads, so a recreated activity repeats the same checks with
     * the same values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // stato
        outState.putInt("fAdmin", fAdmin);
        outState.putInt("fDebug", fDebug);
        outState.putInt("userIDAdmin", userIDReq);
        outState.putInt("iIdEnte", iIdEnte);
        outState.putInt("iTheme", iTheme);
        outState.putInt("iIdEnte",iIdEnte);
        outState.putDouble("br_id", br_id);
        outState.putString("nameUserStr", nameUserStr);
        outState.putString("addrUserStr", addrUserStr);
        outState.putString("teleUserStr", teleUserStr);
        outState.putString("emailUserStr", emailUserStr);
        outState.putString("fiscalCodeStr", fiscalCodeStr);
        super.onSaveInstanceState(outState);
    }

    // visualizza Titolo
    private void DispTitle() {
        String nome_str = getString(R.string.insert_user_str);
        this.setTitle(nome_str);
    }

    /**
     * Runs every check without an early return, so each invalid field gets its error marker in one
     * pass; returns true only if all of them pass.
     */
    private boolean validate() {
        boolean bOk = true;

        int sLen = fiscalCodeStr.length();
        // The fiscal code must be exactly 16 characters: 15 or 17 fail, and an empty field fails
        // too.
        if (sLen != 16) {
            String errstr = getString(R.string. err_fiscal_code_str);
            edCF.setError(errstr);
            bOk = false;
        } else {
            edCF.setError(null);
        }

        // Name, address and phone only have to be non-empty, so a single space passes.
        if (nameUserStr.isEmpty()) {
            String errstr = getString(R.string.err_vuoto_str);
            edNome.setError(errstr);
            bOk = false;
        } else {
            edNome.setError(null);
        }

        if (addrUserStr.isEmpty()) {
            String errstr = getString(R.string.err_vuoto_str);
            edAddr.setError(errstr);
            bOk = false;
        } else {
            edAddr.setError(null);
        }

        if (teleUserStr.isEmpty()) {
            String errstr = getString(R.string.err_vuoto_str);
            edTel.setError(errstr);
            bOk = false;
        } else {
            edTel.setError(null);
        }

        // Email is optional: empty clears the error, otherwise it must match the address pattern.
        if (!emailUserStr.isEmpty()) {
            if (!isEmailValid(emailUserStr)) {
                String errstr = getString(R.string.err_ins_email_str);
                edEmail.setError(errstr);
                bOk = false;
            } else {
                edEmail.setError(null);
            }
        } else {
            edEmail.setError(null);
        }

        return bOk;
    }

    private boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Used for both errors and success; the single Exit button always finishes the activity after
     * closing the dialog.
     */
    private void dispMsg(String errstr) {
        String title = getString(R.string.info_str);
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(errstr);
        dialogBuilder.setPositiveButton(getString(R.string.exit_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        dialogBuilder.show();
    }


    /**
     * Asks before changing an existing user: OK calls saveUser with the iIdUser found by
     * getUserID, and Exit only closes the dialog and leaves the form open.
     */
    private void updateUser() {
        String dispStr = getString(R.string.update_user_str);
        String title = getString(R.string.info_str);
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(dispStr);
        dialogBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                saveUser();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.exit_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Looks up the user by encrypted fiscal code on a background thread and chooses update, insert
     * or error in onPostExecute.
     */
    private void getUserID() {

        new AsyncTask<Void, Void, Void>() {

            // These task fields carry the results from doInBackground to onPostExecute, which runs
            // on the UI thread.
            boolean bUserOk = true;
            String debugStr = "";
            String invalidStr = "";
            String errstr = "";
            int success = 0;
            int subcode = 0;
            int iEncrypt = 0;

            @Override
            protected void onPreExecute() {
                // The progress dialog is shown as not cancelable, so the form cannot be used until
                // the result arrives.
                super.onPreExecute();

                // set progress dialog
                // Showing progress dialog before sending http request
                progressDialog = ProgressDialog.show(mactivity,
                        getString(R.string.check_user_str), getString(R.string.wait_str),
                        false, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                PostRequestToHttp jsonHttp = new PostRequestToHttp();
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String tokenStr = "none";
                String userStr = "";
                // A fixed token string and the fiscal code are encrypted with MCrypt and
                // hex-encoded; if encryption throws, the user value is left empty.
                MCrypt mcrypt = new MCrypt();
                try {
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("TOKEN_PLACEHOLDER"));
                    userStr = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                    userStr = "";
                }
                iEncrypt = 1;
                try {
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("TOKEN_PLACEHOLDER"));
                    userStr = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "enc" set to 1 tells the server that "tk" and "u" are hex-encoded ciphertext.
                postDataParams.put("enc", Integer.toString(iEncrypt));
                postDataParams.put("tk", tokenStr);
                postDataParams.put("u", userStr);

                // The script name is appended to the server base URL from enteDesc; the response
                // text is parsed below as JSON.
                String jsonStr = jsonHttp.PostRequestToHttp(enteDesc.getServer() + "ctrl_in_get_user_id.php", postDataParams);

                try {
                    // "success" and "subcode" must both be present; "idutente" is read only after
                    // both succeed.
                    JSONObject json = new JSONObject (jsonStr);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");
                    // this is reached only if the above two keys are present, otherwise
                    // a JSONException is thrown
                    iIdUser = json.getInt("idutente");
                } catch (JSONException e) {
                    // A parse failure becomes ERR_JSON, and the raw response is kept in errstr
                    // along with the message.
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage() + "," + jsonStr;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }

            // metodo per visualizzare
            @Override
            protected void onPostExecute(Void result) {

                // isDestroyed exists only from API 17, so older devices skip this guard and go
                // straight to dismiss.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(isDestroyed()) {
                        // l'attività è stata distrutta durante il post/pre/exec, ricevero
                        // ERROR/WindowManager(11327): android.view.WindowLeaked:
                        // note that progressDialog.dismiss() throws this exception
                        return;
                    }
                }

                progressDialog.dismiss();
                // Success means the fiscal code is already registered, and iIdUser now holds its
                // id for the update.
                if (success > 0) {
                    // l'utente esiste e quindi lo posso anche aggiornare
                    updateUser();

                } else {
                    // The "record not present" subcode is the normal case for a new user, so the
                    // insert starts at once with iIdUser 0.
                    if (subcode == MyDefs.ERR_RECORD_NON_PRESENTE) {
                        // ok e' possibile far inserire un nuovo utente
                        iIdUser = 0;
                        // effettuo direttamente l'inserzione dei dati utente
                        saveUser();
                    } else {
                        bUserOk = false;
                        // debugStr is filled for every listed code, but only invalidStr reaches
                        // the screen; in this branch it is set only for ERR_CONNESSIONE_DB.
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
                        // The message is the check title plus ",detail" when a detail exists, and
                        // dispMsg then closes the activity.
                        String msgStr = getString(R.string.check_user_str);
                        if (!invalidStr.isEmpty()) {
                            msgStr += "," + invalidStr;
                        }
                        dispMsg(msgStr);
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends the whole form to the save script; only the fiscal code is encrypted, and the other
     * text goes as sanitized plain text.
     */
    private void saveUser() {

        new AsyncTask<Void, Void, Void>() {

            String debugStr = "";
            String invalidStr = "";
            String errstr = "";
            int success = 0;
            int subcode = 0;
            int iEncrypt = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // set progress dialog
                // Showing progress dialog before sending http request
                progressDialog = ProgressDialog.show(mactivity,
                        getString(R.string.save_user_str), getString(R.string.wait_str),
                        false, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                PostRequestToHttp jsonHttp = new PostRequestToHttp();
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String tokenStr = "none";
                String fiscalCodeHexStr = "";
                MCrypt mcrypt = new MCrypt();
                iEncrypt = 1;
                try {
                    // If encryption throws, "z4" is sent empty while the other fields are still
                    // posted.
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("TOKEN_PLACEHOLDER"));
                    fiscalCodeHexStr = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                    fiscalCodeHexStr = "";
                }
                postDataParams.put("enc", Integer.toString(iEncrypt));
                postDataParams.put("tk", tokenStr);
                postDataParams.put("z1", nameUserStr);
                postDataParams.put("z2", addrUserStr);
                postDataParams.put("z3", teleUserStr);
                postDataParams.put("z4", fiscalCodeHexStr);
                postDataParams.put("z5", emailUserStr);
                // The ente, user id (0 for insert) and device id let the server attach the record
                // and choose insert or update.
                postDataParams.put("ia", Integer.toString(iIdEnte));
                postDataParams.put("iu", Integer.toString(iIdUser));
                postDataParams.put("br", Double.toString(br_id));

                String jsonStr = jsonHttp.PostRequestToHttp(enteDesc.getServer() + "ctrl_in_save_user.php", postDataParams);

                try {
                    JSONObject json = new JSONObject (jsonStr);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");
                    // "errstr" from the server is kept so its text can be added to the failure
                    // message.
                    errstr = json.getString("errstr");
                } catch (JSONException e) {
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage() + "," + jsonStr;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }

            // metodo per visualizzare
            @Override
            protected void onPostExecute(Void result) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(isDestroyed()) {
                        // l'attività è stata distrutta durante il post/pre/exec, ricevero
                        // ERROR/WindowManager(11327): android.view.WindowLeaked:
                        // note that progressDialog.dismiss() throws this exception
                        return;
                    }
                }

                progressDialog.dismiss();
                // On success the confirmation goes through dispMsg, so closing it also finishes
                // the activity.
                if (success > 0) {
                    String msgstr = getString(R.string.save_user_ok_str);
                    dispMsg(msgstr);
                } else {
                    // Only ERR_RECORD_NON_PRESENTE and ERR_CONNESSIONE_DB add a detail to the
                    // visible message.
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
                    // The message is built as save title, then ",detail", then ",errstr"; a DB
                    // error with server text "x" shows "<title>,<db error>,x".
                    String msgStr = getString(R.string.save_user_str);
                    if (!invalidStr.isEmpty()) {
                        msgStr += "," + invalidStr;
                    }
                    if (!errstr.isEmpty()) {
                        msgStr += "," + errstr;
                    }
                    dispMsg(msgStr);
                }
            }
        }.execute();
    }
}
