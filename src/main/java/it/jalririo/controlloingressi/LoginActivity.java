/*
 * Signs a user in and then opens MainActivity, using one of three routes; each one ends by
 * starting MainActivity with a Bundle of region, district, city, ente and user values and then
 * finishing this activity. onCreate reads the selection passed in by the caller, builds the title
 * and wires the listeners. A fixed operator name and password open MainActivity directly, other
 * credentials are checked by CheckLoginInServer, and a 16-character fiscal code is looked up by
 * getUserID. That code is either found in shared preferences on resume or typed into the
 * getFiscalCode dialog. Both server calls are AsyncTasks that post encrypted, hex-encoded fields
 * and parse a JSON reply, and all errors share tvRet, the blinking text and the bError flag.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selection IDs received from the launching Intent, the widgets, and values that
 * background tasks write and the UI thread reads afterwards.
 */
public class LoginActivity extends AppCompatActivity {
    private EnteDescriptor enteDesc;
    private Context ctx;
    private Activity mactivity;
    /**
     * Shared by CheckLoginInServer and getUserID, and kept as a field so that onDestroy can
     * dismiss whichever dialog is still showing.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ImageView imLogin, imgSignup;
    private TextView tvTitle, tvAccount, tvRet;
    private EditText edUser, edPsw, edCV;
    private Button btLogin, btExit;
    /**
     * Started whenever an error or progress message is put in tvRet, and stopped by the text
     * watchers on the next keystroke.
     */
    private MyBlinkText btext = null;

    /**
     * When greater than zero, the typed username and password are appended to the
     * invalid-credentials message shown by the login button.
     */
    private int fDebug;
    private int phaseAdmin = 0;
    /**
     * These defaults survive only when the Intent carries no extras at all, because once a Bundle
     * exists, any missing key reads as 0.
     */
    private int iIdRegion = MyDefs.DEFAULT_REGION_ID;
    private int iIdDistrict = MyDefs.DEFAULT_DISTRICT_ID;
    private int iIdCity = MyDefs.DEFAULT_CITY_ID;
    private int iIdEnte = 0;
    private int iServices = 0;
    private int iDevType = 0;
    private boolean bOnlyAccount = false;

    private String phoneStr = "";
    private String RoleStr = "";
    private String nameEnteStr = "";
    private String nameCityStr = "";
    private String UserNameStr = "";
    private String PasswordStr = "";
    /**
     * iIdUser, nomeClienteStr and br_id are written by the background step of getUserID; on
     * success the name and br_id are forwarded to MainActivity.
     */
    private String nomeClienteStr = "";
    /**
     * Filled either in onResume from the "cf" preference or by the OK button of the getFiscalCode
     * dialog, then encrypted and sent by getUserID.
     */
    private String fiscalCodeStr = "";
    private int iIdUser = 0;
    private double br_id = 0;

    /**
     * Reassigned each time getFiscalCode builds its dialog, so that the OK listener reads the
     * field of the dialog currently shown.
     */
    private EditText edtCF = null;
    /**
     * True while tvRet holds a blinking message; the watchers use it to hide the message only on
     * the first keystroke after it appears, not on every change.
     */
    private Boolean bError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ctx = this;
        mactivity = this;
        // Supplies the region and district names for the title, the mapping from role to access
        // level, and the server base URL used by both requests.
        enteDesc = new EnteDescriptor(mactivity,ctx, 0);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null) {
            fDebug = bundle.getInt("fDebug", 0);
            iIdRegion = bundle.getInt("iIdRegion", 0);
            iIdDistrict = bundle.getInt("iIdDistrict", 0);
            iIdCity = bundle.getInt("iIdCity", 0);
            iIdEnte = bundle.getInt("iIdEnte", 0);
            iServices = bundle.getInt("iServices", 0);
            iDevType = bundle.getInt("iDevType", 0);

            nameEnteStr = bundle.getString("nameEnteStr", "");
            nameCityStr = bundle.getString("nameCityStr", "");
            UserNameStr = bundle.getString("UserNameStr", "");
            PasswordStr = bundle.getString("PasswordStr", "");
        }
        else {
            // Without extras the IDs keep their MyDefs defaults and the strings stay empty, so the
            // title is built from the default region and district only.
            fDebug = 0;
            nameCityStr = "";
        }

        // link the variables with the layout
        // Widgets
        imLogin		= (ImageView)findViewById(R.id.login_image);
        imgSignup	= (ImageView)findViewById(R.id.login_image_signup);
        edUser	    = (EditText)findViewById(R.id.login_username);
        edPsw	    = (EditText)findViewById(R.id.login_password);
        btLogin 	= (Button) findViewById(R.id.login_btn);
        tvTitle	    = (TextView)findViewById(R.id.login_title);
        tvAccount   = (TextView)findViewById(R.id.login_signup);
        tvRet   	= (TextView)findViewById(R.id.login_ret);
        btext		= new MyBlinkText( tvRet , 1500);
        tvRet.setVisibility(View.GONE);

        // Builds one line per non-empty part, for example region "R", an empty district, city ID 0
        // and ente "E" gives "R\nE\n"; the city line needs both a positive ID and a name.
        String titleStr = enteDesc.getRegionStr(iIdRegion);
        String str = enteDesc.getDistrictStr(iIdRegion,iIdDistrict);
        titleStr += "\n";
        if (!str.isEmpty()) {
            titleStr += str + "\n";
        }
        if (iIdCity > 0 && !nameCityStr.isEmpty()) {
            titleStr += nameCityStr + "\n";
        }
        titleStr += nameEnteStr + "\n";

        imLogin.setImageResource(R.drawable.ic_login);
        tvTitle.setText(titleStr);

        // Sets the window title from a resource, separately from the multi-line tvTitle text built
        // above.
        DispTitle();

        // Implement the Watcher
        edUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (bError) {
                    bError = false;
                    tvRet.setText("");
                    if (btext != null) {
                        btext.blinkStop();
                    }
                    tvRet.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Implement the Watcher
        edPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (bError) {
                    bError = false;
                    tvRet.setText("");
                    if (btext != null) {
                        btext.blinkStop();
                    }
                    tvRet.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // listener on Login button
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fields again on every click, so the strings sent later by
                // CheckLoginInServer are always the last ones the user typed.
                UserNameStr = edUser.getText().toString();
                PasswordStr = edPsw.getText().toString();

                // Login OnLine
                if (UserNameStr.isEmpty() || PasswordStr.isEmpty() || !UserNameStr.equalsIgnoreCase("$operator") || !PasswordStr.equalsIgnoreCase("PASSWORD_PLACEHOLDER")) {
                    // validate only looks at the password length, so a blank username still
                    // reaches the server.
                    if (!validate()) {
                        String retStr = getString(R.string.invalid_credentials_str);
                        if (fDebug > 0) {
                            retStr += " " + UserNameStr + "," + PasswordStr;
                        }
                        tvRet.setText(retStr);
                        tvRet.setVisibility(View.VISIBLE);
                        if (btext != null) {
                            bError = true;
                            btext.blinkStart();
                        }
                    } else {
                        // Test Credentials
                        String logStr = getString(R.string.check_login_str);
                        tvRet.setText(logStr);
                        tvRet.setVisibility(View.VISIBLE);
                        if (btext != null) {
                            bError = true;
                            btext.blinkStart();
                        }
                        // Runs asynchronously; the result is handled later in onPostExecute, which
                        // either leaves this activity or replaces this message.
                        CheckLoginInServer();
                    }
                }
                else {
                    // Operator login skips the server: the access level is manager when an ente
                    // was selected and regional manager otherwise, and userIDAdmin is 0 because no
                    // server user exists.
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", R.id.admin_layout);
                    bundle.putInt("iIdRegion", iIdRegion);
                    bundle.putInt("iIdDistrict", iIdDistrict);
                    bundle.putInt("iIdCity", iIdCity);
                    bundle.putInt("iServices", iServices);
                    if (iIdEnte > 0) {
                        bundle.putInt("fAdmin", MyDefs.USR_MANAGER);
                    } else {
                        bundle.putInt("fAdmin", MyDefs.USR_MREGION);
                    }
                    bundle.putInt("iIdEnte", iIdEnte);
                    bundle.putInt("iServices", iServices);
                    bundle.putInt("iDevType", iDevType);
                    bundle.putInt("userIDAdmin", 0);

                    bundle.putString("UserNameStr", UserNameStr);
                    bundle.putString("PasswordStr", PasswordStr);

                    Intent mainActivity = new Intent(ctx, MainActivity.class);
                    mainActivity.putExtras(bundle);
                    startActivity(mainActivity);
                    finish();
                }
            }
        });

        // listener on Sign_UP button
        tvAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier fiscal code before launching the scanner, so onResume never
                // uses a value left over from a previous attempt; commit writes synchronously
                // before the next activity starts.
                SharedPreferences settings = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("cf","");
                editor.commit();

                // Edit the User infos not the login password
                Bundle bundle = new Bundle();
                bundle.putBoolean("bEditCF", true);

                // to activate the barcode scanning
                Intent barCodeActivity = new Intent(ctx, GetBarcodeActivity.class);
                barCodeActivity.putExtras(bundle);
                startActivity(barCodeActivity);
            }
        });

        // listener on Sign_UP button
        imgSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("cf","");
                editor.commit();

                // Edit the User infos not the login password
                Bundle bundle = new Bundle();
                bundle.putBoolean("bEditCF", true);

                // to activate the barcode scanning
                Intent barCodeActivity = new Intent(ctx, GetBarcodeActivity.class);
                barCodeActivity.putExtras(bundle);
                startActivity(barCodeActivity);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Consumes the "cf" preference once: a non-empty value is cleared right away so that the
        // next resume cannot reuse it, and only a 16-character value triggers the lookup.
        SharedPreferences settings = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        fiscalCodeStr = settings.getString("cf", "");
        if (!fiscalCodeStr.isEmpty()) {
            editor.putString("cf", "");
            editor.commit();
            // Values of any other length are dropped without a message, for example a 15-character
            // scan is cleared and ignored.
            if (fiscalCodeStr.length() == 16) {
                getUserID();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog still open when the activity is destroyed, to avoid leaking
        // its window; the tasks themselves keep running.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Accepts passwords of 4 to 10 characters, for example "abc" fails with 3 and "abcd" passes;
     * the error icon is set or cleared on the password field accordingly.
     */
    private boolean validate() {
        boolean bret = true;
        if (PasswordStr.isEmpty() || PasswordStr.length() < 4 || PasswordStr.length() > 10) {
            String errpassword = getString(R.string.err_password_str);
            bret = false;
            edPsw.setError(errpassword); // shows the default error icon
        }
        else {
            edPsw.setError(null);
        }

        return bret;
    }

    /**
     * Matches the whole input against the platform email pattern, so partial matches inside longer
     * text return false.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Builds a dialog from the insert_string layout that asks for a fiscal code; OK checks the
     * length and runs getUserID, Exit just closes it, and the keyboard icon toggles the soft
     * keyboard.
     */
    private void getFiscalCode() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater infl = LayoutInflater.from(ctx);
        final View alertView = infl.inflate(R.layout.insert_string, null);
        final Button btnOk = (Button) alertView.findViewById(R.id.btnOkEditString);
        final Button btnExit = (Button) alertView.findViewById(R.id.btnExitEditString);
        final ImageView imgKeyboard = (ImageView) alertView.findViewById(R.id.imgEditkeyboard);
        edtCF = (EditText) alertView.findViewById(R.id.editString);
        edtCF.setTextIsSelectable(true);
        // Impostazione Hint della schermata di edit
        String strHint = getString(R.string.fiscal_code_str);
        edtCF.setHint(strHint);
        edtCF.setText("");
        alertDialogBuilder.setView(alertView);
        alertDialog = alertDialogBuilder.create();

        // apre automaticamente la tastiera
        edtCF.requestFocus();
        // Forces the soft keyboard open, because the dialog field has focus but the keyboard would
        // not appear on its own.
        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errcodfiscale;
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != im) {
                    im.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                // controllo della lunghezza del codice fiscale
                boolean bNew = true;
                fiscalCodeStr = edtCF.getText().toString();
                // Only the length is checked: "ABCDEF12G34H567I" (16 characters) is accepted,
                // while anything else shows an error and keeps the dialog open.
                if (fiscalCodeStr.length() != 16) {
                    errcodfiscale = getString(R.string.err_fiscal_code_str);
                    edtCF.setError(errcodfiscale);
                    bNew = false;
                }
                else {
                    edtCF.setError(null);
                }
                if (bNew) {
                    // The dialog is closed before the lookup starts, so its progress dialog and
                    // any error appear over the login screen.
                    alertDialog.cancel();
                    getUserID();
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != im) {
                    im.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                // view cancellata
                alertDialog.cancel();
            }
        });

        imgKeyboard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != im) {
                    im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        alertDialog.show();
    }

    private void DispTitle() {
        String title = getString(R.string.login_str);
        setTitle(title);
    }

    /**
     * Sends the selected region, district, city and ente with the encrypted token, username and
     * password to ctrl_in_login.php; the reply is then matched against the current selection and
     * the user's role.
     */
    private void CheckLoginInServer() {
        new AsyncTask<Void, Void, Void>() {
            // Results copied from the JSON reply; success stays 0 unless the reply parses, so any
            // parse or network failure takes the failure branch in onPostExecute.
            int iAdmin = 0;
            boolean bLoginOk = true;
            String debugStr = "";
            String invalidStr = "";
            int idutente = 0;
            int idreg = 0;
            int iddist = 0;
            int idcity = 0;
            int idente = 0;
            int itipo = 0;

            int success = 0;
            int subcode = 0;
            String ruolo = "";
            String nome = "";
            String telefono = "";
            String errstr = "";

            int iEncrypt = 0;
            int iChanged = 0;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String checkStr = getString(R.string.check_login_str);
                String waitStr = getString(R.string.wait_str);
                // The dialog cannot be cancelled by the user, so the screen stays blocked until
                // onPostExecute dismisses it or the activity is destroyed.
                progressDialog = ProgressDialog.show(LoginActivity.this, checkStr, waitStr, false, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                PostRequestToHttp postRequestToHttp = new PostRequestToHttp();

                // prepare the post request string
                HashMap<String, String> map = new HashMap<String, String>();

                // If encryption throws, the token stays "none" and the user and password stay
                // empty, but enc is still sent as 1.
                String tk = "none";
                String u = "";
                String p = "";
                // cripta gli elementi sensibili
                MCrypt mcrypt = new MCrypt();
                iEncrypt = 1;
                try {
                    tk = MCrypt.bytesToHex( mcrypt.encrypt("TOKEN_PLACEHOLDER") );
                    u = MCrypt.bytesToHex( mcrypt.encrypt(UserNameStr) );
                    p = MCrypt.bytesToHex( mcrypt.encrypt(PasswordStr) );
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // prepara i dati della post
                map.put("enc",Integer.toString(iEncrypt));
                map.put("region", Integer.toString(iIdRegion));
                map.put("district", Integer.toString(iIdDistrict));
                map.put("city", Integer.toString(iIdCity));
                map.put("ente", Integer.toString(iIdEnte));

                map.put("tk", tk);
                map.put("u", u);
                map.put("p", p);

                // Check user/password server side
                String result = postRequestToHttp.PostRequestToHttp(enteDesc.getServer() + "ctrl_in_login.php", map);

                try {
                    // parsa il risultato servito dal server
                    JSONObject json = new JSONObject(result);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");
                    iddist = json.getInt("iddist");
                    idcity = json.getInt("idcity");
                    idutente = json.getInt("idutente");
                    idente = json.getInt("idente");
                    // A reply ente ID of 0 falls back to the selected ente, so the ente comparison
                    // for staff and admin passes in that case.
                    if (idente == 0) {
                        idente = iIdEnte;
                    }
                    itipo = json.getInt("itipo");
                    nome = json.getString("nome");
                    telefono = json.getString("telefono");
                    ruolo = json.getString("ruolo");
                    errstr = json.getString("errstr");
                }
                catch (JSONException ex) {
                    subcode = MyDefs.ERR_JSON;
                    ex.printStackTrace();
                    // The raw server reply is kept in errstr along with the parser message.
                    errstr = ex.getMessage() + "," + result;
                }
                catch (Exception ex) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    ex.printStackTrace();
                    errstr = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // isDestroyed exists from API 17 on; on older versions this guard is skipped and
                // the views are used even after destruction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }

                // ferma il Progress Dialog
                progressDialog.dismiss();
                // The role from the server decides which part of the selection must match, for
                // example a manager whose city ID is 5 fails with the city error when city 7 was
                // selected.
                if (success > 0) {
                    // determina il tipo di accessi in modo da autorizzare ad inserire unicamente le
                    // cadenze appropriate per lo specifico utente
                    iAdmin = enteDesc.getAdminFromRole(ruolo, true);
                    // verifica se lo user è stato accreditato allo specifico ambito
                    switch (iAdmin) {
                        case MyDefs.USR_MANAGER:
                            // verifica se la citta' è quella selezionata
                            if (idcity != iIdCity) {
                                bLoginOk = false;
                                invalidStr = getString(R.string.err_city_str);
                            }
                            break;
                        // Regional managers are accepted for any selection, because nothing is
                        // compared here.
                        case MyDefs.USR_MREGION:
                            // Ruoli non verificabili in base alla citta'
                            break;
                        case MyDefs.USR_MDISTRICT:
                            // verifica se il distretto è quello selezionato
                            if (iddist != iIdDistrict) {
                                bLoginOk = false;
                                invalidStr = getString(R.string.err_district_str);
                            }
                            break;
                        // Both client roles are checked by district first, so a wrong district
                        // reports the district error even when the city is also wrong.
                        case MyDefs.USR_CLIENT_DIS:
                        case MyDefs.USR_CLIENT_EN:
                            // verifica il distretto e poi la citta'
                            if (iddist != iIdDistrict) {
                                bLoginOk = false;
                                invalidStr = getString(R.string.err_district_str);
                            }
                            else if (idcity != iIdCity) {
                                bLoginOk = false;
                                invalidStr = getString(R.string.err_city_str);
                            }
                            break;
                        case MyDefs.USR_STAFF:
                        case MyDefs.USR_ADMIN:
                            // verifica se l'ente è quello selezionato
                            if (idente != iIdEnte) {
                                bLoginOk = false;
                                invalidStr = getString(R.string.err_attivita_str);
                            }
                            break;
                        // A role that maps to no known level fails with no extra reason, leaving
                        // only the generic invalid-credentials text.
                        default:
                            bLoginOk = false;
                            break;

                    }
                }
                else {
                    bLoginOk = false;
                    // Only a database connection error sets invalidStr here; the other codes fill
                    // debugStr, which this method does not display.
                    switch (subcode) {
                        case MyDefs.ERR_RECORD_PRESENTE:
                            debugStr = getString(R.string.err_utente_presente);
                            break;
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            debugStr = getString(R.string.err_utente_non_trovato);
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
                }

                if (bLoginOk) {
                    // bundle creation
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", R.id.admin_layout);
                    // The district and device type come from the server reply, while the region,
                    // city and ente come from the selection passed into this activity.
                    bundle.putInt("fAdmin", iAdmin);
                    bundle.putInt("iIdRegion", iIdRegion);
                    bundle.putInt("iIdDistrict", iddist);
                    bundle.putInt("iIdCity", iIdCity);
                    bundle.putInt("iIdEnte", iIdEnte);
                    bundle.putInt("iServices", iServices);
                    bundle.putInt("iDevType", itipo);
                    bundle.putInt("userIDAdmin", idutente);

                    bundle.putString("UserNameStr", UserNameStr);
                    bundle.putString("PasswordStr", PasswordStr);

                    bundle.putString("nomeClienteStr",nome);
                    bundle.putString("telefonoClienteStr",telefono);

                    Intent mainActivity = new Intent(ctx, MainActivity.class);
                    mainActivity.putExtras(bundle);
                    startActivity(mainActivity);
                    finish();
                }
                else {
                    // The message is the invalid-credentials text, followed by a comma and the
                    // specific reason when one was set.
                    String failstr = getString(R.string.invalid_credentials_str);
                    if (!invalidStr.isEmpty()) {
                        failstr += "," + invalidStr;
                    }
                    tvRet.setText(failstr);
                    tvRet.setVisibility(View.VISIBLE);
                    if (btext != null) {
                        bError = true;
                        btext.blinkStart();
                    }
                }
            }
        }.execute();

    }

    /**
     * Sends the encrypted token and fiscal code to ctrl_in_get_user_id.php; on success it opens
     * MainActivity as a client identified by the returned name and br_id, and otherwise shows the
     * error in tvRet.
     */
    private void getUserID() {
        // andiamo a recupare l'ID dell'utente
        new AsyncTask<Void, Void, Void>() {
            boolean bUserOk = true;
            String debugStr = "";
            String invalidStr = "";

            String errstr = "";
            int success = 0;
            int subcode = 0;

            int iEncrypt = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String checkStr = getString(R.string.check_user_str);
                String waitStr = getString(R.string.wait_str);
                progressDialog = ProgressDialog.show(LoginActivity.this, checkStr , waitStr, false, false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                PostRequestToHttp postRequestToHttp = new PostRequestToHttp();

                // prepare the post request string
                HashMap<String, String> map = new HashMap<String, String>();

                String tk = "none";
                String u = "";
                // cripta gli elementi sensibili
                MCrypt mcrypt = new MCrypt();
                try {
                    tk = MCrypt.bytesToHex( mcrypt.encrypt("TOKEN_PLACEHOLDER") );
                    u = MCrypt.bytesToHex( mcrypt.encrypt(fiscalCodeStr) );
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                iEncrypt = 1;
                try {
                    tk = MCrypt.bytesToHex( mcrypt.encrypt("TOKEN_PLACEHOLDER") );
                    u = MCrypt.bytesToHex( mcrypt.encrypt(fiscalCodeStr) );
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // prepara i dati da spedire
                map.put("enc", Integer.toString(iEncrypt));
                map.put("tk", tk);
                map.put("u", u);

                // Check the user server side
                String result = postRequestToHttp.PostRequestToHttp(enteDesc.getServer() + "ctrl_in_get_user_id.php", map);
                try {
                    // The reply must contain success, subcode, idutente, nome and br_id, or the
                    // parse fails and the lookup is reported as ERR_JSON.
                    JSONObject json = new JSONObject(result);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");
                    // l'utente è riconosciuto
                    iIdUser = json.getInt("idutente");
                    nomeClienteStr = json.getString("nome");
                    br_id = json.getDouble("br_id");
                }
                catch (JSONException ex) {
                    subcode = MyDefs.ERR_JSON;
                    ex.printStackTrace();
                    errstr = ex.getMessage() + "," + result;
                }
                catch (Exception ex) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    ex.printStackTrace();
                    errstr = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Same destruction guard as CheckLoginInServer, so views are not touched after the
                // activity has gone on API 17 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }

                // ferma il Progress Dialog
                progressDialog.dismiss();
                if (success > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", R.id.admin_layout);
                    bundle.putInt("iIdRegion", iIdRegion);
                    bundle.putInt("iIdDistrict", iIdDistrict);
                    bundle.putInt("iIdCity", iIdCity);
                    bundle.putInt("iServices", iServices);
                    // The access level is fixed at 1 for this route, and userIDAdmin is 0 since no
                    // admin account is involved.
                    bundle.putInt("fAdmin", 1);
                    bundle.putSerializable("nomeClienteStr", nomeClienteStr);
                    bundle.putInt("iIdEnte", iIdEnte);
                    bundle.putInt("iServices", iServices);
                    bundle.putInt("iDevType", iDevType);
                    bundle.putInt("userIDAdmin", 0);
                    bundle.putDouble("userTag", br_id);

                    // No credentials exist for a fiscal-code login, so both string keys carry
                    // "none".
                    bundle.putString("UserNameStr", "none");
                    bundle.putString("PasswordStr", "none");

                    Intent mainActivity = new Intent(ctx, MainActivity.class);
                    mainActivity.putExtras(bundle);
                    startActivity(mainActivity);
                    finish();
                }
                else {
                    bUserOk = false;
                    // Maps the server subcode to message resources; a missing user and a database
                    // error also set invalidStr.
                    switch (subcode) {
                        case MyDefs.ERR_RECORD_PRESENTE:
                            debugStr = getString(R.string.err_utente_presente);
                            break;
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            debugStr = getString(R.string.err_utente_non_trovato);
                            invalidStr = getString(R.string.err_utente_non_trovato);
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
                    String failstr = getString(R.string.check_user_str);
                    if (!invalidStr.isEmpty()) {
                        failstr += "," + invalidStr;
                    }
                    // The text displayed is the fiscal-code-not-found message, followed by a comma
                    // and debugStr when the subcode matched one of the cases above.
                    failstr = getString(R.string.fiscal_code_not_found_str);
                    if (!debugStr.isEmpty()) {
                        failstr += "," + debugStr;
                    }
                    tvRet.setText(failstr);
                    tvRet.setVisibility(View.VISIBLE);
                    if (btext != null) {
                        bError = true;
                        btext.blinkStart();
                    }
                }
            }
        }.execute();

    }
}
