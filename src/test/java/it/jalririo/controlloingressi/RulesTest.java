/*
 * Checks the lookups the jobs rest on, in EnteDescriptor and MyCalendar, with no server;
 * Robolectric supplies only the application context for strings and toasts. Roles map to levels,
 * and each page opens from a minimum level. Region and district tables resolve names, positions
 * and ids both ways. Dates pack into one int as (year-2000)*10000 + month*100 + day, with 0-based
 * months. Next day rolls over month ends, year ends and leap years, and dates format with Italian
 * month names.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the jobs rest on: levels and page rights, region and district names, compact dates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Only lookup methods are called on this descriptor, and it is built with a null first
     * argument.
     */
    private final EnteDescriptor ente = new EnteDescriptor(null, RuntimeEnvironment.getApplication(), 0);
    /**
     * Set to 1 January 2024 (months are 0-based). The tests call the methods that take explicit
     * dates, so this date does not change their results.
     */
    private final MyCalendar cal = new MyCalendar(RuntimeEnvironment.getApplication(), 1, 0, 2024);

    /** J4: each role marker gives its level 2..8; empty or unknown gives 0, the unknown one toasted as is. */
    @Test
    public void roleGivesItsLevel() {
        // Position i in this array gives level i + 2: CLIENT_DIS is 2, and so on up to MREGION at
        // 8.
        CharSequence[] roles = {MyDefs.USER_CLIENT_DIS_STR, MyDefs.USER_CLIENT_EN_STR, MyDefs.USER_STAFF_STR,
                MyDefs.USER_ADMIN_STR, MyDefs.USER_MANAGER_STR, MyDefs.USER_MDISTRICT_STR, MyDefs.USER_MREGION_STR};
        for (int i = 0; i < roles.length; i++) {
            assertEquals(roles[i].toString(), i + 2, ente.getAdminFromRole(roles[i].toString(), false));
        }
        // "STAFF MREGION" gives 8, not STAFF's 4. The marker that wins is the one checked first,
        // not the one that comes first in the string.
        assertEquals("first marker in order wins", 8, ente.getAdminFromRole("STAFF MREGION", false));
        // With the second argument true, an unknown role is shown as a toast exactly as given,
        // while an empty role gives 0 and no toast.
        assertEquals(0, ente.getAdminFromRole("", true));
        assertNull("no toast for an empty role", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ente.getAdminFromRole("GUEST", true));
        assertEquals("GUEST", ShadowToast.getTextOfLatestToast());
        // A known role toasts its display name, staff_str, upper-cased.
        ente.getAdminFromRole(MyDefs.USER_STAFF_STR.toString(), true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.staff_str).toUpperCase(),
                ShadowToast.getTextOfLatestToast());
    }

    /** J1, J6-J16: each page opens from its minimum level up; staff gets 3, 20, 40, 41, 51, a user only 20. */
    @Test
    public void pagesOpenFromTheirMinimumLevel() {
        // Each pair is a page id and the lowest level that may open it.
        int[][] minLevel = {{MyDefs.AUTH_CALL_USER, 5}, {MyDefs.AUTH_CALL_ALL_USER, 6}, {MyDefs.AUTH_INS_USER, 4},
                {MyDefs.AUTH_UPD_USER, 5}, {MyDefs.AUTH_INS_AZIENDA, 6}, {MyDefs.AUTH_UPD_AZIENDA, 5},
                {MyDefs.AUTH_LIST_DEVICE, 3}, {MyDefs.AUTH_INS_DEVICE, 5}, {MyDefs.AUTH_UPD_DEVICE, 5},
                {MyDefs.AUTH_INS_CF, 5}, {MyDefs.AUTH_CASSA, 4}, {MyDefs.AUTH_DETT_CASSA, 4},
                {MyDefs.AUTH_LIST_ACCESS, 5}, {MyDefs.AUTH_LIST_CASSA, 4}, {MyDefs.AUTH_DISP_PSW, 5}};
        for (int[] p : minLevel) {
            for (int level = 0; level <= 8; level++) {
                // Every level from 0 to 8 is checked against each threshold. For AUTH_CASSA (4),
                // level 3 is refused and levels 4 and up are allowed.
                assertEquals("page " + p[0] + " level " + level, level >= p[1], ente.getAuthorization(level, p[0]));
            }
        }
        // Level 1 opens no page. Level 3 opens only the page whose minimum is 3, and level 4 adds
        // those whose minimum is 4.
        assertEquals(new HashSet<>(), allowedPages(1));
        assertEquals(new HashSet<>(Arrays.asList(20)), allowedPages(3));
        assertEquals(new HashSet<>(Arrays.asList(3, 20, 40, 41, 51)), allowedPages(4));
        // At level 8 the allowed count equals the 15 listed pages, so no other id from -1 to 100
        // is allowed.
        assertEquals("unlisted pages refused even at level 8", minLevel.length, allowedPages(8).size());
    }

    /** J1, J2: home's title and district list: region 9 lists Lombardia's 12, 10/3 is Fermo, out of range gives "". */
    @Test
    public void regionsAndDistrictsResolveToTheirOwnNames() {
        // Region ids start at 1. Ids 0 and 21 both give "".
        assertEquals("Abruzzo", ente.getRegionStr(1));
        assertEquals("Lombardia", ente.getRegionStr(9));
        assertEquals("Marche", ente.getRegionStr(MyDefs.DEFAULT_REGION_ID));
        assertEquals("Veneto", ente.getRegionStr(MyDefs.MAX_REGION_ID));
        assertEquals("", ente.getRegionStr(0));
        assertEquals("", ente.getRegionStr(21));
        // The default region and district resolve to "Fermo". getDistrictId at the end also
        // accepts "Provincia di Fermo (FM)" for that district.
        assertEquals("Fermo", ente.getDistrictStr(MyDefs.DEFAULT_REGION_ID, MyDefs.DEFAULT_DISTRICT_ID));
        assertEquals(Arrays.asList("Genova", "Imperia", "La Spezia", "Savona"), districts(8));
        List<String> lombardia = districts(9);
        assertEquals(12, lombardia.size());
        assertEquals("Bergamo", lombardia.get(0));
        assertEquals("Varese", lombardia.get(11));
        assertEquals("", ente.getDistrictStr(10, 0));
        assertEquals("", ente.getDistrictStr(0, 1));
        assertEquals("", ente.getDistrictStr(21, 1));
        // A region whose first district repeats another region's first would fail here, which
        // catches two regions sharing one table.
        Set<String> firsts = new HashSet<>();
        for (int r = 1; r <= MyDefs.MAX_REGION_ID; r++) {
            List<String> names = districts(r);
            assertTrue("region " + r + " has its own districts", firsts.add(names.get(0)));
            // For each district id d, the index is d - 1, and the name maps back to d. For
            // Lombardia, id 1 is index 0, "Bergamo".
            for (int d = 1; d <= names.size(); d++) {
                assertEquals("idx " + r + "/" + d, d - 1, ente.getDistrictIdx(r, d));
                assertEquals("id " + r + "/" + d, d, ente.getDistrictId(r, names.get(d - 1)));
            }
            // One past the last district gives index 0, the same as an invalid region or district.
            assertEquals("past the end " + r, 0, ente.getDistrictIdx(r, names.size() + 1));
        }
        assertEquals(0, ente.getDistrictIdx(10, 0));
        assertEquals(0, ente.getDistrictIdx(0, 3));
        assertEquals(0, ente.getDistrictIdx(21, 3));
        assertEquals(3, ente.getDistrictId(10, "Provincia di Fermo (FM)"));
        // A name from another region, or a region out of range, gives -1.
        assertEquals(-1, ente.getDistrictId(10, "Milano"));
        assertEquals(-1, ente.getDistrictId(0, "Fermo"));
        assertEquals(-1, ente.getDistrictId(21, "Fermo"));
    }

    /** J11, J15, J18: compact dates encode (y-2000)*10000 + month*100 + day and decode back; 0 stays 0. */
    @Test
    public void compactDatesRoundTrip() {
        // Each row is day, 0-based month, year and the packed value. For example, 15 February 2024
        // packs as 24*10000 + 1*100 + 15 = 240215.
        int[][] dates = {{15, 2, 2024, 240215}, {1, 0, 2025, 250001}, {31, 11, 2080, 801131}, {29, 1, 2020, 200129}};
        for (int[] d : dates) {
            assertEquals(d[3], cal.getIntDate(d[0], d[1], d[2]));
            assertEquals(d[0], cal.getDayFromIntDate(d[3]));
            assertEquals(d[1], cal.getMonthFromIntDate(d[3]));
            assertEquals(d[2], cal.getYearFromIntDate(d[3]));
        }
        assertEquals(240215, new MyCalendar(RuntimeEnvironment.getApplication(), 15, 2, 2024).getIntDate());
        // In 2000 the year part is 0, so 5 December packs as 1100 + 5 = 1105 and decodes back to
        // 2000.
        assertEquals("year 2000 adds no year part", 1105, cal.getIntDate(5, 11, 2000));
        assertEquals(2000, cal.getYearFromIntDate(1105));
        // 0 decodes to day, month and year 0, not to year 2000 as 1105 does.
        assertEquals(0, cal.getDayFromIntDate(0));
        assertEquals(0, cal.getMonthFromIntDate(0));
        assertEquals(0, cal.getYearFromIntDate(0));
    }

    /** Next day rolls over month ends, year ends and February by the Gregorian leap rule. */
    @Test
    public void nextDayCrossesMonthYearAndLeapDay() {
        // Each row is a date followed by the day after it. 1900 has no 29 February because it is
        // divisible by 100 but not by 400, while 2000 has one.
        int[][] cases = {{28, 1, 2024, 29, 1, 2024}, {29, 1, 2024, 1, 2, 2024}, {28, 1, 2023, 1, 2, 2023},
                {28, 1, 1900, 1, 2, 1900}, {28, 1, 2000, 29, 1, 2000}, {31, 11, 2024, 1, 0, 2025},
                {30, 3, 2024, 1, 4, 2024}, {30, 0, 2024, 31, 0, 2024}, {31, 0, 2024, 1, 1, 2024}};
        // One calendar is reused through setDate, so its results must match a calendar freshly
        // built on the same date.
        MyCalendar moved = new MyCalendar(RuntimeEnvironment.getApplication(), 1, 0, 2024);
        for (int[] c : cases) {
            MyCalendar built = new MyCalendar(RuntimeEnvironment.getApplication(), c[0], c[1], c[2]);
            moved.setDate(c[0], c[1], c[2]);
            for (MyCalendar m : new MyCalendar[]{built, moved}) {
                assertEquals(c[0] + "/" + c[1] + "/" + c[2],
                        Arrays.asList(c[3], c[4], c[5]), Arrays.asList(m.getNextDay(), m.getNextMonth(), m.getNextYear()));
            }
        }
    }

    /** J15, J17, J18: dates shown as day/Mon/year with 0-based months, and the all-zero date as 00/00/00. */
    @Test
    public void datesShowTheItalianMonth() {
        // Month index 1 shows as "Feb", so the formatter turns 0-based months into names.
        assertEquals("29/Feb/2024", new MyCalendar(RuntimeEnvironment.getApplication(), 29, 1, 2024).getFormattedDateStr(true, 3));
        assertEquals("1/Gen/2025", cal.getFormattedDateStr(true, 1, 0, 2025, 3));
        assertEquals("31/Dic/2080", cal.getFormattedDateStr(true, 31, 11, 2080, 3));
        // The all-zero date prints as "00/00/00" rather than as a month name.
        assertEquals("00/00/00", cal.getFormattedDateStr(true, 0, 0, 0, 3));
        // getMmonthStr gives the full Italian name, indexed from 0.
        assertEquals("Gennaio", cal.getMmonthStr(0));
        assertEquals("Dicembre", cal.getMmonthStr(11));
    }

    private Set<Integer> allowedPages(int level) {
        Set<Integer> pages = new HashSet<>();
        // Scans ids from -1 to 100, wider than the listed ones, so that any unlisted page that
        // would open is counted too.
        for (int page = -1; page <= 100; page++) {
            if (ente.getAuthorization(level, page)) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** The district list as home builds it: getDistrictStr from 1 until it gives "". */
    private List<String> districts(int region) {
        List<String> names = new ArrayList<>();
        // Each call asks for the id after the last name found (names.size() + 1), so the loop
        // stops at the first "".
        for (String s = ente.getDistrictStr(region, 1); !s.isEmpty(); s = ente.getDistrictStr(region, names.size() + 1)) {
            names.add(s);
        }
        return names;
    }
}
