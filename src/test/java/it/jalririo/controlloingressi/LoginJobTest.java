/*
 * Robolectric tests that drive login against a server started once for the class. A test creates
 * an ente and accounts through TestSupport, opens home either as a tap on a company in the city
 * list or with nothing chosen, presses Login, types credentials and reads one of two results: the
 * text LoginActivity shows, or the intent that reopens home with the account's level in "fAdmin".
 * The helpers chain in order. homeAtEnte builds home, typeLogin opens LoginActivity and submits,
 * loggedIn waits for the intent LoginActivity starts, and home builds the new MainActivity from
 * it. Login by fiscal code goes through GetBarcodeActivity instead, with the scanner app's result
 * handed in.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Under Robolectric, activities are built with Robolectric.buildActivity rather than launched.
 * What one activity starts is read from its shadow and built by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * Runs once before every test in the class. Every login here except the built-in operator's is
     * checked by the server, so the tests need it running.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** Home as the tap on a company in the city's list (mode 10) leaves it: that ente chosen. */
    static MainActivity homeAtEnte(int ente, String name) {
        // Sets the same extras the list tap leaves. appId is the remote-list layout id, region,
        // district and city take their defaults, and the chosen ente's id and name are added.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        tap.putExtra("appId", R.id.ente_remoto_layout);
        tap.putExtra("iIdRegion", MyDefs.DEFAULT_REGION_ID);
        tap.putExtra("iIdDistrict", MyDefs.DEFAULT_DISTRICT_ID);
        tap.putExtra("iIdCity", MyDefs.DEFAULT_CITY_ID);
        tap.putExtra("iIdEnte", ente);
        tap.putExtra("nameEnteStr", name);
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable when the test presses them.
        return Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    }

    /** Home, Login, username and password typed, Login pressed. */
    static LoginActivity typeLogin(MainActivity home, String username, String password) {
        // The click starts LoginActivity, and TestSupport.next is given home and the class it is
        // expected to have started.
        home.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = TestSupport.next(home, LoginActivity.class);
        return type(login, username, password);
    }

    /**
     * Shared by typeLogin and by the retries in the first test. A second attempt therefore reuses
     * the same LoginActivity and the same fields.
     */
    private static LoginActivity type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click returns before any server reply, which is why callers then wait with
        // waitForRet or loggedIn.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Waits for the login to open home again: the intent it started. */
    static Intent loggedIn(Activity login) {
        // Polls until LoginActivity has started something. peekNextStartedActivity does not take
        // the intent off the queue, so nextIntent can still take it, asking for MainActivity.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return TestSupport.nextIntent(login, MainActivity.class);
    }

    /**
     * Building home from the returned intent lets a test check what home shows for the extras that
     * login set.
     */
    static MainActivity home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits on a prefix rather than the whole text because a refusal may carry a reason after a
     * comma, as in the scope test. Once the text matches, it asserts the label is visible.
     */
    private static void waitForRet(LoginActivity login, String prefix) {
        TestSupport.waitUntil(() -> text(login, R.id.login_ret).startsWith(prefix));
        assertTrue(shown(login, R.id.login_ret));
    }

    /** J4: a short password is a field error, a wrong one blinks "invalid", the right one gives home level 5. */
    @Test
    public void loginAtTheEnteGivesHomeTheAccountsLevel() throws Exception {
        // The unique suffix gives every run its own ente name, so earlier data on the server does
        // not interfere.
        String ente = "Palestra Login " + TestSupport.unique(8);
        // The second argument is 0 here, while the payments tests pass MyDefs.SERVIZIO_PAGAMENTI.
        int az = TestSupport.newAzienda(ente, 0);
        String user = "adm" + TestSupport.unique(8);
        // The id returned for the new account is what login must hand back in "userIDAdmin".
        int id = TestSupport.newDevice(az, user, "segreta1", MyDefs.USER_ADMIN_STR);

        // "abc" is refused before any wait. The password field error and the invalid text are
        // asserted straight after the click, and no activity has been started.
        LoginActivity login = typeLogin(homeAtEnte(az, ente), user, "abc");
        EditText psw = login.findViewById(R.id.login_password);
        assertEquals(login.getString(R.string.err_password_str), String.valueOf(psw.getError()));
        assertEquals(login.getString(R.string.invalid_credentials_str), text(login, R.id.login_ret));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // "sbagliata" passes the local check, so the field error is cleared. The refusal arrives
        // later, hence the wait on the label.
        type(login, user, "sbagliata");
        String invalid = login.getString(R.string.invalid_credentials_str);
        waitForRet(login, invalid);
        assertEquals(invalid, text(login, R.id.login_ret));
        assertNull(psw.getError());
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, user, "segreta1");
        Intent back = loggedIn(login);
        MainActivity home = home(back);
        // An admin account gives level 5, the same number RulesTest expects from USER_ADMIN_STR.
        assertEquals(5, back.getIntExtra("fAdmin", 0));
        assertEquals(id, back.getIntExtra("userIDAdmin", 0));
        // The title ends with the ente name, a newline, then "Operatore " and the username.
        assertTrue(text(home, R.id.textTitle).endsWith(ente + "\nOperatore " + user));
        // At level 5 both Devices and Accesses show. At level 4, in the scope test, Devices shows
        // and Accesses does not.
        assertTrue(shown(home, R.id.btnDevices));
        assertTrue(shown(home, R.id.btnAccesses));
    }

    /** J4: the built-in operator logs in without the server: city manager (6) at an ente. */
    @Test
    public void builtInOperatorLogsInAsCityManager() throws Exception {
        String ente = "Bar Operatore " + TestSupport.unique(8);
        int az = TestSupport.newAzienda(ente, 0);
        // The intent is taken straight after the click, with no wait, because this account logs in
        // without a server reply.
        LoginActivity login = typeLogin(homeAtEnte(az, ente), "$operator", "PASSWORD_PLACEHOLDER");
        Intent back = TestSupport.nextIntent(login, MainActivity.class);
        MainActivity home = home(back);
        // Level 6 is the city manager, and home keeps the ente id it was opened at.
        assertEquals(6, back.getIntExtra("fAdmin", 0));
        assertEquals(az, back.getIntExtra("iIdEnte", 0));
        assertTrue(text(home, R.id.textTitle).endsWith(ente + "\n$operator"));
        assertTrue(shown(home, R.id.btnDevices));
    }

    /** J5: sign-up scans a fiscal code; unknown: not-found text; known: home as level 1 with the user's tag. */
    @Test
    public void loginByFiscalCodeGivesLevelOneWithTheTag() throws Exception {
        int az = TestSupport.newAzienda("Piscina CF " + TestSupport.unique(8), 0);
        String cf = "RSSMRA" + TestSupport.unique(10);
        // The tag is a double because it travels in extras as one ("iIdTag" is read with
        // getDoubleExtra below).
        double tag = Double.parseDouble(TestSupport.unique(9));
        TestSupport.newUser(az, "Mario Scansionato", cf, tag);

        // Home is built with no ente chosen: login by fiscal code does not start from a company
        // tap.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnLogin).performClick();
        // The controller is kept so that scan can pause and resume LoginActivity around the
        // barcode screen.
        ActivityController<LoginActivity> ctl =
                Robolectric.buildActivity(LoginActivity.class, TestSupport.nextIntent(home, LoginActivity.class)).setup();
        LoginActivity login = ctl.get();

        // The "ZZZZZZ" prefix differs from the stored "RSSMRA" code, so this code matches no user.
        scan(ctl, "ZZZZZZ" + TestSupport.unique(10));
        waitForRet(login, login.getString(R.string.fiscal_code_not_found_str));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The lower-cased code still finds the user stored with upper case, so case does not
        // matter to the match.
        scan(ctl, cf.toLowerCase());
        Intent back = loggedIn(login);
        MainActivity me = home(back);
        // Level 1 shows Credit and hides Devices. Credit then passes the user's tag, compared with
        // a delta of 0, so it must match exactly.
        assertEquals(1, back.getIntExtra("fAdmin", 0));
        assertTrue(text(me, R.id.textTitle).endsWith("Mario Scansionato"));
        assertTrue(shown(me, R.id.btnCredit));
        assertFalse(shown(me, R.id.btnDevices));
        me.findViewById(R.id.btnCredit).performClick();
        Intent credit = TestSupport.nextIntent(me, ControlloIngressiActivity.class);
        assertEquals(tag, credit.getDoubleExtra("iIdTag", 0), 0);
    }

    /** Sign-up, the scanner app's result handed in, Ok, and LoginActivity resumed. */
    private static void scan(ActivityController<LoginActivity> ctl, String code) {
        LoginActivity login = ctl.get();
        login.findViewById(R.id.login_signup).performClick();
        GetBarcodeActivity barcode = TestSupport.next(login, GetBarcodeActivity.class);
        // The pause and the resume at the end reproduce the lifecycle LoginActivity goes through
        // while the barcode screen covers it.
        ctl.pause();
        barcode.findViewById(R.id.btnScan).performClick();
        // getNextStartedActivity takes the intent Scan started. Its action must be the ZXing scan
        // action.
        Intent scanner = shadowOf(barcode).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // receiveResult delivers the result as the scanner app would, with the code in
        // "SCAN_RESULT". The next line checks that it reached editCF.
        shadowOf(barcode).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertEquals(code, text(barcode, R.id.editCF));
        barcode.findViewById(R.id.btnOk).performClick();
        // Ok must finish the barcode screen, so LoginActivity is the one shown when resumed.
        assertTrue(barcode.isFinishing());
        ctl.resume();
    }

    /** J4 rule: admins and staff log in only at their own ente (staff as level 4), a city manager only in its city. */
    @Test
    public void loginIsRefusedOutsideTheAccountsScope() throws Exception {
        String ente = "Circolo Scope " + TestSupport.unique(8);
        int own = TestSupport.newAzienda(ente, 0);
        int other = TestSupport.newAzienda("Circolo Altro " + TestSupport.unique(8), 0);
        String admin = "sca" + TestSupport.unique(8), staff = "scs" + TestSupport.unique(8);
        String city = "scc" + TestSupport.unique(8);
        TestSupport.newDevice(own, admin, "pass1234", MyDefs.USER_ADMIN_STR);
        TestSupport.newDevice(own, staff, "pass1234", MyDefs.USER_STAFF_STR);
        TestSupport.newDevice(own, city, "pass1234", MyDefs.USER_MANAGER_STR);
        // A refusal's text is the invalid-credentials string, a comma, then the reason, so each
        // check below appends the expected reason.
        String refused = RuntimeEnvironment.getApplication().getString(R.string.invalid_credentials_str) + ",";

        // The admin and the staff account both belong to "own". At the other ente each is refused
        // with err_attivita_str, and nothing is started.
        for (String user : new String[] {admin, staff}) {
            LoginActivity login = typeLogin(homeAtEnte(other, "Circolo Altro"), user, "pass1234");
            waitForRet(login, refused + login.getString(R.string.err_attivita_str));
            assertNull(shadowOf(login).peekNextStartedActivity());
        }

        // Home is opened with no ente chosen and the district spinner moved to its first entry.
        // The city manager created at "own" is then refused with err_city_str.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) home.findViewById(R.id.spinnerDistrict)).setSelection(0);
        // idle() runs the callbacks the selection posted, so home has updated before Login is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity login = typeLogin(home, city, "pass1234");
        waitForRet(login, refused + login.getString(R.string.err_city_str));

        // The same staff account at its own ente is accepted, and home opens at level 4.
        login = typeLogin(homeAtEnte(own, ente), staff, "pass1234");
        Intent back = loggedIn(login);
        home = home(back);
        assertEquals(4, back.getIntExtra("fAdmin", 0));
        assertTrue(shown(home, R.id.btnDevices));
        assertFalse(shown(home, R.id.btnAccesses));
    }
}
