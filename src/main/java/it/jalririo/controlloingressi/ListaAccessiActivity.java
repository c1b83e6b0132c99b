/*
 * Lets an administrator pick a start date, an end date and a start time, and optionally a
 * 16-character code, then opens EnteRemotoActivity to list accesses. onCreate fills the query
 * fields from the saved state or the launch extras, wires the date, time, code-scan and button
 * listeners, and blocks non-admins with an exit-only dialog. The date and time dialogs write into
 * shared day/month/year and hour/minute fields, which the Ok handlers check and copy into the
 * committed values. If a code is entered, an AsyncTask posts it to the server to resolve a user id
 * before the list opens; an empty code opens the list for the ente.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query parameter lives in a plain field so that onSaveInstanceState can write it and
 * dispListAccess can forward it; the dialogs and the async task change these fields directly.
 */
public class ListaAccessiActivity extends AppCompatActivity {
    /**
     * True only when onCreate receives a saved state; then the dates and time come from that
     * bundle instead of from the current date and clock.
     */
    private boolean fromOnSave = false;
    private int fAdmin = 0;
    private int fDebug;
    private int userIDReq = 0;
    private int iTheme = 0;
    /**
     * Integer forms of the start and end dates made by chosenDate.getIntDate; these are saved,
     * sent to the list screen and compared as plain numbers to order the range and limit its
     * length.
     */
    private int iDate1, iDate2;

    private Button btnOk;
    private Button btnExit;
    private CalendarView cv;
    private TimePicker tp;
    private TextView tvDate1;
    private TextView tvDate2;
    private TextView tvTime;
    private TextView tvRet;
    private MyBlinkText btext = null;

    /**
     * HourNews1/MinNews1 are a working copy that the time picker changes; HourNews/MinNews hold
     * the committed time and are copied back over the working copy when the dialog is dismissed
     * with Ignore.
     */
    private int HourNews1, MinNews1;
    private int HourNews, MinNews;
    /**
     * Months here are 0 to 11, the numbering CalendarView passes to onSelectedDayChange; the Next
     * and Prev handlers wrap at 11 and 0 on that basis.
     */
    private int DateDay1,DateMonth1,DateYear1;
    private int DateDay2,DateMonth2,DateYear2;
    /**
     * Built on the current date; besides being the reset target, it serves as the converter
     * between day/month/year, int dates and display strings.
     */
    private MyCalendar chosenDate;
    private Context ctx;
    private Activity mactivity;

    private int currDateDay,currDateMonth,currDateYear; //current date
    private int chosenDateDay,chosenDateMonth,chosenDateYear; //chosen date
    private int DateDayPeriod; // 0 for Date1, 1 for Date2

    /**
     * Set only when a failed user lookup shows its message; the text watchers clear the message
     * only while it is true, so typing after an error hides it once.
     */
    private Boolean bError = false;
    private String fiscalCodeStr = "";

    private EditText edAz;
    private EditText edCF;
    private ImageView imgCF;

    private String nameCityStr = "";
    private String nameEnteStr = "";
    private String nameUserStr = "";

    /**
     * Region, district, city, ente and services come from the launching bundle and are only
     * forwarded, except that a found user makes dispListAccess send 0 for ente and services.
     */
    private int iIdRegion = MyDefs.DEFAULT_REGION_ID;
    private int iIdDistrict = MyDefs.DEFAULT_DISTRICT_ID;
    private int iIdCity = MyDefs.DEFAULT_CITY_ID;
    private int iIdEnte = 0;
    private int iServices = 0;
    /**
     * 0 means no user filter; a nonzero value comes from the server response in getUserID.
     */
    private int iIdUser = 0;

    /**
     * Holds whichever date or time dialog was created last, so onDestroy can dismiss it.
     */
    private AlertDialog alertDialog = null;
    private ProgressDialog progressDialog = null;

    /**
     * Supplies the connectivity check and the server base address used by the lookup.
     */
    private EnteDescriptor enteDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_accessi);

        ctx = this;
        mactivity = this;
        enteDesc = new EnteDescriptor(mactivity,ctx,0);

        // A non-null bundle here means the activity is being recreated, so it takes precedence
        // over the launch extras.
        if( savedInstanceState != null ) {
            // pick parameters up from last state
            fromOnSave = true;
        }
        else {
            // On a fresh launch the intent extras are read with the same keys, so a caller uses
            // the names written in onSaveInstanceState.
            savedInstanceState = getIntent().getExtras();
        }


        if( savedInstanceState != null ) {
            fAdmin = savedInstanceState.getInt("fAdmin",0);
            fDebug = savedInstanceState.getInt("fDebug",0);
            // userIDReq is stored under the key userIDAdmin, both here and when saving and
            // forwarding.
            userIDReq = savedInstanceState.getInt("userIDAdmin",0);
            iIdRegion = savedInstanceState.getInt("iIdRegion",MyDefs.DEFAULT_REGION_ID);
            iIdDistrict = savedInstanceState.getInt("iIdDistrict",MyDefs.DEFAULT_DISTRICT_ID);
            iIdCity = savedInstanceState.getInt("iIdCity",MyDefs.DEFAULT_CITY_ID);
            iIdEnte = savedInstanceState.getInt("iIdEnte",0);
            iServices = savedInstanceState.getInt("iServices",0);

            // A bundle without iTheme yields 1, not the field's initial 0.
            iTheme = savedInstanceState.getInt("iTheme",1);

            nameEnteStr = savedInstanceState.getString("nameEnteStr","");
            nameUserStr = savedInstanceState.getString("nameUserStr","");
        }

        // A non-admin gets a dialog whose only button finishes the activity; the rest of onCreate
        // still runs and builds the screen behind it.
        if( fAdmin < MyDefs.USR_ADMIN ) {
            String msg = getString(R.string.reserved_admin_str);
            dispMsg(msg);
        }
        else {
            // The connectivity warning is shown only to admins, since non-admins already get the
            // blocking message.
            if( !enteDesc.checkInternetConnection() ) {
                String msg = getString(R.string.warning_net_str);
                dispMsg(msg);
            }
        }

        /* Recupero la data attuale */
        MyCalendar cal = new MyCalendar(ctx);
        currDateDay = cal.getDay();
        currDateMonth = cal.getMonth();
        currDateYear = cal.getYear();

        // The chosen date starts as today; both dates return to it when the date dialog is
        // dismissed with Ignore.
        chosenDateDay = currDateDay;
        chosenDateMonth = currDateMonth;
        chosenDateYear = currDateYear;
        chosenDate = new MyCalendar(ctx,chosenDateDay,chosenDateMonth,chosenDateYear); // initial date

        // When restoring, the saved int dates are split back into day, month and year; the launch
        // extras never supply dates or time, because this branch needs fromOnSave.
        if( fromOnSave ) {
            iDate1 = savedInstanceState.getInt("iDate1",0);
            iDate2 = savedInstanceState.getInt("iDate2",0);
            HourNews = savedInstanceState.getInt("HourNews",0);
            MinNews = savedInstanceState.getInt("MinNews",0);

            DateDay1 = chosenDate.getDayFromIntDate(iDate1);
            DateMonth1 = chosenDate.getMonthFromIntDate(iDate1);
            DateYear1 = chosenDate.getYearFromIntDate(iDate1);

            DateDay2 = chosenDate.getDayFromIntDate(iDate2);
            DateMonth2 = chosenDate.getMonthFromIntDate(iDate2);
            DateYear2 = chosenDate.getYearFromIntDate(iDate2);
        }
        else {
            // On a fresh launch start and end are both today, a one-day range.
            DateDay1 = chosenDateDay;
            DateMonth1 = chosenDateMonth;
            DateYear1 = chosenDateYear;
            iDate1 = chosenDate.getIntDate(DateDay1, DateMonth1, DateYear1);

            DateDay2 = chosenDateDay;
            DateMonth2 = chosenDateMonth;
            DateYear2 = chosenDateYear;
            iDate2 = chosenDate.getIntDate(DateDay2, DateMonth2, DateYear2);
        }


        DispTitle();

        edAz = (EditText)findViewById(R.id.edAz);
        edCF = (EditText)findViewById(R.id.edAccCF);
        imgCF = (ImageView)findViewById(R.id.imgCF);

        // The ente name is shown read-only; the name is only forwarded and cannot be edited here.
        edAz.setText(nameEnteStr);
        edAz.setEnabled(false);


        tvDate1 = (TextView) findViewById(R.id.tvDate1);
        tvDate2 = (TextView) findViewById(R.id.tvDate2);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvRet = (TextView) findViewById(R.id.listInfo);

        btext = new MyBlinkText(tvRet, 1500);
        btnOk = (Button) findViewById(R.id.buttonSaerchOk);
        btnExit = (Button) findViewById(R.id.buttonSaerchIgnore);

        // Shows the start and end dates in their text views before any dialog opens.
        DispDateSelected(true,1);
        DispDateSelected(false,2);

        // The time defaults to the current clock only on a fresh launch; the working copy is then
        // synced so DispTimeNews shows the committed value.
        if( !fromOnSave ) {
            HourNews = cal.getHour();
            MinNews = cal.getMinute();
        }
        HourNews1 = HourNews;
        MinNews1 = MinNews;

        DispTimeNews();

        /* ************************  Eventi ************************ */
        tvDate1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInfo();

                // DateDayPeriod tells the shared date dialog which date to edit: 0 for start, 1
                // for end.
                DateDayPeriod = 0;
                getDateNews();
            }
        });

        tvDate2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInfo();

                DateDayPeriod = 1;
                getDateNews();
            }
        });

        tvTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInfo();

                getTimeNews();
            }
        });

        edAz.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // edAz is disabled, so this watcher fires only on text set by code after the
                // listener is added.
                if( bError ) {
                    clearInfo();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edCF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if( bError ) {
                    clearInfo();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgCF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scanning needs a connection; without one only a toast is shown and nothing
                // starts.
                if( enteDesc.checkInternetConnection()) {
                    // Azzero shared preference
                    SharedPreferences sharedPreferences = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("cf", "");
                    editor.commit();

                    Bundle bundle = new Bundle();
                    // Editing is allowed only above admin level; a user exactly at USR_ADMIN gets
                    // false.
                    if (fAdmin > MyDefs.USR_ADMIN) {
                        bundle.putBoolean("bEditCF", true);
                    } else {
                        bundle.putBoolean("bEditCF", false);
                    }

                    Intent intent = new Intent(ctx, GetBarcodeActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    String msg = getString(R.string.warning_net_str);
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                }
            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInfo();

                // The code is read from edCF at click time, so a value filled in by onResume is
                // included.
                fiscalCodeStr = edCF.getText().toString();
                // An empty code skips the user lookup and opens the ente's list, forgetting any
                // user found before.
                if( fiscalCodeStr.isEmpty()) {
                    iIdUser = 0;
                    dispListAccess();
                }
                else {
                    // Uppercasing happens before validation, so only the length is checked, and
                    // the server receives the uppercased text.
                    fiscalCodeStr = fiscalCodeStr.toUpperCase(Locale.getDefault());

                    // A wrong length stops here with an inline error on edCF and no network call.
                    if( validate() ) {
                        getUserID();
                    }
                }
            }
        });


        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInfo();
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Moves any code stored under cf into edCF and clears the key, so each stored value is
        // applied only once; an empty value leaves the field untouched.
        SharedPreferences sharedPreferences = getSharedPreferences(MyDefs.MY_FILE_CF, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        fiscalCodeStr = sharedPreferences.getString("cf","");
        if( !fiscalCodeStr.isEmpty()) {
            edCF.setText(fiscalCodeStr);

            // Azzero il cf in shared preference
            editor.putString("cf", "");
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        //Preventing window leak in progress dialog
        if(progressDialog!=null){
            // Dismissing both dialogs here and nulling them is why onPostExecute in getUserID
            // returns early on a destroyed activity.
            progressDialog.dismiss();
            progressDialog=null;
        }
        if(alertDialog!=null){
            alertDialog.dismiss();
            alertDialog=null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate; the start and end dates are saved only in int
        // form and split back on restore.
        outState.putInt("fAdmin", fAdmin);
        outState.putInt("fDebug", fDebug);
        outState.putInt("userIDAdmin", userIDReq);
        outState.putInt("iIdRegion", iIdRegion);
        outState.putInt("iIdDistrict", iIdDistrict);
        outState.putInt("iIdCity", iIdCity);
        outState.putInt("iIdEnte", iIdEnte);
        outState.putInt("iServices", iServices);
        outState.putInt("iTheme", iTheme);
        outState.putString("nameEnteStr", nameEnteStr);
        outState.putString("nameUserStr", nameUserStr);
        outState.putInt("iDate1", iDate1);
        outState.putInt("iDate2", iDate2);
        outState.putInt("HourNews", HourNews);
        outState.putInt("MinNews", MinNews);
        super.onSaveInstanceState(outState);
    }

    /**
     * Accepts a code only of exactly 16 characters and sets or clears the inline error on edCF to
     * match; an empty code never reaches here.
     */
    private boolean validate() {
        boolean bret = true;

        if( fiscalCodeStr.length() != 16) {
            String errmsg = getString(R.string.err_fiscal_code_str);
            edCF.setError(errmsg);
            bret = false;
        } else {
            edCF.setError(null);
        }

        return(bret);
    }


    /**
     * Builds the bundle for EnteRemotoActivity and starts it; this activity stays on the back
     * stack under the list.
     */
    private void dispListAccess() {
        int ienteGet = iIdEnte;
        int iservGet = iServices;

        // With a user found, ente and services are sent as 0 so the user id is the only nonzero
        // one among these filters; the fields themselves keep their values.
        if( iIdUser > 0 ) {
            ienteGet = 0;
            iservGet = 0;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("fAdmin",fAdmin);
        bundle.putInt("fDebug", fDebug);
        bundle.putInt("userIDAdmin", userIDReq);
        bundle.putInt("iTheme", iTheme);

        bundle.putInt("iDate1", iDate1);
        bundle.putInt("iDate2",iDate2);
        bundle.putInt("iIdUser", iIdUser);
        bundle.putInt("iIdRegion", iIdRegion);
        bundle.putInt("iIdDistrict", iIdDistrict);
        bundle.putInt("iIdCity", iIdCity);
        bundle.putInt("iIdEnte", ienteGet);
        bundle.putInt("iServices", iservGet);
        // Tells EnteRemotoActivity to run the access-list request, with grid layout 0 and an empty
        // search string.
        bundle.putInt("iDAppToExecute", MyDefs.REQ_LIST_ACCESSES);
        bundle.putInt("iGridLayout",0);
        bundle.putString("nameCityStr",nameCityStr);
        bundle.putString("nameEnteStr",nameEnteStr);
        bundle.putString("nameUserStr",nameUserStr);
        bundle.putString("searchStr","");

        Intent intent = new Intent(ListaAccessiActivity.this,EnteRemotoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    } /* dispListAccess */

    /**
     * Opens a non-cancelable calendar dialog for the date chosen by DateDayPeriod, starting from
     * that date's current value. The calendar writes the selection straight into the fields; Ok
     * then enforces the range rules, and Ignore resets both dates to the initial date.
     */
    private void getDateNews() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        View dialogView = null;
        Button btnPeriodOk = null; // Seleziona
        Button btnPeriodNext = null; // Avanti +1
        Button btnPeriodPrev = null; // Avanti -1
        Button btnPeriodIgn = null; // Ignora


        // These defaults are always replaced, because both branches below assign all three values.
        int DateDayPer = 1;
        int DateMonthPer = 1;
        int DateYearPer = 2019;
        if( DateDayPeriod == 0 ) {
            DateDayPer = DateDay1;
            DateMonthPer = DateMonth1;
            DateYearPer = DateYear1;
        }
        else {
            DateDayPer = DateDay2;
            DateMonthPer = DateMonth2;
            DateYearPer = DateYear2;
        }

        // On versions above KitKat the layout has no Next and Prev buttons, so those variables
        // stay null and their listeners are skipped below.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ) {
            dialogView = inflater.inflate(R.layout.insert1_period_layout, null);
            cv = (CalendarView) dialogView.findViewById(R.id.calendarViewPer1);

            btnPeriodOk = (Button) dialogView.findViewById(R.id.btnPeriod2Ok1);
            btnPeriodOk.setText(R.string.select_str);

            btnPeriodIgn = (Button) dialogView.findViewById(R.id.btnPeriod2Ign1);
        }
        else {
            dialogView = inflater.inflate(R.layout.insert2_period_layout, null);
            cv = (CalendarView) dialogView.findViewById(R.id.calendarViewPer);

            btnPeriodOk = (Button) dialogView.findViewById(R.id.btnPeriod2Ok);
            btnPeriodOk.setText(R.string.select_str);

            btnPeriodNext = (Button) dialogView.findViewById(R.id.btnPeriodNext);
            btnPeriodPrev = (Button) dialogView.findViewById(R.id.btnPeriodPrev);
            btnPeriodIgn = (Button) dialogView.findViewById(R.id.btnPeriod2Ign);
        }

        // Not cancelable, so the dialog closes only through Ok or Ignore, and each of them leaves
        // the dates in a displayed, consistent state.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);

        //setup a chosenDate
        MyCalendar mycal = new MyCalendar(ctx, DateDayPer, DateMonthPer, DateYearPer);
        //get date in milliseconds, and convert into long
        long dateInMillis = mycal.getTimeInMillis();

        //set the date on calander and get date changed data
        cv.setDate(dateInMillis, true, true);
        alertDialog = dialogBuilder.create();

        // Each tap changes the fields and the int date at once, before Ok; the text views are not
        // refreshed until a button is pressed.
        cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {

                if( DateDayPeriod == 0 ) {
                    DateDay1 = dayOfMonth;
                    DateMonth1 = month;
                    DateYear1 = year;
                    iDate1 = chosenDate.getIntDate(DateDay1,DateMonth1,DateYear1);
                }
                else {
                    DateDay2 = dayOfMonth;
                    DateMonth2 = month;
                    DateYear2 = year;
                    iDate2 = chosenDate.getIntDate(DateDay2,DateMonth2,DateYear2);
                }
            }
        });

        // Only the older layout has this button.
        if( btnPeriodNext != null ) {
            btnPeriodNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // move to the first day of the next month

                    int monthPer;
                    int yearPer;
                    int dayLocal = 1;
                    if (DateDayPeriod == 0) {
                        monthPer = DateMonth1;
                        yearPer = DateYear1;
                    } else {
                        monthPer = DateMonth2;
                        yearPer = DateYear2;
                    }

                    // Example: month 11 of year Y becomes month 0 of Y+1, day 1; at DATE_MAX_YEAR
                    // the month stays 11, so the date moves to day 1 of that same month.
                    if (monthPer >= 11) {
                        if (yearPer < MyDefs.DATE_MAX_YEAR) {
                            yearPer++;
                            monthPer = 0;
                        }
                    } else {
                        monthPer++;
                    }

                    // The calendar is moved by hand because setDate does not go through the
                    // listener above, so the fields are assigned just below.
                    MyCalendar mycal = new MyCalendar(ctx, dayLocal, monthPer, yearPer);
                    //get date in milliseconds, and convert into long
                    long dateInMillis = mycal.getTimeInMillis();
                    //set the date on calander and get date changed data
                    cv.setDate(dateInMillis, true, true);

                    if (DateDayPeriod == 0) {
                        DateDay1 = dayLocal;
                        DateMonth1 = monthPer;
                        DateYear1 = yearPer;
                        iDate1 = chosenDate.getIntDate(DateDay1, DateMonth1, DateYear1);

                        // The new date is shown at once, unlike a tap on the calendar.
                        DispDateSelected(true, 30);
                    } else {
                        DateDay2 = dayLocal;
                        DateMonth2 = monthPer;
                        DateYear2 = yearPer;
                        iDate2 = chosenDate.getIntDate(DateDay2, DateMonth2, DateYear2);

                        DispDateSelected(false, 40);
                    }
                }
            });

        } //  if( btnPeriodNext != null ) {

        if( btnPeriodPrev != null ) {
            btnPeriodPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // move to the previous month, not before the current day

                    int monthPer;
                    int yearPer;
                    int dayLocal = 1;
                    if (DateDayPeriod == 0) {
                        monthPer = DateMonth1;
                        yearPer = DateYear1;
                    } else {
                        monthPer = DateMonth2;
                        yearPer = DateYear2;
                    }
                    // Example: month 0 of year Y becomes month 11 of Y-1; when Y is not above
                    // DATE_DEFAULT_YEAR the month stays 0.
                    if (monthPer <= 0) {
                        if (yearPer > MyDefs.DATE_DEFAULT_YEAR) {
                            monthPer = 11;
                            yearPer--;
                        }
                    } else {
                        monthPer--;
                    }
                    // Example: if today is day 15 of month 5 in the current year, stepping back
                    // into month 5 lands on day 15 rather than day 1; other months use day 1.
                    if( monthPer == currDateMonth ) {
                        if( yearPer == currDateYear ) {
                            if( dayLocal < currDateDay) {
                                dayLocal = currDateDay;
                            }
                        }
                    }

                    MyCalendar mycal = new MyCalendar(ctx, dayLocal, monthPer, yearPer);
                    //get date in milliseconds, and convert into long
                    long dateInMillis = mycal.getTimeInMillis();
                    //set the date on calander and get date changed data
                    cv.setDate(dateInMillis, true, true);

                    if (DateDayPeriod == 0) {
                        DateDay1 = dayLocal;
                        DateMonth1 = monthPer;
                        DateYear1 = yearPer;
                        iDate1 = chosenDate.getIntDate(DateDay1, DateMonth1, DateYear1);

                        DispDateSelected(true, 10);
                    } else {
                        DateDay2 = dayLocal;
                        DateMonth2 = monthPer;
                        DateYear2 = yearPer;
                        iDate2 = chosenDate.getIntDate(DateDay2, DateMonth2, DateYear2);

                        DispDateSelected(false, 20);
                    }


                }
            });

        } //  if( btnPeriodPrev != null ) {



        // Confirms the date already in the fields, recomputes its int form and applies the range
        // rules; the fields were set by the calendar, Next or Prev.
        btnPeriodOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertDialog.cancel();
                int monthPer;
                int yearPer;
                int dayPer;
                if (DateDayPeriod == 0) {
                    dayPer = DateDay1;
                    monthPer = DateMonth1;
                    yearPer = DateYear1;
                } else {
                    dayPer = DateDay2;
                    monthPer = DateMonth2;
                    yearPer = DateYear2;
                }

                // Editing the start date moves the end date when needed, because the start date is
                // the anchor.
                if( DateDayPeriod == 0 ) {

                    DateDay1 = dayPer;
                    DateMonth1 = monthPer;
                    DateYear1 = yearPer;
                    iDate1 = chosenDate.getIntDate(DateDay1,DateMonth1,DateYear1);

                    DispDateSelected(true, 50);


                    // The end date's int form is recomputed from its fields so the comparison
                    // below uses current values.
                    iDate2 = chosenDate.getIntDate(DateDay2,DateMonth2,DateYear2);

                    // An end before the new start is silently pulled to the start, giving a
                    // one-day range.
                    if( iDate2 < iDate1 ) {
                        DateDay2 = DateDay1;
                        DateMonth2 = DateMonth1;
                        DateYear2 = DateYear1;
                        iDate2 = iDate1;

                        DispDateSelected(false,60);
                    }
                    else if(( iDate2 - iDate1 ) > MyDefs.MAX_ACC_DISP_PERIOD ) {
                        String msgError = getString(R.string.period_news_error_str);
                        Toast.makeText(ctx, msgError, Toast.LENGTH_SHORT).show();
                        DateDay2 = DateDay1;
                        DateMonth2 = DateMonth1;
                        DateYear2 = DateYear1;
                        iDate2 = iDate1;

                        DispDateSelected(false,78);
                    }

                }
                else {

                    DateDay2 = dayPer;
                    DateMonth2 = monthPer;
                    DateYear2 = yearPer;
                    iDate2 = chosenDate.getIntDate(DateDay2, DateMonth2, DateYear2);

                    // Editing the end date never moves the start; a range longer than
                    // MAX_ACC_DISP_PERIOD resets the end to the start.
                    if( ( iDate2 - iDate1 ) > MyDefs.MAX_ACC_DISP_PERIOD ) {
                        String msgError = getString(R.string.period_news_error_str);
                        Toast.makeText(ctx, msgError, Toast.LENGTH_SHORT).show();
                        DateDay2 = DateDay1;
                        DateMonth2 = DateMonth1;
                        DateYear2 = DateYear1;
                        iDate2 = iDate1;
                    }
                    else if( iDate1 > iDate2 ) {
                        String msgError = getString(R.string.day2_error_str);
                        Toast.makeText(ctx,msgError,Toast.LENGTH_SHORT).show();
                        DateDay2 = DateDay1;
                        DateMonth2 = DateMonth1;
                        DateYear2 = DateYear1;
                        iDate2 = iDate1;
                    }

                    DispDateSelected(false,70);
                }
            }
        });

        // Resets both dates to the initial date, whichever one was being edited, which undoes any
        // taps made while the dialog was open.
        btnPeriodIgn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertDialog.cancel();

                DateDay1 = chosenDateDay;
                DateMonth1 = chosenDateMonth;
                DateYear1 = chosenDateYear;
                iDate1 = chosenDate.getIntDate(DateDay1,DateMonth1,DateYear1);

                DispDateSelected(true, 80);

                DateDay2 = chosenDateDay;
                DateMonth2 = chosenDateMonth;
                DateYear2 = chosenDateYear;
                iDate2 = iDate1;

                DispDateSelected(false,90);
            }
        });

        alertDialog.show();
    }  //private void getDateNews() {

    /**
     * Opens a non-cancelable 24-hour time picker set to the committed time; changes go to the
     * working copy, Ok commits them and Ignore reverts them.
     */
    private void getTimeNews() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.insert_time_layout,null);

        tp = (TimePicker)dialogView.findViewById(R.id.timePickerNews);
        tp.setIs24HourView(true);

        final Button btnTimeOk = (Button) dialogView.findViewById(R.id.btnTimeNewsOk);
        final Button btnTimeIgn = (Button) dialogView.findViewById(R.id.btnTimeNewsIgn);

        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);

        // setHour and setMinute exist only from API 23 (M), so older devices use the earlier
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tp.setCurrentHour(HourNews);
            tp.setCurrentMinute(MinNews);
        }
        else {
            tp.setHour(HourNews);
            tp.setMinute(MinNews);
        }

        alertDialog = dialogBuilder.create();

        // Only the working copy changes here, so closing with Ignore leaves the committed time as
        // it was.
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                HourNews1 = hour;
                MinNews1 = minute;

            }
        });


        // Commits the working copy, so the next save or restore uses the new time.
        btnTimeOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertDialog.cancel();

                HourNews = HourNews1;
                MinNews = MinNews1;
                DispTimeNews();
            }
        });

        // Copies the committed time back over the working copy before redrawing, so the label
        // shows the old time again.
        btnTimeIgn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                alertDialog.cancel();

                HourNews1 = HourNews;
                MinNews1 = MinNews;
                DispTimeNews();

            }
        });
        alertDialog.show();
    } // private void getTimeNews() {


    /**
     * Shows the working copy with two-digit fields, for example hour 9 and minute 5 as 09:05;
     * after Ok or Ignore the working copy equals the committed time.
     */
    private void DispTimeNews() {
        String format = getString(R.string.start_time_str) + ": \t" +
                String.format(Locale.getDefault(),"%02d",HourNews1) + ":" +
                String.format(Locale.getDefault(),"%02d",MinNews1);
        tvTime.setText(format);

    }

    private void DispTitle() {
        String titleActivity = getString(R.string.list_access_str);
        titleActivity = titleActivity.toUpperCase(Locale.getDefault());
        setTitle(titleActivity);
    }

    /**
     * Hides the lookup error line and resets bError, so the text watchers stop clearing until the
     * next failure; every click handler calls it first.
     */
    private void clearInfo() {
        bError = false;
        tvRet.setText("");
        if( btext != null ) {
            btext.blinkStop();
        }
        tvRet.setVisibility(View.GONE);
    }

    /**
     * get1 picks the start-date or end-date text view and fields, and the label is built from a
     * prefix string plus the date as formatted by chosenDate.
     */
    private void DispDateSelected(boolean get1,int info) {
        TextView tv;
        int DateDay;
        int DateMonth;
        int DateYear;
        String infoDate = "";
        if( get1 ) {
            tv = tvDate1;
            DateDay = DateDay1;
            DateMonth = DateMonth1;
            DateYear = DateYear1;
            infoDate = getString(R.string.start_date_str);
        }
        else {
            tv = tvDate2;
            DateDay = DateDay2;
            DateMonth = DateMonth2;
            DateYear = DateYear2;
            infoDate = getString(R.string.end_date_str);
        }

        String format = infoDate + ": \t";
        format = format + chosenDate.getFormattedDateStr(true,DateDay,DateMonth,DateYear,3);
        tv.setText(format);
    } // private void DispDateSelected(boolean get1) {

    /**
     * Shows a themed dialog whose only button closes it and finishes the activity, so every
     * message sent through here ends the screen.
     */
    private void dispMsg(String msg) {
        String title = getString(R.string.info_str);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx,R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setMessage(msg);

        String positiveText = getString(R.string.exit_str);
        builder.setPositiveButton(positiveText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // positive button logic
                    dialog.cancel();
                    ((ListaAccessiActivity) ctx).finish();
                }
            }
        );

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resolves the entered code to a user id on a background thread, then opens the list on
     * success or shows a message on the screen otherwise. The progress dialog is shown before the
     * request and dismissed when it finishes, unless the activity is gone by then.
     */
    private void getUserID() {
        class getUserIDAsync extends AsyncTask<Void, Void, Void> {

            /**
             * bUserOk starts true and becomes false only when success is 0 or less.
             */
            boolean bUserOk = true;
            String debugStr = "";
            String invalidStr = "";
            String errstr = "";

            int idutente = 0;
            int success = 0;
            int subcode = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                String wtitle = getString(R.string.check_user_str);
                String wmsg = getString(R.string.wait_str);
                // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(ListaAccessiActivity.this, wtitle, wmsg, false, false);

            }

            @Override
            protected Void doInBackground(Void... params) {

                // The script name is appended to the server base address from enteDesc.
                String urlToExec = "ctrl_in_get_user_id.php";
                PostRequestToHttp rh = new PostRequestToHttp();
                HashMap<String, String> postDataParams = new HashMap<String, String>();

                String tokenStr = "none";
                // If encryption fails below, the plain code stays in the request.
                String fiscalCodeKey = fiscalCodeStr;

                int iEncrypt = 0;
                MCrypt mcrypt = new MCrypt();
                try {
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("YOUR_API_TOKEN"));
                    fiscalCodeKey = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                }
                catch(Exception e) {
                    e.printStackTrace();
                    fiscalCodeKey = "";
                }
                // The request always goes out with enc set to 1.
                iEncrypt = 1;
                try {
                    tokenStr = MCrypt.bytesToHex(mcrypt.encrypt("YOUR_API_TOKEN"));
                    fiscalCodeKey = MCrypt.bytesToHex(mcrypt.encrypt(fiscalCodeStr));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // The server receives three fields: enc, tk for the encrypted token and u for the
                // encrypted code, both hex-encoded.
                postDataParams.put("enc", Integer.toString(iEncrypt));
                postDataParams.put("tk",tokenStr);
                postDataParams.put("u",fiscalCodeKey);

                // The post runs here on the background thread; its raw text is parsed as JSON
                // below.
                String rawJsonStr = rh.PostRequestToHttp(enteDesc.getServer() + urlToExec, postDataParams);
                JSONObject json;

                // Fields are read in order, so a missing key throws after the earlier ones are
                // set; if success was not read it stays 0 and the lookup counts as failed.
                try {
                    json = new JSONObject(rawJsonStr);
                    success = json.getInt("success");
                    subcode = json.getInt("subcode");

                    // These activity fields are written on the background thread. An empty
                    // fiscal code on a later Ok resets iIdUser to 0.
                    iIdUser = json.getInt("idutente");
                    nameUserStr = json.getString("nome");

                } catch (JSONException e) {
                    // The raw response is kept in errstr next to the parser message.
                    subcode = MyDefs.ERR_JSON;
                    e.printStackTrace();
                    errstr = e.getMessage() + "," + rawJsonStr;
                } catch( Exception e ) {
                    subcode = MyDefs.ERR_EXCEPTION;
                    e.printStackTrace();
                    errstr = e.getMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // isDestroyed is available from API 17 (JELLY_BEAN_MR1); on a destroyed activity
                // onDestroy has already dismissed and nulled progressDialog, so the dismiss below
                // would fail.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
                    return;
                }

                progressDialog.dismiss();

                // success > 0 => user found
                if( success <= 0 ) {
                    bUserOk = false;

                    // Each known subcode picks a message; only the not-found and
                    // database-connection cases also fill invalidStr, the text that reaches the
                    // screen, and an unknown subcode leaves both empty.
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
                }

                // On success the list opens with the iIdUser and nameUserStr just read.
                if( bUserOk ) {
                    dispListAccess();
                } else {
                    String msgError = getString(R.string.check_user_str);
                    // The shown error is the check-user title, followed by the detail text only
                    // when the subcode supplied one.
                    if( !invalidStr.isEmpty() ) {
                        msgError = msgError + "," + invalidStr;
                    }
                    tvRet.setText(msgError);
                    tvRet.setVisibility(View.VISIBLE);
                    // bError is set only when btext exists, so the text watchers' auto-clear
                    // depends on it.
                    if( btext != null ) {
                        bError = true;
                        btext.blinkStart();
                    }
                }

            }
        }

        // A new task instance runs for each Ok press, since an AsyncTask can run only once.
        getUserIDAsync rs = new getUserIDAsync();
        rs.execute();

    } /*  private void getUserID() */

}
