/*
 * Lets the user pick one day, or a start and an end day, and then hands the choice to
 * EnteRemotoActivity for listing. onCreate copies identifiers from the launching intent, sets both
 * ends of the range to today and wires the date labels to getDate. getDate opens a modal calendar
 * dialog that edits either the start fields or the end fields, as chosen by DateDayPeriod.
 * DispDateSelected rebuilds a label from those shared fields after each change, and the OK button
 * sends the int forms iDateInit and iDateEnd. A positive iIdUser turns on the end date and range
 * mode; otherwise only a single day is picked.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ListMovimentiActivity extends AppCompatActivity {
    private Context ctx;
    private Activity mactivity;
    /**
     * fAdmin, fDebug, userIDAdmin and iTheme are only read from the intent here and are passed on
     * unchanged when OK is clicked.
     */
    private int fAdmin = 0;
    private int fDebug;
    private int userIDAdmin = 0;
    private int iTheme=0;
    /**
     * The region, district and city ids fall back to the MyDefs defaults when the intent lacks
     * them, and they are forwarded untouched.
     */
    private int iIdRegion = MyDefs.DEFAULT_REGION_ID;
    private int iIdDistrict = MyDefs.DEFAULT_DISTRICT_ID;
    private int iIdCity = MyDefs.DEFAULT_CITY_ID;
    private int iIdEnte = 0;
    private int iIdUser = 0;
    private String nameEnteStr = "";
    private String nameUserStr = "";
    private AlertDialog alertDialog = null;
    /**
     * Holds 0 while the start date is being edited and 1 for the end date. The label clicks set it
     * before getDate runs, and every dialog listener reads it to decide which fields to change.
     */
    private int DateDayPeriod;
    /**
     * Months are zero-based, as CalendarView reports them, so 0 is January and 11 is December.
     */
    private int DateDayInit, DateMonthInit, DateYearInit;
    private int DateDayEnd, DateMonthEnd, DateYearEnd;
    /**
     * Today's date, captured once at creation. Prev uses it to land on today rather than on the
     * 1st when it steps into the current month.
     */
    private int currDateDay, currDateMonth, currDateYear;
    /**
     * A second copy of today's date, which Ignore restores to both ends of the range.
     */
    private int chosenDateDay, chosenDateMonth, chosenDateYear;
    /**
     * Each int form comes from getIntDate and is updated whenever its split fields change. The
     * code compares them as ints to tell which end is later.
     */
    private int iDateInit, iDateEnd;
    private MyCalendar chosenDate;
    private TextView tvDateInit, tvDateEnd, tvEnte, tvUtente;
    private Button btnOk, btnExit;
    /**
     * Reassigned by each getDate call, so the listeners always drive the calendar in the dialog
     * that is currently open.
     */
    private CalendarView cv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_movimenti);
        ctx = this;
        mactivity = this;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            fAdmin = b.getInt("fAdmin", 0);
            fDebug = b.getInt("fDebug", 0);
            userIDAdmin = b.getInt("userIDAdmin", 0);
            iTheme = b.getInt("iTheme", 1);
            iIdRegion = b.getInt("iIdRegion", MyDefs.DEFAULT_REGION_ID);
            iIdDistrict = b.getInt("iIdDistrict", MyDefs.DEFAULT_DISTRICT_ID);
            iIdCity = b.getInt("iIdCity", MyDefs.DEFAULT_CITY_ID);
            iIdEnte = b.getInt("iIdEnte", 0);
            iIdUser = b.getInt("iIdUser", 0);
            nameEnteStr = b.getString("nameEnteStr", "");
            nameUserStr = b.getString("nameUserStr", "");
        }
        // Without an ente id there is nothing to list, so the activity closes. finish() does not
        // return, so the setup below still runs.
        if (iIdEnte <= 0) finish();

        tvDateInit = (TextView) findViewById(R.id.tvMovDateInit);
        tvDateInit.setTextColor(Color.BLUE);
        tvDateEnd = (TextView) findViewById(R.id.tvMovDateEnd);
        tvDateEnd.setTextColor(Color.RED);
        tvEnte = (TextView) findViewById(R.id.tvMovEnte);
        tvUtente = (TextView) findViewById(R.id.tvMovUtente);
        btnOk = (Button) findViewById(R.id.buttonMovOk);
        btnExit = (Button) findViewById(R.id.buttonMovIgnore);
        tvEnte.setText(nameEnteStr);
        tvUtente.setText(nameUserStr);
        // In single-day mode no user applies, so the user label is hidden.
        if (iIdUser <= 0) tvUtente.setVisibility(View.INVISIBLE);

        MyCalendar dateNow = new MyCalendar(ctx);
        currDateDay = dateNow.getDay();
        currDateMonth = dateNow.getMonth();
        currDateYear = dateNow.getYear();
        chosenDateDay = currDateDay;
        chosenDateMonth = currDateMonth;
        chosenDateYear = currDateYear;
        // Used only as a helper for getIntDate and for date formatting; its own date is never read
        // back.
        chosenDate = new MyCalendar(ctx, chosenDateDay, chosenDateMonth, chosenDateYear);
        DateDayInit = chosenDateDay;
        DateMonthInit = chosenDateMonth;
        DateYearInit = chosenDateYear;
        iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
        DateDayEnd = chosenDateDay;
        DateMonthEnd = chosenDateMonth;
        DateYearEnd = chosenDateYear;
        iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);

        // The start label is always filled in. The end label is filled in only in range mode and
        // is hidden otherwise.
        DispDateSelected(true, 1);
        if(iIdUser > 0) DispDateSelected(false, 2);
        else tvDateEnd.setVisibility(View.INVISIBLE);

        DispTitle();

        // Both labels open the same dialog; the flag set first tells it which end of the range to
        // edit.
        tvDateInit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateDayPeriod = 0;
                getDate();
            }
        });
        tvDateEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateDayPeriod = 1;
                getDate();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Makes sure the range is never sent reversed; an end before the start collapses
                // onto the start.
                if(iDateInit>iDateEnd) iDateEnd=iDateInit;
                // The incoming extras bundle is reused, so any other keys it carried also reach
                // EnteRemotoActivity alongside these.
                b.putInt("fAdmin", fAdmin);
                b.putInt("fDebug", fDebug);
                b.putInt("userIDAdmin", userIDAdmin);
                b.putInt("iTheme", iTheme);
                b.putInt("iDate1", iDateInit);
                // Single-day mode sends the start date as both ends, so the range covers exactly
                // one day.
                if(iIdUser > 0) b.putInt("iDate2", iDateEnd);
                else b.putInt("iDate2", iDateInit);
                b.putInt("iIdUser", iIdUser);
                b.putInt("iIdRegion", iIdRegion);
                b.putInt("iIdDistrict",iIdDistrict);
                b.putInt("iIdCity", iIdCity);
                b.putInt("iIdEnte", iIdEnte);
                b.putInt("iDAppToExecute", MyDefs.REQ_LIST_MOVIMENTI);
                b.putInt("iGridLayout", 0);
                b.putString("nameEnteStr",nameEnteStr);
                b.putString("nameUserStr",nameUserStr);
                b.putString("searchStr","");
                Intent intent = new Intent(ctx, EnteRemotoActivity.class);
                intent.putExtras(b);
                startActivity(intent);
                // Range mode closes this screen after launching the list. Single-day mode keeps it
                // open so another day can be picked on return.
                if(iIdUser > 0) finish();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * A true fMode writes the start label from the start fields; false writes the end label from
     * the end fields. The text is the click hint, a line break, the start or end caption, a colon,
     * a tab and the formatted date.
     */
    private void DispDateSelected(boolean fMode, int nvar){
        String tmp = getString(R.string.click_date_str);
        tmp += "\n";
        int dday=0, dmonth=0, dyear=0;
        TextView tv = null;
        if(fMode){
            tv = tvDateInit;
            tmp += getString(R.string.start_date_str);
            dday = DateDayInit;
            dmonth = DateMonthInit;
            dyear = DateYearInit;
        }
        else{
            tv = tvDateEnd;
            tmp += getString(R.string.end_date_str);
            dday = DateDayEnd;
            dmonth = DateMonthEnd;
            dyear = DateYearEnd;
        }
        String tmp0 = chosenDate.getFormattedDateStr(true, dday, dmonth,
                dyear, 3);
        tv.setText(tmp + ": \t" + tmp0);
    }
    /**
     * Builds a dialog preset to the date being edited. Its listeners write straight into the
     * shared start or end fields and refresh the labels.
     */
    private void getDate() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = null;
        int day=0,month=0,year=0;
        Button btnPrev=null, btnNext=null;
        Button btnOk=null, btnIgn=null;
        if(DateDayPeriod == 0){
            day = DateDayInit;
            month = DateMonthInit;
            year = DateYearInit;
        }
        else{
            day = DateDayEnd;
            month = DateMonthEnd;
            year = DateYearEnd;
        }
        // On KITKAT and older the layout also has Prev and Next month buttons. Newer layouts have
        // only OK and ignore, which leaves btnPrev and btnNext null, and the guards below rely on
        // that.
        if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.KITKAT) {
            dialogView = inflater.inflate(R.layout.insert2_period_layout, null);
            cv = (CalendarView) dialogView.findViewById(R.id.calendarViewPer);
            btnOk = (Button) dialogView.findViewById(R.id.btnPeriod2Ok);
            btnOk.setText(R.string.select_str);
            btnNext = (Button) dialogView.findViewById(R.id.btnPeriodNext);
            btnPrev = (Button) dialogView.findViewById(R.id.btnPeriodPrev);
            btnIgn = (Button) dialogView.findViewById(R.id.btnPeriod2Ign);
        }
        else {
            dialogView = inflater.inflate(R.layout.insert1_period_layout, null);
            cv = (CalendarView) dialogView.findViewById(R.id.calendarViewPer1);
            btnOk = (Button) dialogView.findViewById(R.id.btnPeriod2Ok1);
            btnOk.setText(R.string.select_str);
            btnIgn = (Button) dialogView.findViewById(R.id.btnPeriod2Ign1);
        }

        // The dialog cannot be dismissed by back or an outside tap, so it closes only through OK
        // or ignore, and each of those refreshes the labels.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);
        MyCalendar cal1 = new MyCalendar(ctx,day,month,year);
        long mytime = cal1.getTimeInMillis();
        // Preselects the stored date so the calendar opens on the day being edited.
        cv.setDate(mytime, true, true);
        alertDialog = dialogBuilder.create();

        // Tapping a day only stores it in the fields for the end being edited and updates its int
        // form. The label is refreshed when OK is pressed.
        cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                if(DateDayPeriod == 0) {
                    DateDayInit = dayOfMonth;
                    DateMonthInit = month;
                    DateYearInit = year;
                    iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
                }
                else{
                    DateDayEnd = dayOfMonth;
                    DateMonthEnd = month;
                    DateYearEnd = year;
                    iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);
                }
            }
        });

        if(btnPrev != null) {
            btnPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int day1, month1, year1;
                    if (DateDayPeriod == 0) {
                        day1 = DateDayInit;
                        month1 = DateMonthInit;
                        year1 = DateYearInit;
                    } else {
                        day1 = DateDayEnd;
                        month1 = DateMonthEnd;
                        year1 = DateYearEnd;
                    }

                    // Stepping back from January gives December of the previous year. At
                    // MyDefs.DATE_DEFAULT_YEAR the month stays at January.
                    if (month1 <= 0) {
                        if (year1 > MyDefs.DATE_DEFAULT_YEAR) {
                            month1 = 11;
                            year1--;
                        }
                    } else {
                        month1--;
                    }

                    // Landing on the current month picks today instead of the 1st. For example, if
                    // today is 17 May, stepping back from June gives 17 May; any other month gives
                    // day 1.
                    if (month1 == currDateMonth && year1 == currDateYear && 1 < currDateDay)
                        day1 = currDateDay;
                    else day1 = 1;

                    long time = new MyCalendar(ctx, day1, month1, year1).getTimeInMillis();
                    cv.setDate(time, true, true);
                    if (DateDayPeriod == 0) {
                        DateDayInit = day1;
                        DateMonthInit = month1;
                        DateYearInit = year1;
                        iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
                        DispDateSelected(true, 10);
                    } else {
                        DateDayEnd = day1;
                        DateMonthEnd = month1;
                        DateYearEnd = year1;
                        // The end date is kept in the start's month. If the step moved it into
                        // another month, it is pulled to the last day of the start month. Example:
                        // start 5 Jan, end 20 Mar; Prev gives 1 Feb, which is not January, so the
                        // end becomes 31 Jan.
                        if (DateYearEnd != DateYearInit || DateMonthEnd != DateMonthInit) {
                            DateYearEnd = DateYearInit;
                            DateMonthEnd = DateMonthInit;
                            switch (DateMonthInit) {
                                // February always gets 28 days, whatever the year. The default
                                // branch only applies to a month outside 0 to 11 and reuses the
                                // start day.
                                case 1:
                                    DateDayEnd = 28;
                                    break;
                                case 3:
                                case 5:
                                case 8:
                                case 10:
                                    DateDayEnd = 30;
                                    break;
                                case 0:
                                case 2:
                                case 4:
                                case 6:
                                case 7:
                                case 9:
                                case 11:
                                    DateDayEnd = 31;
                                    break;
                                default:
                                    DateDayEnd = DateDayInit;
                                    break;
                            }
                        }
                        iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);
                        DispDateSelected(false, 20);
                    }
                }
            });
        }
        if(btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int day1, month1, year1;
                    if (DateDayPeriod == 0) {
                        day1 = DateDayInit;
                        month1 = DateMonthInit;
                        year1 = DateYearInit;
                    } else {
                        day1 = DateDayEnd;
                        month1 = DateMonthEnd;
                        year1 = DateYearEnd;
                    }

                    // Mirrors Prev: stepping forward from December gives January of the next year,
                    // up to MyDefs.DATE_MAX_YEAR. The day is always reset to 1 and the end date is
                    // not clamped to the start month.
                    if (month1 >= 11) {
                        if (year1 < MyDefs.DATE_MAX_YEAR) {
                            month1 = 0;
                            year1++;
                        }
                    } else {
                        month1++;
                    }

                    day1 = 1;
                    long time = new MyCalendar(ctx, day1, month1, year1).getTimeInMillis();
                    cv.setDate(time, true, true);
                    if (DateDayPeriod == 0) {
                        DateDayInit = day1;
                        DateMonthInit = month1;
                        DateYearInit = year1;
                        iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
                        DispDateSelected(true, 30);
                    } else {
                        DateDayEnd = day1;
                        DateMonthEnd = month1;
                        DateYearEnd = year1;
                        iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);
                        DispDateSelected(false, 40);
                    }
                }
            });
        }

        // Commits the date being edited. It reads the same fields it writes back, so the effect
        // lies in the int update, the relabel and the ordering checks.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int day1, month1, year1;
                alertDialog.cancel();
                if (DateDayPeriod == 0) {
                    day1 = DateDayInit;
                    month1 = DateMonthInit;
                    year1 = DateYearInit;
                } else {
                    day1 = DateDayEnd;
                    month1 = DateMonthEnd;
                    year1 = DateYearEnd;
                }
                // Committing a start date pushes the end forward when the end would otherwise fall
                // before it. For example, moving the start to 10 Jun while the end is 3 Jun makes
                // the end 10 Jun as well.
                if (DateDayPeriod == 0) {
                    DateDayInit = day1;
                    DateMonthInit = month1;
                    DateYearInit = year1;
                    iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
                    DispDateSelected(true, 50);
                    iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);
                    if(iDateEnd < iDateInit){
                        DateDayEnd = DateDayInit;
                        DateMonthEnd = DateMonthInit;
                        DateYearEnd = DateYearInit;
                        iDateEnd = iDateInit;
                        DispDateSelected(false,60);
                    }
                } else {
                    DateDayEnd = day1;
                    DateMonthEnd = month1;
                    DateYearEnd = year1;
                    iDateEnd = chosenDate.getIntDate(DateDayEnd, DateMonthEnd, DateYearEnd);
                    // An end date before the start is refused with a toast, and the end collapses
                    // onto the start before the label is redrawn.
                    if (iDateInit > iDateEnd) {
                        Toast.makeText(ctx, R.string.day2_error_str,
                                Toast.LENGTH_SHORT).show();
                        DateDayEnd = DateDayInit;
                        DateMonthEnd = DateMonthInit;
                        DateYearEnd = DateYearInit;
                        iDateEnd = iDateInit;
                    }
                    DispDateSelected(false, 70);
                }
            }
        });

        // Ignore resets both ends of the range to the date captured at creation, not to the values
        // held before the dialog opened, and relabels both.
        btnIgn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                DateDayInit = chosenDateDay;
                DateMonthInit = chosenDateMonth;
                DateYearInit = chosenDateYear;
                iDateInit = chosenDate.getIntDate(DateDayInit, DateMonthInit, DateYearInit);
                DispDateSelected(true, 80);

                DateDayEnd = chosenDateDay;
                DateMonthEnd = chosenDateMonth;
                DateYearEnd = chosenDateYear;
                iDateEnd = iDateInit;
                DispDateSelected(false, 90);
            }
        });
        alertDialog.show();
    }
    /**
     * Chooses between two title strings according to iIdUser: cassa_mov_str in range mode and
     * cassa_mov_daily_str in single-day mode.
     */
    private void DispTitle(){
        String tmp0 = "";
        if (iIdUser > 0) tmp0 = getString(R.string.cassa_mov_str);
        else tmp0 = getString(R.string.cassa_mov_daily_str);
        setTitle(tmp0);
    }
}
