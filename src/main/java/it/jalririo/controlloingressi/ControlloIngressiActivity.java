package it.jalririo.controlloingressi;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlloIngressiActivity extends AppCompatActivity {
    private EnteDescriptor enteDesc;
    private Context ctx;
    private Activity mactivity;
    private Button btnOk, btnExit;
    private ProgressBar msgProgress;
    private TextView tv;

    private int fAdmin = 0;
    private int iStatus = 0;
    private boolean bOnlyControl = false;
    private int iServices = 0;
    private int fDebug;


    private int az_id = 0;
    private int de_id = 0;
    private int ut_id = 0;
    private double br_id = 0;
    private String az_nome = "";
    private String az_email = "";
    private String ut_nome = "";
    private String ut_cf = "";
    private String ut_email = "";
    private String UserInfo = "";
    private int iTheme = 0;
    private ProgressDialog progressDialog = null;

    private MCrypt mCrypt;

    int MSG_TIME = 5000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controllo_ingressi);
        ctx = this;
        mactivity = this;
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);
        mCrypt = new MCrypt();
        msgProgress = findViewById(R.id.caccessiProgress);
        tv = findViewById(R.id.title_caccessi);
        btnOk = findViewById(R.id.accessiButton);
        btnExit = findViewById(R.id.accessiExit);
        msgProgress.setVisibility(View.INVISIBLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fAdmin = extras.getInt("fAdmin",0);
            fDebug = extras.getInt("fDebug",0);
            iStatus = extras.getInt("iStatus",0);
            iServices = extras.getInt("iServices", 0);
            bOnlyControl = extras.getBoolean("bOnlyControl", false);
            az_nome = extras.getString("nameEnteStr","");
            az_email = extras.getString("emailEnteStr","");
            de_id = extras.getInt("userIDAdmin", 0);
            az_id = extras.getInt("iIdEnte", 0);
            br_id = extras.getDouble("iIdTag", 0);
            iTheme = extras.getInt("iTheme", 1);
        }

        btnOk.setVisibility(View.INVISIBLE);
        btnExit.setVisibility(View.INVISIBLE);
        if(fAdmin < 3 && fAdmin != 1) {
            if(fAdmin == 0)
                dispMsg(getString(R.string.need_login_str));
            else
                dispMsg(getString(R.string.reserved_admin_str));
        } else if(!enteDesc.checkInternetConnection()) {
            dispMsg(getString(R.string.warning_net_str));
        } else {

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentList;
                    Bundle bundle = new Bundle();
                    bundle.putInt("fAdmin",fAdmin);
                    bundle.putInt("fDebug",fDebug);
                    bundle.putInt("userIDAdmin",0);
                    bundle.putInt("iTheme",iTheme);
                    bundle.putInt("iIdEnte", az_id);
                    bundle.putInt("iIdUser", ut_id);
                    bundle.putString("nameEnteStr", az_nome);
                    bundle.putString("nameUserStr", ut_nome);
                    intentList = new Intent(ctx, ListMovimentiActivity.class);
                    intentList.putExtras(bundle);
                    startActivity(intentList);
                }
            });

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            getUserWithUID();
        }

    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void dispMsg(String mess) {
        String info = getString(R.string.info_str);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(info);
        alertDialogBuilder.setMessage(mess);
        alertDialogBuilder.setPositiveButton(getString(R.string.exit_str),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                finish();
            }
        });
        alertDialogBuilder.show();
    }

    private void newUser(String mess) {
        String info = getString(R.string.info_str);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(info);
        alertDialogBuilder.setMessage(mess);
        alertDialogBuilder.setPositiveButton(getString(R.string.str_yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                Bundle bundle = new Bundle();
                Intent intentNewUser;
                bundle.putInt("fAdmin",fAdmin);
                bundle.putInt("fDebug",fDebug);
                bundle.putInt("userIDAdmin", de_id);
                bundle.putInt("iIdEnte", az_id);
                bundle.putInt("iTheme", iTheme);
                bundle.putDouble("br_id", br_id);
                intentNewUser = new Intent(ctx, InsertUserActivity.class);
                intentNewUser.putExtras(bundle);
                startActivity(intentNewUser);
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.exit_str),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                finish();
            }
        });
        alertDialogBuilder.show();
    }

    private void getUserWithUID() {
        new AsyncTask<Void, Void, Void>() {
            int success = 0;
            int subcode = 0;
            String errstr = "";
            int iEncrypt = 0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ut_id = 0;
                progressDialog = ProgressDialog.show(ControlloIngressiActivity.this, getString(R.string.check_user_str), getString(R.string.wait_str), false, false);
            }
            @Override
            protected Void doInBackground(Void... params) {

                PostRequestToHttp ph = new PostRequestToHttp();
                HashMap<String, String> dataToSend = new HashMap<>();
                String tk = "none";
                MCrypt crypt = new MCrypt();
                iEncrypt = 1;
                try {
                    tk = MCrypt.bytesToHex(crypt.encrypt("TOKEN_PLACEHOLDER"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dataToSend.put("enc", Integer.toString(iEncrypt));
                dataToSend.put("uidtag", Double.toString(br_id));
                dataToSend.put("tk", tk);
                String ptres = ph.PostRequestToHttp(enteDesc.getServer()+"ctrl_in_user.php", dataToSend);
                try {
                    JSONObject jsonObject = new JSONObject(ptres);
                    success = jsonObject.getInt("success");
                    subcode = jsonObject.getInt("subcode");
                    ut_id = jsonObject.getInt("idutente");
                    ut_nome = jsonObject.getString("nome");
                    ut_cf = jsonObject.getString("cf");
                    ut_email = jsonObject.getString("email");
                    errstr = jsonObject.getString("errstr");
                } catch (JSONException je) {
                    subcode = MyDefs.ERR_JSON;
                    je.printStackTrace();
                    errstr = je.getMessage() + "," + ptres;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // below API 17
                } else {
                    // API 17+ ONLY
                    if (isDestroyed()) return; //activity is not available anymore
                }
                progressDialog.dismiss();
                boolean fSalva = true;
                if(success > 0) {
                    if(bOnlyControl) {
                        UserInfo = getString(R.string.tag_connect_user) +
                        "\n\n" + ut_nome + "\n" +
                        ut_cf + "\n" +
                        ut_email;
                        tv.setText(UserInfo);
                        if(fAdmin == 1 && (iServices & MyDefs.SERVIZIO_PAGAMENTI) > 0)
                            getCredit();
                    } else {
                        if(!ut_cf.isEmpty()) {
                            if(ut_cf.contains(MyDefs.CASSA_CF)) {
                                fSalva = false;
                                if((iServices & MyDefs.SERVIZIO_PAGAMENTI) > 0 || iStatus == MyDefs.STATO_PAGAMENTI) {
                                    vaiAllaCassa(MyDefs.CASSA_USER_PAY_ONLY_CASH);
                                }
                            }
                        } else {
                            fSalva = false;
                        }
                        if(fSalva)
                            salvaAccesso();
                    }
                } else {
                    String strInfo = getString(R.string.check_nfc_str) + ":\n";
                    switch (subcode) {
                        case MyDefs.ERR_TOKEN_ERRATO:
                            strInfo += getString(R.string.err_token);
                            break;
                        case MyDefs.ERR_CONNESSIONE_DB:
                            strInfo += getString(R.string.err_conn_db);
                            break;
                        case MyDefs.ERR_METODO_HTTP:
                            strInfo += getString(R.string.err_metodo);
                            break;
                        case MyDefs.ERR_RECORD_NON_PRESENTE:
                            strInfo += getString(R.string.err_utente_non_trovato);
                            break;
                        case MyDefs.ERR_RECORD_PRESENTE:
                            strInfo += getString(R.string.err_utente_presente);
                            break;
                        case MyDefs.ERR_JSON:
                            strInfo += getString(R.string.err_json);
                            break;
                        case MyDefs.ERR_EXCEPTION:
                            strInfo += getString(R.string.err_exception);
                            break;
                    }
                    if(subcode == MyDefs.ERR_RECORD_NON_PRESENTE) {
                        if(bOnlyControl) {
                            strInfo = getString( R.string.tag_not_connect_user);
                            tv.setText(strInfo);
                        } else if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_USER)) {
                            strInfo += "\n\n"+getString(R.string.tag_and_user);
                            newUser(strInfo);
                        } else {
                            dispMsg(strInfo);
                        }
                    } else
                        dispMsg(strInfo);
                }
            }
        }.execute();
    }

    private void getCredit() {
        new AsyncTask<Integer, Void, Void>() {
            double total = 0;
            String causeStr = "";
            int iCountItem = 0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(ControlloIngressiActivity.this, getString(R.string.cassa_status_str), getString(R.string.wait_str), false, false);

            }

            @Override
            protected Void doInBackground(Integer... params) {

                OkHttpClient httpClient = enteDesc.getHttpClient();
                String urlr = enteDesc.getServer()+"ctrl_in_get_cassa.php?id1="+0+"&id2="+az_id+"&id3="+ut_id;
                Request request = new Request.Builder().url(urlr).build();
                try {
                    Response response = httpClient.newCall(request).execute();
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        total = jsonObject.getDouble("cr_total");
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    causeStr = e.getMessage();
                } catch (JSONException je) {
                    je.printStackTrace();
                    causeStr = je.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    causeStr = e.getMessage();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // below API 17
                } else {
                    // API 17+ ONLY
                    if (isDestroyed()) return; //activity is not available anymore
                }
                progressDialog.dismiss();
                if (causeStr.isEmpty())
                    UserInfo += "\n\n"+getString(R.string.cassa_totale_str)+": \n" + total + " " + getString(R.string.cassa_euro_str);
                else
                    UserInfo += "\n\n"+getString(R.string.cassa_totale_str)+": \n" + getString(R.string.error_in_str) + causeStr;
                tv.setText(UserInfo);
                btnOk.setVisibility(View.VISIBLE);
                btnExit.setVisibility(View.VISIBLE);
            }
        }.execute();

    }

    private void salvaAccesso() {
        new AsyncTask<Void, Void, Void>() {
            String invalidStr = "";
            int success = 0;
            int subcode = 0;
            String errstr = "";
            int iEncrypt = 0;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String dialogHeader = getString(R.string.save_input_str)+": "+ut_nome;
                progressDialog = ProgressDialog.show(ControlloIngressiActivity.this, dialogHeader, getString(R.string.wait_str), false, false);
            }
            @Override
            protected Void doInBackground(Void... params) {
                PostRequestToHttp ph = new PostRequestToHttp();
                HashMap<String, String> dataToSend = new HashMap<>();
                MCrypt crypt = new MCrypt();
                MyCalendar mCalendar = new MyCalendar(ctx);
                int iDate = mCalendar.getIntDate(mCalendar.getDay(), mCalendar.getMonth(),mCalendar.getYear());
                int iHour = mCalendar.getHour();
                int iMin = mCalendar.getMinute();
                String tk = "none";
                iEncrypt = 1;
                try {
                    tk = MCrypt.bytesToHex(crypt.encrypt("TOKEN_PLACEHOLDER"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dataToSend.put("enc", Integer.toString(iEncrypt));
                dataToSend.put("id_az", Integer.toString(az_id));
                dataToSend.put("id_de", Integer.toString(de_id));
                dataToSend.put("id_ut", Integer.toString(ut_id));
                dataToSend.put("giorno", Integer.toString(iDate));
                dataToSend.put("ora", Integer.toString(iHour*100+iMin));
                dataToSend.put("tk", tk);
                String ptres = ph.PostRequestToHttp(enteDesc.getServer() + "ctrl_in_save_access.php", dataToSend);
                try {
                    JSONObject jsonObject = new JSONObject(ptres);
                    success = jsonObject.getInt("success");
                    subcode = jsonObject.getInt("subcode");
                    errstr = jsonObject.getString("errstr");
                } catch (JSONException je) {
                    subcode = MyDefs.ERR_JSON;
                    je.printStackTrace();
                    errstr = je.getMessage() + "," + ptres;
                } catch (Exception e) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // below API 17
                } else {
                    // API 17+ ONLY
                    if (isDestroyed()) return; //activity is not available anymore
                }
                progressDialog.dismiss();
                if(success > 0) {
                    if(iStatus == MyDefs.STATO_PAGAMENTI)
                        vaiAllaCassa(0);
                    else {
                        String msgHeader = az_nome + "\n\n" + ut_nome + "\n" + getString(R.string.save_input_ok_str);
                        tv.setText(msgHeader);
                        playProgress();
                    }
                } else {
                    String strInfo = getString(R.string.check_nfc_str) + ":\n";
                    switch (subcode) {
                        case MyDefs.ERR_INS_RECORD:
                            strInfo += getString(R.string.err_ins_record);
                            break;
                        case MyDefs.ERR_TOKEN_ERRATO:
                            strInfo += getString(R.string.err_token);
                            break;
                        case MyDefs.ERR_CONNESSIONE_DB:
                            strInfo += getString(R.string.err_conn_db);
                            break;
                        case MyDefs.ERR_METODO_HTTP:
                            strInfo += getString(R.string.err_metodo);
                            break;
                        case MyDefs.ERR_JSON:
                            strInfo += getString(R.string.err_json);
                            break;
                        case MyDefs.ERR_EXCEPTION:
                            strInfo += getString(R.string.err_exception);
                            break;
                    }
                    dispMsg(strInfo);
                }
            }
        }.execute();
    }

    private void playProgress() {
        msgProgress.setVisibility(View.VISIBLE);
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(msgProgress, "progress", 100);
        progressAnimator.setDuration(MSG_TIME);
        progressAnimator.start();

        // Close the activity after MSG_TIME milliseconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, MSG_TIME);
    }

    private void vaiAllaCassa(int smode) {
        Intent intentPayments;
        Bundle bundle = new Bundle();
        bundle.putInt("fAdmin",fAdmin);
        bundle.putInt("fDebug",fDebug);
        bundle.putInt("de_id",de_id);
        bundle.putInt("az_id",az_id);
        bundle.putInt("ut_id",ut_id);
        bundle.putDouble("br_id",br_id);
        bundle.putString("az_nome", az_nome);
        bundle.putString("az_email", az_email);
        bundle.putString("ut_nome", ut_nome);
        bundle.putString("ut_email",ut_email);
        bundle.putInt("uSelect",smode);
        intentPayments = new Intent(ctx, PaymentsActivity.class);
        intentPayments.putExtras(bundle);
        startActivity(intentPayments);
        finish();
    }
}
