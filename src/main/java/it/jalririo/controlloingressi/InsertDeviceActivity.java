/*
 * Inserts, updates or deletes a device account through a server request, with the mode chosen by
 * the iDAppToExecute extra of the launching Intent. onCreate reads the extras and maps the stored
 * role text and the caller's level onto spinner indexes. It then fills and locks the fields for
 * the mode and wires the buttons. The save click copies cleaned field text into shared String
 * fields, flags changes, validates, checks connectivity and calls saveDeviceIfChanged, which
 * starts the AsyncTask in saveDevice. Event 1 is cleared through enteDesc at start and set again
 * only after the server reports success; dispMsg shows the outcome and may close the screen.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives in fields shared by onCreate, the click handlers and the background task, which
 * reads them on a worker thread after the save click has written them.
 */
public class InsertDeviceActivity extends AppCompatActivity {

    /**
     * Built in onCreate; it supplies the server base URL, the authorization and connectivity
     * checks, event signalling and the phone call used by this screen.
     */
    private EnteDescriptor enteDesc;

    private Context ctx;
    private Activity mactivity;

    private Button btSave;
    private Button btExit;

    private Spinner spinnerRuolo;

    private TextView txTitle;

    private EditText edNome;
    private EditText edTel;
    private EditText edUId;
    private EditText edPsw;
    private EditText edCPsw;

    /**
     * Caller's role level from the extras, compared with MyDefs.USR_* constants to choose the
     * spinner array, limit role picks and decide whether the name can be edited.
     */
    private int fAdmin = 0;
    private int userIDReq = 0;
    private int iTheme = 0;
    /**
     * Mode selector: REQ_UPD_DEVICE and REQ_DEL_DEVICE get their own handling, and any other value
     * is treated as an insert by onCreate, DispTitle and the task.
     */
    private int iDAppToExecute = 0;

    private int iIdEnte = 0;
    private int userIDAdmin = 0;

    private String nameEnteStr = "";

    /**
     * These hold the last accepted values; the save click compares each edit against them to set
     * bDataChanged, then overwrites them, so they are what validate checks and the task sends.
     */
    private String nomeClienteStr = "";
    private String telefonoClienteStr = "";
    private String UserNameStr = "";
    private String PasswordStr = "";
    private String ConfPasswordStr = "";

    /**
     * Nothing here resets it to false, so after one changed save attempt a later click with no new
     * edits still counts as changed.
     */
    private boolean bDataChanged = false;

    /**
     * Default role pair, used when no role text matches and when the spinner is left at index 0.
     */
    private String ruoloClienteStr = (String) MyDefs.USER_CLIENT_DIS_STR;
    private int iRuoloCliente = MyDefs.USR_CLIENT_DIS;

    /**
     * Spinner index of the current role on a 0..6 scale (disabled client, enabled client, staff,
     * admin, manager, district, region); used to restore the spinner when a pick is refused.
     */
    private int ruoloPosition = 0;
    /**
     * Index of the caller's own level on the same 0..6 scale; role picks above it are refused.
     */
    private int ruoloAdmin = 0;

    private int fDebug;

    /**
     * Shared between onPreExecute, which shows it, and onPostExecute, which dismisses it.
     */
    private ProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_device);

        // ctx and mactivity both refer to this activity; EnteDescriptor receives both.
        ctx=this;
        mactivity = this;
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);

        // Event 1 is cleared as the screen opens and set only in onPostExecute after success, so
        // it ends up set only if a save from this screen succeeded.
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);

        // Without extras every value falls back to zero or empty, which means insert mode with
        // blank fields.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fAdmin = extras.getInt("fAdmin",0);
            fDebug = extras.getInt("fDebug",0);
            iIdEnte = extras.getInt("iIdEnte",0);
            userIDAdmin = extras.getInt("userIDAdmin",0);
            iDAppToExecute = extras.getInt("iDAppToExecute",0);
            nameEnteStr = extras.getString("nameEnteStr","");
            nomeClienteStr=extras.getString("nomeClienteStr","");
            telefonoClienteStr=extras.getString("telefonoClienteStr","");
            UserNameStr=extras.getString("UserNameStr","");
            PasswordStr=extras.getString("PasswordStr","");
            ruoloClienteStr=extras.getString("ruoloClienteStr","");

        } else {
            fAdmin = 0;
            fDebug = 0;
            iDAppToExecute = 0;
            iIdEnte = 0;
            nameEnteStr = "";
            nomeClienteStr="";
            telefonoClienteStr="";
            UserNameStr="";
            PasswordStr="";
            ruoloClienteStr="";

        }

        // The confirmation starts equal to the password, so update and delete pass the match check
        // without retyping; in delete mode the confirmation field is hidden anyway.
        ConfPasswordStr = PasswordStr;

        txTitle = findViewById(R.id.txtInsTitle);
        // txTitle must be looked up first, since DispHeader writes nameEnteStr into it.
        DispHeader();

        // Only update and delete map an existing role. The text is tested with contains in the
        // order shown and the first match wins, e.g. text holding USER_ADMIN_STR but none of the
        // three earlier strings gives position 3 and USR_ADMIN. Unmatched text falls back to the
        // disabled-client default.
        if(iDAppToExecute==MyDefs.REQ_UPD_DEVICE||iDAppToExecute==MyDefs.REQ_DEL_DEVICE) {
            if(ruoloClienteStr.contains(MyDefs.USER_MREGION_STR)) {
                ruoloPosition = 6;
                iRuoloCliente = MyDefs.USR_MREGION;
            } else if(ruoloClienteStr.contains(MyDefs.USER_MDISTRICT_STR)) {
                ruoloPosition = 5;
                iRuoloCliente = MyDefs.USR_MDISTRICT;
            } else if(ruoloClienteStr.contains(MyDefs.USER_MANAGER_STR)) {
                ruoloPosition = 4;
                iRuoloCliente = MyDefs.USR_MANAGER;
            } else if(ruoloClienteStr.contains(MyDefs.USER_ADMIN_STR)) {
                ruoloPosition = 3;
                iRuoloCliente = MyDefs.USR_ADMIN;
            } else if(ruoloClienteStr.contains(MyDefs.USER_STAFF_STR)) {
                ruoloPosition = 2;
                iRuoloCliente = MyDefs.USR_STAFF;
            } else if(ruoloClienteStr.contains(MyDefs.USER_CLIENT_EN_STR)) {
                ruoloPosition = 1;
                iRuoloCliente = MyDefs.USR_CLIENT_EN;
            } else {
                ruoloPosition = 0;
                ruoloClienteStr = (String) MyDefs.USER_CLIENT_DIS_STR;
                iRuoloCliente = MyDefs.USR_CLIENT_DIS;
            }
        }

        // Converts the caller's level to an index on the spinner's 0..6 scale; any level not
        // listed here becomes 6.
        switch (fAdmin) {
            case MyDefs.USR_CLIENT_DIS:
                ruoloAdmin=0;
                break;
            case MyDefs.USR_CLIENT_EN:
                ruoloAdmin=1;
                break;
            case MyDefs.USR_STAFF:
                ruoloAdmin=2;
                break;
            case MyDefs.USR_ADMIN:
                ruoloAdmin=3;
                // An admin inserting a device starts with the admin position preselected.
                if(iDAppToExecute==MyDefs.REQ_INS_DEVICE)
                {
                    ruoloPosition = 3;
                    iRuoloCliente = MyDefs.USR_ADMIN;
                }
                break;
            case MyDefs.USR_MANAGER:
                ruoloAdmin=4;
                break;
            case MyDefs.USR_MDISTRICT:
                ruoloAdmin=5;
                break;
            default:
                ruoloAdmin=6;
                break;
        }

        // Runs after the mode is known, since DispTitle picks its string from iDAppToExecute.
        DispTitle();

        spinnerRuolo = findViewById(R.id.spinnerInsRuolo);
        ArrayAdapter<CharSequence> adapter;

        // The role can be changed only by callers at admin level or above, and never when
        // deleting. Levels above admin get the full role array and admin gets the shorter one. In
        // every other case the spinner gets no adapter and is disabled.
        if(fAdmin>=MyDefs.USR_ADMIN&&iDAppToExecute != MyDefs.REQ_DEL_DEVICE) {
            if(fAdmin>MyDefs.USR_ADMIN) {
                adapter = ArrayAdapter.createFromResource(this,
                        R.array.array_role_device_all_str, android.R.layout.simple_spinner_item);
            } else {
                adapter = ArrayAdapter.createFromResource(this,
                        R.array.array_role_device_str, android.R.layout.simple_spinner_item);
            }

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerRuolo.setAdapter(adapter);

            // Shows the role worked out above before the listener is attached.
            spinnerRuolo.setSelection(ruoloPosition);
            spinnerRuolo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Starts true, so any pick not accepted in the switch below puts the spinner
                    // back at ruoloPosition.
                    boolean fRollBack = true;

                    // A pick is accepted only when fAdmin is at least 5 and the index does not
                    // exceed ruoloAdmin; otherwise every pick is rolled back. Example: with
                    // ruoloAdmin 5, choosing index 6 restores the previous position and leaves the
                    // role fields unchanged.
                    if(fAdmin>=5 && i<=ruoloAdmin) {
                        switch (i) {
                            case 0:
                                ruoloClienteStr = (String) MyDefs.USER_CLIENT_DIS_STR;
                                ruoloPosition = i;
                                iRuoloCliente = MyDefs.USR_CLIENT_DIS;
                                fRollBack = false;
                                break;
                            case 1:
                                ruoloClienteStr = (String) MyDefs.USER_CLIENT_EN_STR;
                                ruoloPosition = i;
                                iRuoloCliente = MyDefs.USR_CLIENT_EN;
                                fRollBack = false;
                                break;
                            case 2:
                                ruoloClienteStr = (String) MyDefs.USER_STAFF_STR;
                                ruoloPosition = i;
                                iRuoloCliente = MyDefs.USR_STAFF;
                                fRollBack = false;
                                break;
                            case 3:
                                // Cases 3 to 6 also check fAdmin against a level; if that check
                                // fails, fRollBack stays true and the pick is undone.
                                if(fAdmin>=MyDefs.USR_ADMIN) {
                                    ruoloClienteStr = (String) MyDefs.USER_ADMIN_STR;
                                    ruoloPosition = i;
                                    iRuoloCliente = MyDefs.USR_ADMIN;
                                    fRollBack = false;
                                }
                                break;
                            case 4:
                                if(fAdmin>=MyDefs.USR_MANAGER) {
                                    ruoloClienteStr = (String) MyDefs.USER_MANAGER_STR;
                                    ruoloPosition = i;
                                    iRuoloCliente = MyDefs.USR_MANAGER;
                                    fRollBack = false;
                                }
                                break;
                            case 5:
                                if(fAdmin>=MyDefs.USR_MDISTRICT) {
                                    ruoloClienteStr = (String) MyDefs.USER_MDISTRICT_STR;
                                    ruoloPosition = i;
                                    iRuoloCliente = MyDefs.USR_MDISTRICT;
                                    fRollBack = false;
                                }
                                break;
                            case 6:
                                if(fAdmin>=MyDefs.USR_MANAGER) {
                                    ruoloClienteStr = (String) MyDefs.USER_MREGION_STR;
                                    ruoloPosition = i;
                                    iRuoloCliente = MyDefs.USR_MREGION;
                                    fRollBack = false;
                                }
                                break;
                            // An index outside 0..6 is kept on screen without changing any role
                            // field.
                            default:
                                fRollBack = false;
                                break;
                        }
                    }

                    // Only the display needs restoring; ruoloClienteStr, ruoloPosition and
                    // iRuoloCliente still hold the previous role.
                    if(fRollBack) {
                        spinnerRuolo.setSelection(ruoloPosition);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
        } else {
            spinnerRuolo.setEnabled(false);
            spinnerRuolo.setClickable(false);
        }

        btSave=findViewById(R.id.buttonInsSave);
        btExit=findViewById(R.id.buttonInsExit);

        edNome =findViewById(R.id.editInsNome);
        edTel=findViewById(R.id.editInsTelefono);
        edUId=findViewById(R.id.editInsUserId);
        edPsw=findViewById(R.id.editInsPsw);
        edCPsw=findViewById(R.id.editInsConfPsw);

        // default shares the insert branch, so an unknown mode fills the fields like an insert.
        switch (iDAppToExecute)
        {
            default:
            case MyDefs.REQ_INS_DEVICE: {
                edNome.setText(nomeClienteStr);
                edTel.setText(telefonoClienteStr);
                edUId.setText(UserNameStr);
                edPsw.setText(PasswordStr);
                edCPsw.setText(ConfPasswordStr);
            }
            break;
            case MyDefs.REQ_UPD_DEVICE:
            {
                edNome.setText(nomeClienteStr);
                // In update the name stays editable only if enteDesc grants fAdmin the
                // AUTH_INS_USER authorization; the user id is never editable in update.
                if(!enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_USER)) {
                    edNome.setFocusable(false);
                }
                edTel.setText(telefonoClienteStr);
                edUId.setText(UserNameStr);
                edUId.setFocusable(false);
                edPsw.setText(PasswordStr);
                edCPsw.setText(ConfPasswordStr);
            }
            break;
            case MyDefs.REQ_DEL_DEVICE:
            {
                // Delete shows every value read-only, hides the confirmation, relabels Save as
                // delete and keeps the soft keyboard hidden; the values still go through validate
                // on click.
                edNome.setText(nomeClienteStr);
                edNome.setFocusable(false);
                edTel.setText(telefonoClienteStr);
                edTel.setFocusable(false);
                edUId.setText(UserNameStr);
                edUId.setFocusable(false);
                edPsw.setText(PasswordStr);
                edPsw.setFocusable(false);
                edCPsw.setText(ConfPasswordStr);
                edCPsw.setVisibility(View.GONE);

                btSave.setText(R.string.delete_str);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            break;
        }

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When iDAppToExecute is 4, Save dials telefonoClienteStr through
                // enteDesc.CallNumber instead of saving, and no field is read or validated.
                if(iDAppToExecute==4) {
                    enteDesc.CallNumber(true, telefonoClienteStr);
                } else {
                    String str = edNome.getText().toString();
                    //sostituzione del carattere | con - e dell'apice ' con ’
                    if (!str.isEmpty()) {
                        // Example: "O'Neil|2" becomes "O’Neil-2". The cleaned text is written back
                        // to the field, so the screen shows what will be sent and compared.
                        str = str.replace('|', '-');
                        str = str.replace('\'', '’');
                        edNome.setText(str);
                    }
                    if(!nomeClienteStr.equals(str)) {
                        bDataChanged = true;
                        nomeClienteStr = str;
                    }

                    // The phone number is not cleaned, only compared with the stored value.
                    str = edTel.getText().toString();
                    if(!telefonoClienteStr.equals(str)) {
                        bDataChanged = true;
                        telefonoClienteStr = str;
                    }
                    // User id, password and confirmation get the same replacement before
                    // comparison, so an edit that differs only in '|' or an apostrophe still
                    // counts as a change.
                    str = edUId.getText().toString();
                    if (!str.isEmpty()) {
                        str = str.replace('|', '-');
                        str = str.replace('\'', '’');
                        edUId.setText(str);
                    }
                    if(!UserNameStr.equals(str)) {
                        bDataChanged = true;
                        UserNameStr = str;
                    }
                    str = edPsw.getText().toString();
                    if (!str.isEmpty()) {
                        str = str.replace('|', '-');
                        str = str.replace('\'', '’');
                        edPsw.setText(str);
                    }
                    if(!PasswordStr.equals(str)) {
                        bDataChanged = true;
                        PasswordStr = str;
                    }
                    str = edCPsw.getText().toString();
                    if (!str.isEmpty()) {
                        str = str.replace('|', '-');
                        str = str.replace('\'', '’');
                        edCPsw.setText(str);
                    }
                    if(!ConfPasswordStr.equals(str)) {
                        bDataChanged = true;
                        ConfPasswordStr = str;
                    }
                    // validate reads the fields just updated, not the EditTexts. The task starts
                    // only if validation passes and enteDesc reports a connection; otherwise a
                    // toast is shown and nothing is sent.
                    if (validate()) {
                        if(enteDesc.checkInternetConnection()) {
                            saveDeviceIfChanged();
                        } else {
                            String msg = getString(R.string.warning_net_str);
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        btExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving, even when fields were edited.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back works like the exit button: the activity just finishes.
        finish();
    }

    /**
     * Title for the mode: update and delete get their own strings and any other mode gets the
     * insert title, upper-cased with the default locale.
     */
    private void DispTitle() {
        String msg;
        switch(iDAppToExecute)
        {
            default:
                msg=getString(R.string.insert_device_str);
                break;
            case MyDefs.REQ_UPD_DEVICE:
                msg=getString(R.string.update_device_str);
                break;
            case MyDefs.REQ_DEL_DEVICE:
                msg=getString(R.string.delete_device_str);
                break;
        }
        setTitle(msg.toUpperCase(Locale.getDefault()));
    }

    private void DispHeader() {
        txTitle.setText(nameEnteStr);
    }

    /**
     * Checks every field and sets or clears the error on each, so errors from an earlier click
     * vanish once fixed. It returns false if any check fails.
     */
    private boolean validate() {
        boolean valid = true;

        if (nomeClienteStr.isEmpty())
        {
            String errstr= getString(R.string.name_empty_error_str);
            edNome.setError(errstr);
            valid = false;
        } else {
            edNome.setError(null);
        }

        if (UserNameStr.isEmpty()) {
            String errstr= getString(R.string.name_empty_error_str);
            edUId.setError(errstr);
            valid = false;
        } else {
            edUId.setError(null);
        }

        // Length must be 4 to 10: "abc" (3) fails, "abcd" passes and an 11-character password
        // fails.
        if (PasswordStr.isEmpty() || PasswordStr.length() < 4 || PasswordStr.length() > 10) {
            String errstr= getString(R.string.err_password_str);
            edPsw.setError(errstr);
            valid = false;
        } else {
            edPsw.setError(null);
        }
        if (ConfPasswordStr.isEmpty() || ConfPasswordStr.length() < 4 || ConfPasswordStr.length() > 10) {
            String errstr = getString(R.string.err_password_str);
            edCPsw.setError(errstr);
            valid = false;
        } else {
            // A mismatch is reported only if every earlier check passed. For example, an empty
            // name plus differing passwords shows only the name error, and the confirmation error
            // is cleared.
            if(valid && !ConfPasswordStr.equals(PasswordStr)) {
                String errstr = getString(R.string.err_conf_password_str);
                edCPsw.setError(errstr);
                valid = false;
            } else {
                edCPsw.setError(null);
            }
        }
        return valid;
    }

    /**
     * Delete always goes to the server because its fields are read-only and cannot set
     * bDataChanged; otherwise an unchanged form only shows a toast.
     */
    public void saveDeviceIfChanged() {

        if(bDataChanged || iDAppToExecute == MyDefs.REQ_DEL_DEVICE) {
            saveDevice();
        } else {
            String msg = getString(R.string.no_changes_detected_str);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Defines and starts the task. onPreExecute shows the progress dialog on the UI thread,
     * doInBackground posts the request, and onPostExecute reports the reply on the UI thread.
     */
    public void saveDevice() {

        class SaveDeviceDataTask extends AsyncTask<Void, Void, Void> {

            String debugStr = "";
            String invalidStr = "";
            String errstr = "";
            String ModeStr = "";
            /**
             * success stays 0 unless the reply is parsed; subcode holds the server's code or
             * ERR_JSON / ERR_EXCEPTION set locally.
             */
            int success = 0;
            int subcode=0;
            int iEncrypt=0;
            int modecode=0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_UPD_DEVICE:
                        ModeStr=getString(R.string.update_device_str);
                        break;
                    case MyDefs.REQ_DEL_DEVICE:
                        ModeStr=getString(R.string.delete_device_str);
                        break;
                    default:
                        ModeStr=getString(R.string.insert_device_str);
                        break;
                }

                // The final false makes the dialog non-cancelable, so it stays until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog.show(ctx, ModeStr, getString(R.string.wait_str), false, false);

            }

            @Override
            protected Void doInBackground(Void... voids) {
                PostRequestToHttp prh = new PostRequestToHttp();
                HashMap<String, String> data = new HashMap<>();

                String tokenStr = "none";
                String UserNameCryp="";
                String passwrd="";
                // The script name is appended directly to the value returned by getServer, with no
                // separator added.
                String url= enteDesc.getServer() + "ctrl_in_save_device.php";
                MCrypt mcrypt = new MCrypt();

                // enc is sent as 1 even if encryption throws; the token then stays "none" and the
                // user name and password are sent as empty strings.
                iEncrypt =1;
                try {
                    // Token, user name and password are each encrypted with MCrypt and then
                    // hex-encoded for the form body.
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("TOKEN_PLACEHOLDER"));
                    UserNameCryp = MCrypt.bytesToHex(mcrypt.encrypt(UserNameStr));
                    passwrd = MCrypt.bytesToHex(mcrypt.encrypt(PasswordStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                data.put("enc",Integer.toString(iEncrypt));
                data.put("tk",tokenStr);
                // Name, phone, ente id, admin user id and role text are sent as plain form values.
                data.put("z1",nomeClienteStr);
                data.put("z2",telefonoClienteStr);
                data.put("z3",UserNameCryp);
                data.put("z4",passwrd);
                data.put("ia",Integer.toString(iIdEnte));
                data.put("ii",Integer.toString(userIDAdmin));
                data.put("rl",ruoloClienteStr);

                // Maps the mode to the upd value: 1 for update, 2 for delete, 0 for insert and any
                // other mode.
                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_UPD_DEVICE:
                        modecode=1;
                        break;
                    case MyDefs.REQ_DEL_DEVICE:
                        modecode=2;
                        break;
                    default:
                        modecode=0;
                        break;
                }
                data.put("upd",Integer.toString(modecode));

                //chiamiamo la funzione
                String result = prh.PostRequestToHttp(url,data);

                JSONObject responseObj = null;

                // The reply must contain success, subcode and errstr. If parsing fails, errstr
                // gets the exception message followed by the raw reply, so the dialog shows what
                // came back.
                try {                               //TODO: se non rivolta un Json valido si arriva in errore
                    responseObj = new JSONObject(result);
                    success = responseObj.getInt("success");
                    subcode = responseObj.getInt("subcode");
                    errstr = responseObj.getString("errstr");
                } catch (JSONException e) {
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage() + "," + result;
                }  catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                // isDestroyed exists only from API 17; on older devices the result is shown
                // without this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (InsertDeviceActivity.this.isDestroyed()) {
                        // The activity has already been closed, don't execute... just return
                        return;
                    }
                }

                // The progress dialog is closed before the result dialog opens.
                progressDialog.dismiss();

                boolean fFinish = true;
                if (success > 0) {
                    enteDesc.signalEventWithFile(1, MyDefs.EVENT_SET);

                    String msg = getString(R.string.save_device_ok_str);
                    dispMsg(msg, fFinish);
                } else {
                    String msg = ModeStr;

                    // The subcode decides whether the screen closes. Only not-found and
                    // database-connection errors add a readable reason to the message.
                    switch (subcode) {
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            debugStr = getString(R.string.err_device_non_trovato);
                            invalidStr = getString(R.string.err_device_non_trovato);
                            break;
                        case MyDefs.ERR_RECORD_PRESENTE:
                        case MyDefs.ERR_MODO_ERRATO:
                            // A record that already exists or a wrong mode leaves the screen open,
                            // so the fields can be changed and saved again.
                            fFinish = false;                        // non e' una condizione che abortisce la funzione
                            debugStr = getString(R.string.err_device_presente);
                            break;

                        case MyDefs.ERR_CONNESSIONE_DB:                         // errore connessione a db
                            debugStr = getString(R.string.err_conn_db);
                            invalidStr = getString(R.string.err_conn_db);
                            break;
                        case MyDefs.ERR_METODO_HTTP:
                            debugStr = getString(R.string.err_metodo);
                            break;
                        case MyDefs.ERR_JSON:                         // errore ricezione Json
                            debugStr = getString(R.string.err_json);
                            break;
                        case MyDefs.ERR_EXCEPTION:                  // errore exception
                            debugStr = getString(R.string.err_exception);
                            break;
                        case MyDefs.ERR_TOKEN_ERRATO:
                            debugStr = getString(R.string.err_mode_cmd);
                            break;
                        default:
                            break;
                    }

                    // The message is joined with commas, e.g. a mode title T, invalidStr R and
                    // server text E give "T,R,E"; any empty part is skipped.
                    if(!invalidStr.isEmpty())
                        msg = msg + "," + invalidStr;

                    if(!errstr.isEmpty())
                        msg = msg + "," + errstr;

                    dispMsg(msg,fFinish);
                }

            }
        }

        SaveDeviceDataTask mntask = new SaveDeviceDataTask();
        mntask.execute();

    }

    /**
     * Shows a one-button dialog themed with AlertDialogTheme. Pressing the button closes it and
     * also finishes the activity when fFinish is true, which is every case except a record that
     * already exists or a wrong mode.
     */
    private void dispMsg(String msg, boolean fFinish) {
        String titolo;

        titolo = getString(R.string.info_str);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);

        alertDialogBuilder.setTitle(titolo);
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton(getString(R.string.exit_str),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                if(fFinish)
                    finish();
            }
        });

        alertDialogBuilder.show();
    }

}
