/*
 * Drives the device screens under Robolectric through the app's own views, against the shared
 * backend that server sets up once for the class. Each test builds a fresh ente and accounts
 * through TestSupport, opens home at an access level, and presses Devices to reach the list
 * activity. It then checks rows, the contact dialog, or the insert and update form with its save
 * answer. The helpers work as a chain: devices hands back a live list controller, row waits for a
 * named row, tap and press idle the main looper so dialog listeners run, and reloaded swaps in the
 * list instance that a pause and resume starts. Unique suffixes keep names from clashing between
 * tests and runs, since nothing is cleaned up.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest {
    /**
     * Each row's info and the contact dialog's message start with this number, and the dial
     * intent's data is "tel:" followed by it.
     */
    private static final String TEL = "0734111111"; // the phone TestSupport.newDevice gives

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class, so every test shares what it sets up and relies
        // on unique names instead of cleanup.
        TestSupport.startServer();
    }

    /** An ente with an admin account; answers {ente, admin id}. */
    private static int[] enteWithAdmin(String admin) throws Exception {
        // The second argument is 0 here, where ListJobTest's cash ente passes
        // MyDefs.SERVIZIO_PAGAMENTI in the same place.
        int az = TestSupport.newAzienda("Ente Dispositivi " + TestSupport.unique(8), 0);
        // Index 0 is the ente id and index 1 the admin's device id; a caller may overwrite index 1
        // to enter home as another account, as the staff test does.
        return new int[] {az, TestSupport.newDevice(az, admin, "admin123", MyDefs.USER_ADMIN_STR)};
    }

    /** Home as an account of that level, Devices: the list (mode 20) with that account's rows. */
    private static ActivityController<EnteRemotoActivity> devices(int level, int[] ente) {
        // ente[1] is the account home runs as and ente[0] its ente.
        MainActivity home = TestSupport.homeAs(level, ente[1], ente[0], 0);
        home.findViewById(R.id.btnDevices).performClick();
        Intent list = TestSupport.nextIntent(home, EnteRemotoActivity.class);
        // The same list activity serves several modes, so checking iDAppToExecute proves the
        // button asked for the devices list.
        assertEquals(MyDefs.REQ_LIST_DEVICES, list.getIntExtra("iDAppToExecute", 0));
        // setup() runs create, start and resume, so the list sends its request; the controller is
        // returned so that reloaded can later pause and resume it.
        return Robolectric.buildActivity(EnteRemotoActivity.class, list).setup();
    }

    /** The row whose name is name, once the list shows it. */
    private static View row(EnteRemotoActivity list, String name) {
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        // A one-element array because the polling lambda cannot assign a local variable.
        View[] found = new View[1];
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                // txName holds the name, a newline, then the role. Matching name plus "\n" keeps
                // "Operatore x" from matching "Operatore Rinominato x" or a longer name that
                // starts the same way. Only laid-out children are scanned.
                if (text(rv.getChildAt(i), R.id.txName).startsWith(name + "\n")) {
                    found[0] = rv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Unlike row, this checks once without waiting, so it only proves absence after row has
     * already seen the list loaded.
     */
    private static boolean hasRow(EnteRemotoActivity list, String name) {
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i), R.id.txName).startsWith(name + "\n")) {
                return true;
            }
        }
        return false;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a row: the contact dialog it opens. */
    private static AlertDialog tap(View row) {
        // The click goes to txName, not to the row's root view, because that is the view the test
        // drives.
        row.findViewById(R.id.txName).performClick();
        // Idling lets the posted click handling run and the dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog may still return an earlier dialog, so the test also requires that it is
        // showing.
        assertTrue("contact dialog shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** Back in the list after a save: the list reloads itself (it starts anew); the new one. */
    private static EnteRemotoActivity reloaded(ActivityController<EnteRemotoActivity> list) {
        // The returned activity is the one the old instance started, so later lookups must use it
        // and not list.get().
        list.pause().resume();
        return TestSupport.next(list.get(), EnteRemotoActivity.class);
    }

    /**
     * All four fields are set on every call, so each call replaces the previous attempt's values;
     * phone and role are left as they are.
     */
    private static void fill(InsertDeviceActivity form, String name, String user, String psw, String confirm) {
        ((EditText) form.findViewById(R.id.editInsNome)).setText(name);
        ((EditText) form.findViewById(R.id.editInsUserId)).setText(user);
        ((EditText) form.findViewById(R.id.editInsPsw)).setText(psw);
        ((EditText) form.findViewById(R.id.editInsConfPsw)).setText(confirm);
    }

    /** Save, then the answer's dialog; answers its message. */
    private static String save(InsertDeviceActivity form) {
        form.findViewById(R.id.buttonInsSave).performClick();
        // The server answers asynchronously, so this polls until a showing AlertDialog appears.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the positive press, which closes the dialog.
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        press(d, DialogInterface.BUTTON_POSITIVE);
        return msg;
    }

    /** A dialog's button pressed (the dialog runs its listener from the looper). */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null means the field has no error, which is how the rules test sees an earlier error being
     * cleared.
     */
    private static CharSequence error(InsertDeviceActivity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    /** J8: an admin's device list shows the decrypted passwords; a tap offers call, message, update; Call dials. */
    @Test
    public void devicesShowPasswordsAndATapOffersToCall() throws Exception {
        String admin = "lda" + TestSupport.unique(8), staff = "lds" + TestSupport.unique(8);
        int[] ente = enteWithAdmin(admin);
        TestSupport.newDevice(ente[0], staff, "cassa77", MyDefs.USER_STAFF_STR);

        // Level 5 with the admin's id: the view that shows credentials and opens the contact
        // dialog.
        EnteRemotoActivity list = devices(5, ente).get();
        View row = row(list, "Operatore " + staff);
        assertEquals("Operatore " + staff + "\nSTAFF", text(row, R.id.txName));
        // Info is phone, newline, username, comma, clear password, for example
        // "0734111111\nlds…,cassa77".
        assertEquals(TEL + "\n" + staff + ",cassa77", text(row, R.id.txInfo));
        assertEquals(TEL + "\n" + admin + ",admin123", text(row(list, "Operatore " + admin), R.id.txInfo));

        AlertDialog d = tap(row);
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // The message is the row's name, a blank line, then the phone.
        assertTrue(msg.startsWith("Operatore " + staff + "\n\n" + TEL));
        assertEquals(list.getString(R.string.sms_str), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(list.getString(R.string.update_str), d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and places no
        // call.
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + TEL, dial.getDataString());
    }

    /** J8 rule: staff (4) sees no passwords and no admin rows, and a tap offers no dialog. */
    @Test
    public void staffSeeNeitherPasswordsNorAdmins() throws Exception {
        String admin = "lra" + TestSupport.unique(8), staff = "lrs" + TestSupport.unique(8);
        int[] ente = enteWithAdmin(admin);
        // Overwriting index 1 makes home run as the staff account instead of the admin.
        ente[1] = TestSupport.newDevice(ente[0], staff, "cassa77", MyDefs.USER_STAFF_STR);

        EnteRemotoActivity list = devices(4, ente).get();
        View row = row(list, "Operatore " + staff);
        // Info is the bare phone with no username or password line.
        assertEquals(TEL, text(row, R.id.txInfo));
        // row has already waited for the list, so a one-shot check is enough to show the admin row
        // is missing.
        assertFalse(hasRow(list, "Operatore " + admin));
        row.findViewById(R.id.txName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was shown earlier in this test, so null means the tap opened none.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** J9: mode 20 Insert, the form, Save: saved and listed; that username and password then log in (J4). */
    @Test
    public void insertedDeviceIsListedAndLogsIn() throws Exception {
        int[] ente = enteWithAdmin("lia" + TestSupport.unique(8));
        String user = "lin" + TestSupport.unique(8);

        ActivityController<EnteRemotoActivity> list = devices(5, ente);
        shadowOf(list.get()).clickMenuItem(R.id.MENU_ITEM_INS);
        InsertDeviceActivity form = TestSupport.next(list.get(), InsertDeviceActivity.class);
        fill(form, "Cassa Nuova", user, "nuova12", "nuova12");
        ((EditText) form.findViewById(R.id.editInsTelefono)).setText("0734555555");
        ((Spinner) form.findViewById(R.id.spinnerInsRuolo)).setSelection(2); // Staff
        // Idling lets the spinner deliver its selection to the form before Save reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.save_device_ok_str), save(form));
        // After a successful save the form finishes and hands control back to the list.
        assertTrue(form.isFinishing());

        View row = row(reloaded(list), "Cassa Nuova");
        assertEquals("0734555555\n" + user + ",nuova12", text(row, R.id.txInfo));

        LoginActivity login = LoginJobTest.typeLogin(LoginJobTest.homeAtEnte(ente[0], "Ente"), user, "nuova12");
        // The new account logs in and reports level 4 in fAdmin, the staff level used elsewhere in
        // this class.
        assertEquals(4, LoginJobTest.loggedIn(login).getIntExtra("fAdmin", 0));
    }

    /** J9 rules: empty name, password not 4-10, confirm differs: field errors, nothing sent; a taken username: message, form stays. */
    @Test
    public void insertFormRules() throws Exception {
        String admin = "lfa" + TestSupport.unique(8);
        int[] ente = enteWithAdmin(admin);
        ActivityController<EnteRemotoActivity> list = devices(5, ente);
        shadowOf(list.get()).clickMenuItem(R.id.MENU_ITEM_INS);
        InsertDeviceActivity form = TestSupport.next(list.get(), InsertDeviceActivity.class);
        // The same message covers both a too-short and a too-long password.
        String pswError = form.getString(R.string.err_password_str);
        View save = form.findViewById(R.id.buttonInsSave);

        // Only the name is wrong here, because "abcd" has 4 characters and is in range.
        fill(form, "", "lfu" + TestSupport.unique(8), "abcd", "abcd");
        save.performClick();
        assertEquals(form.getString(R.string.name_empty_error_str), String.valueOf(error(form, R.id.editInsNome)));
        // "abc" has 3 characters, one below the range; the name error is cleared once the name is
        // filled.
        fill(form, "Cassa", "lfu" + TestSupport.unique(8), "abc", "abc");
        save.performClick();
        assertNull(error(form, R.id.editInsNome));
        assertEquals(pswError, String.valueOf(error(form, R.id.editInsPsw)));
        // 11 characters, one above the range; the confirm also differs, but only the password
        // error is asserted.
        fill(form, "Cassa", "lfu" + TestSupport.unique(8), "abcdefghijk", "abcdefghij");
        save.performClick();
        assertEquals(pswError, String.valueOf(error(form, R.id.editInsPsw)));
        // Both values have 10 characters and differ only in the last one, so the password passes
        // and the confirm check fails.
        fill(form, "Cassa", "lfu" + TestSupport.unique(8), "abcdefghij", "abcdefghik");
        save.performClick();
        assertNull(error(form, R.id.editInsPsw));
        assertEquals(form.getString(R.string.err_conf_password_str), String.valueOf(error(form, R.id.editInsConfPsw)));
        shadowOf(Looper.getMainLooper()).idle();
        // None of the four attempts reached the server, because no answer dialog exists.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        // The admin's username already exists in this ente, so the server refuses it. The reply
        // starts with insert_device_str and a comma, and the form stays open.
        fill(form, "Cassa", admin, "abcd", "abcd");
        String msg = save(form);
        assertTrue(msg, msg.startsWith(form.getString(R.string.insert_device_str) + ","));
        assertFalse(form.isFinishing());
    }

    /** J10: J8's dialog, Update, the form filled with the device, edit, Save: the changes come back in the list. */
    @Test
    public void updatedDeviceComesBackChanged() throws Exception {
        int[] ente = enteWithAdmin("lua" + TestSupport.unique(8));
        String user = "luu" + TestSupport.unique(8);
        TestSupport.newDevice(ente[0], user, "vecchia1", MyDefs.USER_STAFF_STR);

        ActivityController<EnteRemotoActivity> list = devices(5, ente);
        AlertDialog d = tap(row(list.get(), "Operatore " + user));
        // The neutral button is Update, which opens the form filled with this device.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        InsertDeviceActivity form = TestSupport.next(list.get(), InsertDeviceActivity.class);
        assertEquals(user, ((EditText) form.findViewById(R.id.editInsUserId)).getText().toString());
        // The form is filled with the device's current clear password.
        assertEquals("vecchia1", ((EditText) form.findViewById(R.id.editInsPsw)).getText().toString());

        fill(form, "Operatore Rinominato " + user, user, "nuova99", "nuova99");
        ((EditText) form.findViewById(R.id.editInsTelefono)).setText("0734999999");
        assertEquals(form.getString(R.string.save_device_ok_str), save(form));

        EnteRemotoActivity again = reloaded(list);
        View row = row(again, "Operatore Rinominato " + user);
        assertEquals("Operatore Rinominato " + user + "\nSTAFF", text(row, R.id.txName));
        assertEquals("0734999999\n" + user + ",nuova99", text(row, R.id.txInfo));
        // The old name is gone and the new one is listed, so the save changed the same device and
        // did not add a second one.
        assertFalse(hasRow(again, "Operatore " + user));
    }
}
