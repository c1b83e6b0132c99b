/*
 * Holds one date as separate fields for the day, the zero-based month and the year, alongside a
 * java.util.Calendar. From these it derives the weekday, the month length and the following day.
 * Both constructors and setDate fill the fields and then compute the next date, while the plain
 * setters change only their own field. Weekday and month names come from string-array resources
 * through the stored Context. Dates can also be packed into a single int, (year-2000)*10000 +
 * month*100 + day, which getIntDate builds and the FromIntDate methods take apart, and checkDate
 * orders two dates field by field.
 */
package it.jalririo.controlloingressi;

import android.content.Context;

import java.util.Calendar;

public class MyCalendar {
    private Context ctx;
    /**
     * Source of the weekday, month length, millis and hour/minute; it keeps the time of day from
     * when it was created.
     */
    private Calendar calendar;
    private int mday;           // giorno
    private int mmonth;         // mese
    private int myear;          // anno
    /**
     * Filled only by setNextDate; the month is zero-based like mmonth, and the year rolls over
     * after December.
     */
    private int nextday;        // giorno del prossimo giorno
    private int nextmonth;      // mese del prossimo giorno
    private int nextyear;       // anno del prossimo giorno
    private int mdayOfTheWeek;  // giorno della settimana
    private int maxDayOfTheMonth;     // giorno massimo del mese

    /**
     * Each holds the last string built by its matching getter and is overwritten on every call.
     */
    private String mDayOfTheWeekStr;
    private String mDayStr;
    private String mmonthStr;
    private String mFormattedDateStr;


    // per ottenere la data corrente
    public MyCalendar(Context cntxt) {
        ctx = cntxt;

        // Calendar.MONTH is zero-based, so January is stored as 0.
        calendar=Calendar.getInstance();

        mday = calendar.get(Calendar.DAY_OF_MONTH);
        mmonth = calendar.get(Calendar.MONTH);
        myear = calendar.get(Calendar.YEAR);
        mdayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
        maxDayOfTheMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Must follow the assignments above, because setNextDate reads mday, mmonth and myear.
        setNextDate();      // calcola la data del giorno successivo
    }


    // la data passa e viene ricavato il giorno della settimana
    public MyCalendar(Context cntxt, int myDay, int myMonth, int myYear) {
        ctx = cntxt;
        mday = myDay;
        mmonth = myMonth;
        myear = myYear;

        calendar=Calendar.getInstance();

        // set(year, month, day) keeps the current time of day, so getHour and getMinute still
        // report the moment of creation.
        calendar.set(myYear, myMonth, myDay);
        mdayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // giorno della settimana
        maxDayOfTheMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // giorno massimo del mese
        setNextDate();
    }


    // setta nuova data e calcola quella successiva
    public void setDate(int myDay, int myMonth, int myYear) {
        mday = myDay;
        mmonth = myMonth;
        myear = myYear;

        calendar.set(Calendar.YEAR, myYear);
        calendar.set(Calendar.DAY_OF_MONTH, myDay);
        calendar.set(Calendar.MONTH, myMonth);
        // setNextDate works only from the fields, so it can run before the weekday is read back
        // from the calendar.
        setNextDate();
        mdayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK); // ricava il giorno della settimana in base alla data
        maxDayOfTheMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    // calcola il prossimo giorno di questa data
    private void setNextDate() {
        nextday = mday;
        nextmonth = mmonth;
        nextyear = myear;
        switch(mmonth) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                if(mday >= 31) {
                    nextday = 1;
                    nextmonth++;
                }
                else {
                    nextday++;
                }

                break;
            case Calendar.FEBRUARY:
                if(mday >= 28) {
                    // Gregorian rule: divisible by 4, except centuries not divisible by 400. So 28
                    // February 2024 goes to the 29th, while 28 February 1900 goes to 1 March.
                    Boolean intLeap, iModulo400, iModulo100, iModulo4;
                    iModulo400 = (myear % 400 == 0);
                    iModulo100 = (myear % 100 == 0);
                    iModulo4 = (myear % 4 == 0);
                    intLeap = iModulo4;
                    if(iModulo100) intLeap = intLeap && iModulo400;

                    if(intLeap) {
                        if(this.mday >= 29) {
                            nextday = 1;
                            nextmonth++;
                        }
                        else {
                            nextday++;
                        }
                    }
                    else {
                        nextday = 1;
                        nextmonth++;
                    }
                }
                else {
                    nextday++;
                }

                break;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                if(mday >= 30) {
                    nextday = 1;
                    nextmonth++;
                }
                else {
                    nextday++;
                }

                break;
        }

        // Only December can push the month to 12; e.g. 31 December 2023 becomes day 1, month 0,
        // year 2024.
        if(nextmonth > 11) {
            nextmonth = 0;
            nextyear++;
        }
    }


    /**
     * Reflects the calendar, which setDay, setMonth and setYear leave untouched.
     */
    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public int getDay() {
        return mday;
    }


    /**
     * Changes only this field; the next date, weekday, month length and calendar keep their old
     * values, while setDate updates them all.
     */
    public void setDay(int myday) {
        mday = myday;
    }
    public int getNextDay() {
        return nextday;
    }

    public int getMonth() {
        return mmonth;
    }

    public void setMonth(int mymonth) {
        mmonth = mymonth;
    }

    public int getNextMonth() {
        return nextmonth;
    }


    public int getYear() {
        return myear;
    }
    public void setYear(int myyear) {
        myear = myyear;
    }

    public int getNextYear() {
        return nextyear;
    }


    public int getDayOfTheWeek() {
        return mdayOfTheWeek;
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * convertDayOfTheWeek gives Monday 1 through Sunday 7, so the index runs from 0 for Monday to
     * 6 for Sunday, the order the weekday array is read in getDayOfTheWeekStr.
     */
    public int getIdxDayOfTheWeek() {
        return (convertDayOfTheWeek(mdayOfTheWeek) - 1);  // ritorna l'indice dell'array con le stringhe dei giorni
    }

    // ritorna l'orario HH:MM
    public int getHourAndMinute() {
        // E.g. 14:05 gives 1405, taken from the calendar's stored time of day, not from the
        // current clock.
        return ((100*getHour()) + getMinute());
    }

    public String getDayOfTheWeekStr() {
        // The array must hold at least seven names starting with Monday; an unexpected weekday
        // value falls into the default branch and returns Monday's name.
        String[] strArrDailyDates = ctx.getResources().getStringArray(R.array.daily_array_str);

        switch(mdayOfTheWeek) {
            default:
            case Calendar.MONDAY:
                mDayOfTheWeekStr = strArrDailyDates[0];
                break;
            case Calendar.TUESDAY:
                mDayOfTheWeekStr = strArrDailyDates[1];
                break;
            case Calendar.WEDNESDAY:
                mDayOfTheWeekStr = strArrDailyDates[2];
                break;
            case Calendar.THURSDAY:
                mDayOfTheWeekStr = strArrDailyDates[3];
                break;
            case Calendar.FRIDAY:
                mDayOfTheWeekStr = strArrDailyDates[4];
                break;
            case Calendar.SATURDAY:
                mDayOfTheWeekStr = strArrDailyDates[5];
                break;
            case Calendar.SUNDAY:
                mDayOfTheWeekStr = strArrDailyDates[6];
                break;
        }

        return mDayOfTheWeekStr;
    }

    public String getDayStr(int days) {
        String[] strArrDailyDates = ctx.getResources().getStringArray(R.array.daily_array_str);
        mDayStr = "";

        // Accepts 1 for Monday through 7 for Sunday, the numbering of convertDayOfTheWeek;
        // anything else returns an empty string.
        if((days >= 1)&&(days <= 7)) {
            mDayStr = strArrDailyDates[days - 1];
        }

        return mDayStr;
    }


    public String getMmonthStr() {
        String[] strArrMonthDates = ctx.getResources().getStringArray(R.array.month_array_str);

        int idx = mmonth;
        if((idx >= Calendar.JANUARY)&&(idx <= Calendar.DECEMBER)) {
            // Names are read at month+1, so the array's first entry is never used for a month and
            // at least 13 entries are needed; e.g. March (2) reads index 3.
            mmonthStr = strArrMonthDates[idx+1];
        }
        else {
            // se l'indice è fuori range
            mmonthStr = mmonth + " (???)";
        }

        return mmonthStr;
    }

    public String getMmonthStr(int intMonth) {
        String[] strArrMonthDates = ctx.getResources().getStringArray(R.array.month_array_str);

        int idx = intMonth;
        if((idx >= Calendar.JANUARY)&&(idx <= Calendar.DECEMBER)) {
            mmonthStr = strArrMonthDates[idx+1];
        }
        else {
            // se l'indice è fuori range
            mmonthStr = intMonth + " (???)";
        }

        return mmonthStr;
    }

    public String getMmonthStr(int intMonth, int intLen) {
        String[] strArrMonthDates = ctx.getResources().getStringArray(R.array.month_array_str);
        String strMonth;

        int idx = intMonth;
        if((idx >= Calendar.JANUARY)&&(idx <= Calendar.DECEMBER)) {
            strMonth = strArrMonthDates[idx+1];
        }
        else {
            // se l'indice è fuori range
            strMonth = intMonth + " (???)";
        }

        // intLen must not exceed the text's length, or substring throws
        // StringIndexOutOfBoundsException; the out-of-range fallback text is cut the same way.
        return  strMonth.substring(0,intLen);
    }

    public String getFormattedDateStr(boolean fslash) {
        // Full month name between the day and the year, e.g. 5/<month name>/2023.
        String strMonth = getMmonthStr();

        if(fslash) {
            mFormattedDateStr = mday + "/" + strMonth + "/" + myear;
        }
        else {
            mFormattedDateStr = mday + "-" + strMonth + "-" + myear;
        }

        return mFormattedDateStr;
    }

    public String getFormattedDateStr(boolean fslash, int intLen) {
        String strMonth = getMmonthStr();

        if(fslash) {
            mFormattedDateStr = mday + "/" + strMonth.substring(0,intLen) + "/" + myear;
        }
        else {
            mFormattedDateStr = mday + "-" + strMonth.substring(0,intLen) + "-" + myear;
        }

        return mFormattedDateStr;
    }

    public String getFormattedDateStr(boolean fslash, int day, int month, int year, int intLen) {
        // All three zero means no date and gives a fixed zero placeholder in the chosen separator
        // style.
        if((day == 0)&&(month == 0)&&(year == 0)) {
            if(fslash) {
                mFormattedDateStr = "00/00/00";
            }
            else {
                mFormattedDateStr = "00-00-00";
            }
        }
        else {
            String strMonth = getMmonthStr(month);

            // With a zero year, only the day and the full month name are joined, and intLen is
            // ignored.
            if(year == 0) {
                if(fslash) {
                    mFormattedDateStr = day + " " + strMonth;
                }
                else {
                    mFormattedDateStr = day + " - " + strMonth;
                }
            }
            else {
                if (fslash) {
                    mFormattedDateStr = day + "/" + strMonth.substring(0, intLen) + "/" + year;
                } else {
                    mFormattedDateStr = day + "-" + strMonth.substring(0, intLen) + "-" + year;
                }
            }
        }

        return mFormattedDateStr;
    }


    public int getMaxDayOfTheMonth() {
        return maxDayOfTheMonth;
    }

    /**
     * E.g. 15 April 2023 (month 3) packs to 23*10000 + 3*100 + 15 = 230315.
     */
    public int getIntDate() {
        return getIntDate(mday, mmonth, myear);
    }

    public int getDayFromIntDate(int intDate) {
        if(intDate == 0)
            return 0;
        // Remainder after the last two digits: 230315 gives 15.
        return (intDate - (intDate/100)*100);
    }

    /**
     * Removes the year part and the day: for 230315, (230300 - 230000)/100 = 3; zero stays 0.
     */
    public int getMonthFromIntDate(int intDate) {
        if(intDate == 0)
            return 0;
        else
            return((intDate/100)*100 - ((intDate/100)/100)*10000)/100;
    }

    /**
     * Rebuilds the packed value with year 0, which adds no year part, so 230315 becomes 315.
     */
    public int getDayAndMonthFromIntDate(int intDate) {
        if(intDate == 0)
            return 0;
        else
            return (getIntDate(getDayFromIntDate(intDate),
                                getMonthFromIntDate(intDate),
                                0));
    }

    /**
     * Integer division drops the month and day, then 2000 is added back: 230315 gives 23 + 2000 =
     * 2023. A date packed from a year of 2000 or earlier has no year part and reads back as 2000.
     */
    public int getYearFromIntDate(int intDate) {
        int intYear;
        if(intDate == 0)
            intYear = 0;
        else
            intYear = (((intDate/100)*100)/10000)+2000;

        return intYear;
    }


    // ritorna 1 se la data mm è successiva alla data nn, -1 se precedente, 0 se uguali
    public int checkDate(int mmDay, int mmMonth, int mmYear, int nnDay, int nnMonth, int nnYear) {
        // Compares the year, then the month, then the day, moving on only when there is a tie;
        // e.g. (1, 5, 2023) against (30, 4, 2023) returns 1 on the month.
        int intCompare = -1;

        if(mmYear > nnYear) {
            intCompare = 1;
        }
        else {
            // mmYear <= nnYear
            if (mmYear < nnYear) {
                intCompare = -1;
            } else {
                if (mmMonth > nnMonth) {
                    intCompare = 1;
                } else {
                    if (mmMonth < nnMonth) {
                        intCompare = -1;
                    } else {
                        // se mmMont == nnMont
                        if (mmDay > nnDay) {
                            intCompare = 1;
                        } else {
                            if (mmDay < nnDay) {
                                intCompare = -1;
                            } else {
                                intCompare = 0;
                            }
                        }
                    }
                }
            }
        }

        return intCompare;
    }

    // converte il giorno della settimana tra lunedi' e domenica
    public int convertDayOfTheWeek(int day)
    {
        // Turns Calendar's Sunday-first numbering (Sunday 1 to Saturday 7) into Monday 1 to Sunday
        // 7; unknown values map to 7.
        int intConvert = 7;

        switch (day)
        {
            case Calendar.MONDAY:
                intConvert = 1;
                break;
            case Calendar.TUESDAY:
                intConvert = 2;
                break;
            case Calendar.WEDNESDAY:
                intConvert = 3;
                break;
            case Calendar.THURSDAY:
                intConvert = 4;
                break;
            case Calendar.FRIDAY:
                intConvert = 5;
                break;
            case Calendar.SATURDAY:
                intConvert = 6;
                break;
            default:
            case Calendar.SUNDAY:
                intConvert = 7;
                break;
        }

        return intConvert;
    }

    /**
     * Years of 2000 or earlier add nothing, so they cannot be told apart. The month stays
     * zero-based, and both month and day must be below 100 for the fields not to overlap.
     */
    public int getIntDate(int tmpDay, int tmpMonth, int tmpYear) {
        int intDate, y2k = 0;

        // restituisco una data compatta
        if(tmpYear > 2000) {
            y2k = (tmpYear - 2000) * 10000;   // 20000 con myear = 2002
        }
        intDate = tmpMonth*100 + y2k;
        intDate  = intDate + tmpDay;

        return intDate;
    }

}
