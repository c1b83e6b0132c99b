/*
 * Robolectric tests of the company journeys against a test server that every test shares: listing
 * the home city's aziende and choosing one, inserting one, checking each rule of the form, and
 * updating as city manager and as admin. Each test starts from a MainActivity, clicks buttons,
 * menu items and rows, and follows every activity started along the way by building the next one
 * from the intent it fired. Loading and server round trips are awaited through
 * TestSupport.waitUntil on the list title, the bound rows or the open dialog, and dialogs are
 * answered with their positive button.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanyJobTest {
    @BeforeClass
    public static void server() {
        // Started once for the class and shared by every test, which is why each test makes its
        // names unique.
        TestSupport.startServer();
    }

    /** J3: Companies lists the home city's aziende only; tapping one brings home back with that ente. */
    @Test
    public void companiesListTheCityAndATapChoosesOne() throws Exception {
        // A random suffix keeps rows left on the server by earlier runs from matching.
        String name = "Ditta " + TestSupport.unique(6);
        TestSupport.newAzienda(name, 0);
        String elsewhere = "Ditta " + TestSupport.unique(6);
        // A second azienda saved straight through the server with other parameters; the home list
        // must not show it.
        TestSupport.post("ctrl_in_save_azienda.php", "z1", elsewhere, "z4", TestSupport.unique(11),
                "ic", "2", "ia", "0", "dy", "31", "mv", "31");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        EnteRemotoActivity list = companies(home.get()).get();
        List<String> names = names(list);
        // Once the list has loaded, the title ends with the count in parentheses, and names also
        // waits for that.
        assertTrue(list.getTitle().toString().startsWith("PORTO SAN GIORGIO: LISTA AZIENDE ("));
        assertTrue(names.contains(name));
        assertFalse(names.contains(elsewhere));

        tap(list, names.indexOf(name));
        // Delivers the list's answer to the same home instance, as singleTask does on a device.
        home.newIntent(TestSupport.nextIntent(list, MainActivity.class));
        // Region, district, city and the chosen ente, one per line.
        assertEquals("Marche\nFermo\nPORTO SAN GIORGIO\n" + name,
                ((TextView) home.get().findViewById(R.id.textTitle)).getText().toString());
    }

    /** J6: Insert saves the filled form (a bad e-mail first shows its error, saves nothing); the list shows it. */
    @Test
    public void insertSavesACompanyAndTheListShowsIt() {
        ActivityController<EnteRemotoActivity> list = companies(TestSupport.homeAs(6, 0, 0, 0));
        shadowOf(list.get()).clickMenuItem(R.id.MENU_ITEM_INS);
        InsertAziendaActivity form = TestSupport.next(list.get(), InsertAziendaActivity.class);
        // Paused while the form is in front, so the resume below acts like coming back to the
        // list.
        list.pause();
        String name = "Ditta " + TestSupport.unique(6);
        fill(form, name, TestSupport.unique(11), "ditta.mail.example");
        save(form);
        // The bad address only marks its field; no dialog means nothing was sent.
        assertEquals(form.getString(R.string.err_ins_email_str), error(form, R.id.azInsEmail));
        assertNull(ShadowDialog.getLatestDialog());

        set(form, R.id.azInsEmail, "ditta@mail.example");
        save(form);
        answer(form.getString(R.string.save_azienda_ok_str));
        // Answering the success dialog closes the form.
        assertTrue(form.isFinishing());
        list.resume();
        // On resume the list starts a fresh copy of itself, read here as again.
        EnteRemotoActivity again = TestSupport.next(list.get(), EnteRemotoActivity.class);
        assertTrue(names(again).contains(name));
    }

    /** J6 rules: each bad field shows its error and nothing is saved; a CF of 11 or 16 passes. */
    @Test
    public void formFlagsEachBadFieldAndPassesTheBounds() {
        ActivityController<EnteRemotoActivity> list = companies(TestSupport.homeAs(6, 0, 0, 0));
        shadowOf(list.get()).clickMenuItem(R.id.MENU_ITEM_INS);
        InsertAziendaActivity form = TestSupport.next(list.get(), InsertAziendaActivity.class);
        String empty = form.getString(R.string.err_vuoto_str);
        String cf = form.getString(R.string.err_fiscal_code_partita_iva_str);
        String email = form.getString(R.string.err_ins_email_str);
        // Expected text is the max-days message followed by "31".
        String days = form.getString(R.string.err_ins_max_day_str) + "31";
        // Each case is a field, the bad text and its expected error: CFs of 10 and 12 digits fail
        // where 11 (in fill) passes, days 0 and 32 fail around 31, and 0 movement days fails.
        Object[][] bad = {{R.id.azInsNome, "", empty}, {R.id.azInsAddr, "", empty},
                {R.id.azInsTelefono, "", empty}, {R.id.azInsCF, "", cf}, {R.id.azInsCF, "1234567890", cf},
                {R.id.azInsCF, "123456789012", cf}, {R.id.azInsEmail, "", email},
                {R.id.azInsEmail, "ditta@mail", email}, {R.id.azInsDays, "0", days}, {R.id.azInsDays, "32", days},
                {R.id.azInsMov, "0", form.getString(R.string.err_ins_min_day_str)}};
        for (Object[] c : bad) {
            // Valid values are filled again each round, so only the one bad field differs from a
            // good form.
            fill(form, "Ditta", "12345678901", "ditta@mail.example");
            set(form, (int) c[0], (String) c[1]);
            save(form);
            // The bad text, quoted, names the failing case.
            assertEquals("'" + c[1] + "'", c[2], error(form, (int) c[0]));
        }
        assertNull(ShadowDialog.getLatestDialog());

        // A 16-character CF passes; the empty name keeps the save from happening, so no dialog
        // opens, while the other fields show no error.
        fill(form, "", "RSSMRA80A01H501U", "ditta@mail.example");
        save(form);
        assertEquals(empty, error(form, R.id.azInsNome));
        for (int field : new int[] {R.id.azInsAddr, R.id.azInsTelefono, R.id.azInsCF, R.id.azInsEmail}) {
            assertNull(error(form, field));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** J7: a city manager's Update lists the companies; a tap, edits, Save and Yes store the changes; its Insert saves a new one. */
    @Test
    public void updateStoresTheChangedFields() throws Exception {
        String name = "Ditta " + TestSupport.unique(6);
        TestSupport.newAzienda(name, 0);
        ActivityController<EnteRemotoActivity> list = companies(TestSupport.homeAs(6, 0, 0, 0));
        // Update opens a second list, whose rows open the filled form.
        shadowOf(list.get()).clickMenuItem(R.id.MENU_ITEM_UPD);
        ActivityController<EnteRemotoActivity> upd = open(list.get(), EnteRemotoActivity.class);
        tap(upd.get(), names(upd.get()).indexOf(name));
        InsertAziendaActivity form = TestSupport.next(upd.get(), InsertAziendaActivity.class);
        upd.pause();
        assertEquals("info@azienda.example", text(form, R.id.azInsEmail));
        set(form, R.id.azInsAddr, "Via Nuova 9");
        set(form, R.id.azInsTelefono, "0734999999");
        set(form, R.id.azInsEmail, "nuova@azienda.example");
        set(form, R.id.azInsDays, "7");
        // Toggles the cash switch; the checked assertion below holds only if it started off.
        form.findViewById(R.id.switchCassa).performClick();
        save(form);
        // Two dialogs in turn: the confirmation of the update, then the success message.
        answer(form.getString(R.string.update_ente_str));
        answer(form.getString(R.string.save_azienda_ok_str));

        upd.resume();
        EnteRemotoActivity again = TestSupport.next(upd.get(), EnteRemotoActivity.class);
        tap(again, names(again).indexOf(name));
        InsertAziendaActivity back = TestSupport.next(again, InsertAziendaActivity.class);
        assertEquals("Via Nuova 9", text(back, R.id.azInsAddr));
        assertEquals("0734999999", text(back, R.id.azInsTelefono));
        assertEquals("nuova@azienda.example", text(back, R.id.azInsEmail));
        assertEquals("7", text(back, R.id.azInsDays));
        assertTrue(((Switch) back.findViewById(R.id.switchCassa)).isChecked());

        // Insert works from the update list as well.
        shadowOf(again).clickMenuItem(R.id.MENU_ITEM_INS);
        InsertAziendaActivity added = TestSupport.next(again, InsertAziendaActivity.class);
        fill(added, "Ditta " + TestSupport.unique(6), TestSupport.unique(11), "altra@azienda.example");
        save(added);
        answer(added.getString(R.string.save_azienda_ok_str));
    }

    /** J7: an admin's (level 5) Update opens the form of the own ente chosen on home; the change is stored. */
    @Test
    public void adminUpdatesTheOwnEnte() throws Exception {
        String name = "Ditta " + TestSupport.unique(6);
        // newAzienda answers the ente id, which is passed to homeAs.
        int ente = TestSupport.newAzienda(name, 0);
        EnteRemotoActivity list = companies(TestSupport.homeAs(5, 0, ente, 0)).get();
        tap(list, names(list).indexOf(name));
        // Home is built anew from the intent the list fired, then asked for the list again.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                TestSupport.nextIntent(list, MainActivity.class)).setup().get();
        list = companies(home).get();
        // For this level Update goes straight to the form, without a second list.
        shadowOf(list).clickMenuItem(R.id.MENU_ITEM_UPD);
        InsertAziendaActivity form = TestSupport.next(list, InsertAziendaActivity.class);
        assertEquals(name, text(form, R.id.azInsNome));
        assertEquals("info@azienda.example", text(form, R.id.azInsEmail));
        set(form, R.id.azInsAddr, "Via Nuova 5");
        save(form);
        answer(form.getString(R.string.update_ente_str));
        answer(form.getString(R.string.save_azienda_ok_str));

        list = companies(home).get();
        // txInfo of the ente's row shows the stored address.
        View row = row(list.findViewById(R.id.recyclerview), names(list).indexOf(name));
        assertEquals("Via Nuova 5", ((TextView) row.findViewById(R.id.txInfo)).getText().toString());
    }

    /** Home's Companies: the list it opens, loaded. */
    private static ActivityController<EnteRemotoActivity> companies(MainActivity home) {
        home.findViewById(R.id.btnCompanies).performClick();
        // Clicking Companies starts the list; open builds it from that intent.
        return open(home, EnteRemotoActivity.class);
    }

    /** The activity that from started next, built with that very intent, with its controller. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Robolectric only records the started intent, so building the activity from it and
        // running setup (create, start, resume) does the launch here.
        return Robolectric.buildActivity(cls, TestSupport.nextIntent(from, cls)).setup();
    }

    /** The names the list shows, row by row, once its title shows the count. */
    private static List<String> names(EnteRemotoActivity list) {
        // The closing parenthesis of the count appears only after the server answers.
        TestSupport.waitUntil(() -> list.getTitle().toString().endsWith(")"));
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        // Each row is scrolled into view first, since the RecyclerView binds only the rows on
        // screen.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(rv, i).findViewById(R.id.txName)).getText().toString());
        }
        return names;
    }

    private static void tap(EnteRemotoActivity list, int position) {
        row(list.findViewById(R.id.recyclerview), position).findViewById(R.id.txName).performClick();
    }

    /** That row, scrolled into view. */
    private static View row(RecyclerView rv, int position) {
        // Holders exist only for laid-out rows, so the lookup stays null until the scroll has been
        // processed.
        rv.scrollToPosition(position);
        TestSupport.waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void fill(InsertAziendaActivity form, String name, String cf, String email) {
        set(form, R.id.azInsNome, name);
        set(form, R.id.azInsAddr, "Via Nuova 3");
        set(form, R.id.azInsTelefono, "0734555555");
        set(form, R.id.azInsCF, cf);
        set(form, R.id.azInsEmail, email);
        set(form, R.id.azInsDays, "31");
        set(form, R.id.azInsMov, "31");
    }

    private static void set(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static String text(Activity form, int field) {
        return ((EditText) form.findViewById(field)).getText().toString();
    }

    private static String error(Activity form, int field) {
        // null when the field has no error set.
        CharSequence error = ((EditText) form.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    private static void save(InsertAziendaActivity form) {
        form.findViewById(R.id.azButtonSave).performClick();
    }

    /** Waits for the app's dialog with that message and taps its first button. */
    private static void answer(String message) {
        // Waits for a showing AlertDialog with exactly this message, so an earlier dialog is not
        // taken by mistake.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
