/*
 * Exercises the access, credit and movement lists and their PDF export end to end under
 * Robolectric. Each test builds its own ente through helpers and posts accesses or payments
 * straight to the server scripts. It then opens the lists from home and checks rows, dialogs and
 * written files. The instance fields carry the current test's ids from cashDesk to the pay, access
 * and list helpers. rows waits for the first laid-out child and then asserts the adapter's total.
 * The PDF tests swap in ShadowPdfDocument and read back the text of files under external storage's
 * myctrlin folder.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubpdf.ShadowPdfDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The lists of accesses, credits and movements, their search and their PDF (J15, J16, J18-J20). */
@RunWith(RobolectricTestRunner.class)
public class ListJobTest {
    /**
     * JUnit makes a new instance for each test, so these ids never carry over between tests.
     */
    private int ente, dev, alfaId, zetaId;
    private String op, alfa, zeta;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** J15: Accesses lists the ente's accesses of the day, also after a rotation; a CF keeps that user's, an emptied one
     *  the ente's again; a bad or unknown CF is refused. */
    @Test
    public void accessesListTheDayAndACodeNarrowsThemToTheUser() throws Exception {
        String gym = "Palestra " + TestSupport.unique(6);
        ente = TestSupport.newAzienda(gym, 0);
        dev = TestSupport.newDevice(ente, "ad" + TestSupport.unique(6), "1234", MyDefs.USER_ADMIN_STR);
        String cf = "ACCA" + TestSupport.unique(12);
        String anna = "Anna " + TestSupport.unique(6), bruno = "Bruno " + TestSupport.unique(6);
        int annaId = TestSupport.newUser(ente, anna, cf, tag());
        int brunoId = TestSupport.newUser(ente, bruno, "ACCB" + TestSupport.unique(12), tag());
        // Times are hhmm integers, so 930 becomes " 09:30". Bruno's access at 1100 is dated
        // yesterday and must not be listed.
        access(annaId, today(), 930);
        access(brunoId, today(), 1000);
        access(annaId, today(), 1815);
        access(brunoId, today() - 1, 1100);

        MainActivity home = TestSupport.homeAs(5, dev, ente, 0);
        home.findViewById(R.id.btnAccesses).performClick();
        ActivityController<ListaAccessiActivity> picker = Robolectric.buildActivity(ListaAccessiActivity.class,
                TestSupport.nextIntent(home, ListaAccessiActivity.class)).setup();
        // recreate() stands in for a rotation: the period shown must survive it, and no dialog may
        // pop up.
        String shown = shown(picker.get());
        ListaAccessiActivity pick = picker.recreate().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(shown, shown(pick));
        pick.findViewById(R.id.buttonSaerchOk).performClick();
        Intent accesses = TestSupport.nextIntent(pick, EnteRemotoActivity.class);
        // The list intent carries the logged-in device's id under userIDAdmin.
        assertEquals(dev, accesses.getIntExtra("userIDAdmin", 0));
        // Three rows for today, newest first: Anna at 18:15, Bruno at 10:00, then Anna at 09:30.
        RecyclerView all = rows(Robolectric.buildActivity(EnteRemotoActivity.class, accesses).setup().get(), 3);
        assertTrue(text(all, 0, R.id.txName).startsWith(anna + "\n"));
        assertTrue(text(all, 0, R.id.txInfo).endsWith(" 18:15"));
        assertTrue(text(all, 1, R.id.txName).startsWith(bruno + "\n"));
        assertTrue(text(all, 2, R.id.txInfo).endsWith(" 09:30"));

        EditText edCf = pick.findViewById(R.id.edAccCF);
        // Seven characters, so the length check refuses it before any request and no activity is
        // started.
        edCf.setText("ACCA123");
        pick.findViewById(R.id.buttonSaerchOk).performClick();
        assertEquals("Il codice fiscale deve avere 16 caratteri", edCf.getError().toString());
        assertNull(shadowOf(pick).peekNextStartedActivity());

        TextView info = pick.findViewById(R.id.listInfo);
        // The code has the right length (4 + 12) but belongs to no user, so the server's answer is
        // shown in listInfo.
        edCf.setText("NONE" + TestSupport.unique(12));
        pick.findViewById(R.id.buttonSaerchOk).performClick();
        TestSupport.waitUntil(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("Verifica utente,Utente non trovato", info.getText().toString());

        // The lower-cased known code is accepted and yields only Anna's two accesses. Here the
        // first line of each row is the ente's name, not the user's.
        edCf.setText(cf.toLowerCase());
        pick.findViewById(R.id.buttonSaerchOk).performClick();
        TestSupport.waitUntil(() -> shadowOf(pick).peekNextStartedActivity() != null);
        RecyclerView own = rows(TestSupport.next(pick, EnteRemotoActivity.class), 2);
        assertTrue(text(own, 0, R.id.txName).startsWith(gym + "\n"));
        assertTrue(text(own, 1, R.id.txInfo).endsWith(" 09:30"));

        // An emptied code goes back to all three of the ente's accesses.
        edCf.setText("");
        pick.findViewById(R.id.buttonSaerchOk).performClick();
        rows(TestSupport.next(pick, EnteRemotoActivity.class), 3);
    }

    /** J16: Cash lists the ente's users by name with their credit; a tap shows the movements or opens an operation. */
    @Test
    public void cashListsCreditsByNameAndATapOffersMovementsOrAnOperation() throws Exception {
        cashDesk();
        // Zeta gets a deposit of 40 and a chip payment of 12.5 with cause 2, so the credit is 40 -
        // 12.5 = 27.5; Alfa's only deposit leaves 25.5.
        pay(zetaId, 1, 40, 0);
        pay(zetaId, 0, 12.5, 2);
        pay(alfaId, 1, 25.5, 0);

        EnteRemotoActivity list = cashList();
        RecyclerView rv = rows(list, 2);
        // Rows are sorted by upper-cased name, so Alfa comes first even though Zeta was created
        // first.
        assertEquals(alfa.toUpperCase() + "\n0734222222", text(rv, 0, R.id.txName));
        assertEquals("Credito: 25.5 euro", text(rv, 0, R.id.txInfo));
        assertEquals(zeta.toUpperCase() + "\n0734222222", text(rv, 1, R.id.txName));
        assertEquals("Credito: 27.5 euro", text(rv, 1, R.id.txInfo));

        rv.getChildAt(1).findViewById(R.id.txName).performClick();
        // The positive button of the tap dialog leads to the period screen for that user's
        // movements.
        press(DialogInterface.BUTTON_POSITIVE);
        ListMovimentiActivity period = TestSupport.next(list, ListMovimentiActivity.class);
        assertEquals(zeta, ((TextView) period.findViewById(R.id.tvMovUtente)).getText().toString());
        period.findViewById(R.id.buttonMovOk).performClick();
        Intent movements = TestSupport.nextIntent(period, EnteRemotoActivity.class);
        assertEquals(dev, movements.getIntExtra("userIDAdmin", 0));
        RecyclerView moves = rows(Robolectric.buildActivity(EnteRemotoActivity.class, movements).setup().get(), 2);
        assertEquals("Operatore: Operatore " + op, text(moves, 0, R.id.txName));
        // Cause 2 shows as "Bar"; row 0 is the chip payment and row 1 the deposit.
        assertTrue(text(moves, 0, R.id.txInfo).contains("Pagato: 12.5 euro\nCausale: Bar"));
        assertTrue(text(moves, 1, R.id.txInfo).contains("Versato: 40.0 euro"));

        rv.getChildAt(1).findViewById(R.id.txName).performClick();
        // The negative button opens a payment operation for the same user instead.
        press(DialogInterface.BUTTON_NEGATIVE);
        PaymentsActivity payments = TestSupport.next(list, PaymentsActivity.class);
        assertEquals(zeta, ((TextView) payments.findViewById(R.id.textBillUser)).getText().toString());
        assertFalse(payments.isFinishing());
    }

    /** J18: Daily from the cash list lists the day's movements and shows the day's totals by cause. */
    @Test
    public void dailyMovementsShowTheTotalsByCause() throws Exception {
        cashDesk();
        pay(alfaId, 1, 50, 0);
        // Amounts for the trace: a deposit of 50, and a chip payment of 20 with cause 4 that is
        // counted only under chip, not under Abbonamento.
        pay(alfaId, 0, 20, 4);
        // Cash payments by cause: 2 gives 3.5 + 1.5 = 5 Bar, 1 gives 10 Servizi, 4 gives 6
        // Abbonamento, 8 gives 7 Tesseramento, and 256 gives 2 Varie, for 30 in cash.
        pay(zetaId, 2, 3.5, 2);
        pay(zetaId, 2, 1.5, 2);
        pay(zetaId, 2, 10, 1);
        pay(zetaId, 2, 6, 4);
        pay(zetaId, 2, 7, 8);
        pay(zetaId, 2, 2, 256);
        // Yesterday's deposit of 99 is posted directly with the day set to today minus one, so it
        // is left out of the day's list and totals.
        TestSupport.post("ctrl_in_save_payment.php", payment(alfaId, 1, 99, 0, today() - 1));

        // Eight of today's movements; row 0 is the last one posted, the 2.0 Varie cash payment.
        RecyclerView rv = rows(dailyList(), 8);
        assertEquals("Operatore: Operatore " + op + "\nUtente: " + zeta, text(rv, 0, R.id.txName));
        assertTrue(text(rv, 0, R.id.txInfo).contains("Pagato in contanti: 2.0 euro\nCausale: Varie"));
        // The totals dialog is the latest one shown when the daily list loads. The day's takings
        // are 50 deposited + 30 cash = 80, and the chip payment is listed on its own.
        TextView totals = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Incasso del giorno: 80.0 euro\n - Ricariche: 50.0 euro\n - Pagato in contanti: 30.0 euro"
                + "\n   - Servizi: 10.0 euro\n   - Bar: 5.0 euro\n   - Abbonamento: 6.0 euro"
                + "\n   - Tesseramento: 7.0 euro\n   - Varie: 2.0 euro\n\nPagato con chip: 20.0 euro",
                totals.getText().toString());
    }

    /** J19: Search in the day's movements keeps only the rows of the operator and cause asked for. */
    @Test
    public void searchKeepsTheMovementsOfTheTextAndCause() throws Exception {
        cashDesk();
        String other = "op" + TestSupport.unique(6);
        // A second staff operator, so the text search has a different operator to keep.
        int dev2 = TestSupport.newDevice(ente, other, "1234", MyDefs.USER_STAFF_STR);
        pay(alfaId, 1, 50, 0);
        pay(zetaId, 2, 3.5, 2);
        pay(zetaId, dev2, 2, 4, 2);
        // The other operator has two cash movements, 4.0 Bar and 10.0 Servizi, so the text alone
        // would keep two rows.
        pay(zetaId, dev2, 2, 10, 1);
        EnteRemotoActivity day = dailyList();
        rows(day, 4);

        shadowOf(day).clickMenuItem(R.id.MENU_ITEM_SEARCH);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.editSMString)).setText(other);
        // the cause spinner then reports its choice from layout, with the row's view, as a device does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // try/finally makes sure the system property never leaks into later tests.
        try {
            // Idling before and after lets the spinner lay out first and then report its new
            // choice.
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) search.findViewById(R.id.spinnerSM)).setSelection(3);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        search.findViewById(R.id.btnOkEditSMString).performClick();
        // Only the 4.0 Bar row of the other operator is left, which shows that spinner position 3
        // picks the Bar cause.
        RecyclerView found = rows(TestSupport.next(day, EnteRemotoActivity.class), 1);
        assertEquals("Operatore: Operatore " + other + "\nUtente: " + zeta, text(found, 0, R.id.txName));
        assertTrue(text(found, 0, R.id.txInfo).contains("Pagato in contanti: 4.0 euro\nCausale: Bar"));
    }

    /** J20: PDF on the cash list, then on the devices list, writes each list into its own PDF under /myctrlin/. */
    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void pdfsOfTheCashAndDevicesListsAreSavedUnderMyctrlin() throws Exception {
        cashDesk();
        pay(alfaId, 1, 25.5, 0);
        // The external storage state is set to mounted so the app has a place to write its PDFs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "myctrlin");
        File cashPdf = new File(dir, "situazione-cassa.pdf"), devicesPdf = new File(dir, "lista-dispositivi.pdf");
        // Old files are deleted so that existence and content checks see only this run's output.
        cashPdf.delete();
        devicesPdf.delete();
        // Level 5 with the payments service set, so home offers both Cash and Devices.
        MainActivity home = TestSupport.homeAs(5, dev, ente, MyDefs.SERVIZIO_PAGAMENTI);

        home.findViewById(R.id.btnCash).performClick();
        String cash = pdf(TestSupport.next(home, EnteRemotoActivity.class), 2, cashPdf);
        assertTrue(cash.startsWith("%PDF"));
        assertTrue(cash, cash.contains("\n0734222222,\n") && cash.contains("\n25.5\n"));
        // "Alfa " and "Zeta " are five characters, so substring(5) leaves the unique part, which
        // does not depend on the list upper-casing names.
        assertTrue(cash.contains(alfa.substring(5)) && cash.contains(zeta.substring(5)));

        home.findViewById(R.id.btnDevices).performClick();
        // The devices list has only the staff operator cashDesk made, whose password is 1234.
        String devices = pdf(TestSupport.next(home, EnteRemotoActivity.class), 1, devicesPdf);
        assertTrue(devices, devices.startsWith("%PDF") && devices.contains("\n" + op + ",\n") && devices.contains("\n1234\n"));
        assertFalse(devices.contains(alfa.substring(5)) || devices.contains("25.5"));
        // Writing the devices PDF left the cash file unchanged.
        assertEquals(cash, new String(Files.readAllBytes(cashPdf.toPath()), StandardCharsets.UTF_8));
    }

    /** J20 rule: an empty file name or another extension is refused with a field error; a bare name gets .pdf. */
    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void pdfFileNameMustBeGivenAndEndInPdf() throws Exception {
        cashDesk();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "myctrlin");
        // The file is deleted so the final existence check proves this run created it.
        new File(dir, "crediti.pdf").delete();
        EnteRemotoActivity list = cashList();
        rows(list, 2);
        shadowOf(list).clickMenuItem(R.id.MENU_ITEM_PDF);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.editString);

        name.setText("");
        dialog.findViewById(R.id.btnOkEditString).performClick();
        assertEquals("Inserire il nome del file", name.getError().toString());
        name.setText("crediti.txt");
        dialog.findViewById(R.id.btnOkEditString).performClick();
        assertEquals("Il file deve avere estensione .pdf", name.getError().toString());
        assertTrue(dialog.isShowing());
        // The refused name wrote nothing.
        assertFalse(new File(dir, "crediti.txt").exists());

        name.setText("crediti");
        dialog.findViewById(R.id.btnOkEditString).performClick();
        assertFalse(dialog.isShowing());
        // The bare name was saved with ".pdf" appended, and the dialog closed.
        assertTrue(new File(dir, "crediti.pdf").exists());
    }

    // ------------------------------------------------------------------ helpers

    /** A cash-service ente with a staff operator and two users, Zeta made before Alfa. */
    private void cashDesk() throws Exception {
        // The payments service makes Cash available for this ente.
        ente = TestSupport.newAzienda("Cassa " + TestSupport.unique(6), MyDefs.SERVIZIO_PAGAMENTI);
        op = "op" + TestSupport.unique(6);
        dev = TestSupport.newDevice(ente, op, "1234", MyDefs.USER_STAFF_STR);
        zeta = "Zeta " + TestSupport.unique(6);
        alfa = "Alfa " + TestSupport.unique(6);
        // Zeta is created before Alfa so that the list's name order differs from creation order.
        zetaId = TestSupport.newUser(ente, zeta, "ZETA" + TestSupport.unique(12), tag());
        alfaId = TestSupport.newUser(ente, alfa, "ALFA" + TestSupport.unique(12), tag());
    }

    /** Home as a staff operator of the cash ente, Cash: the credit list. */
    private EnteRemotoActivity cashList() {
        // Level 4 is the staff view of the same ente.
        MainActivity home = TestSupport.homeAs(4, dev, ente, MyDefs.SERVIZIO_PAGAMENTI);
        home.findViewById(R.id.btnCash).performClick();
        return TestSupport.next(home, EnteRemotoActivity.class);
    }

    /** Once the list shows its rows, menu PDF, Ok on the offered name: the saved file's text. */
    private static String pdf(EnteRemotoActivity list, int n, File file) throws Exception {
        // The test waits for the rows so the PDF is written from a loaded list.
        rows(list, n);
        shadowOf(list).clickMenuItem(R.id.MENU_ITEM_PDF);
        // Pressing Ok keeps the file name the dialog offers.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOkEditString).performClick();
        // The latest dialog after saving reports the full path of the written file.
        TextView saved = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("File salvato in: " + file.getPath(), saved.getText().toString());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The credit list, menu Daily, Ok on today: the day's movements. */
    private EnteRemotoActivity dailyList() {
        EnteRemotoActivity cash = cashList();
        rows(cash, 2);
        shadowOf(cash).clickMenuItem(R.id.MENU_ITEM_DAILY);
        ListMovimentiActivity period = TestSupport.next(cash, ListMovimentiActivity.class);
        // Ok on the period as first shown, which lists today's movements.
        period.findViewById(R.id.buttonMovOk).performClick();
        return TestSupport.next(period, EnteRemotoActivity.class);
    }

    private void pay(int user, int mode, double amount, int cause) throws Exception {
        // The movement is recorded as made by the cashDesk operator.
        pay(user, dev, mode, amount, cause);
    }

    /** A movement of today as PaymentsActivity sends it: mode 0 chip, 1 deposit, 2 cash. */
    private void pay(int user, int device, int mode, double amount, int cause) throws Exception {
        String[] kv = payment(user, mode, amount, cause, today());
        // Index 3 is the value after the "de" key, which payment always fills with dev; it is
        // replaced here to credit another operator.
        kv[3] = TestSupport.enc(Integer.toString(device));
        TestSupport.post("ctrl_in_save_payment.php", kv);
    }

    private String[] payment(int user, int mode, double amount, int cause, int day) throws Exception {
        // Ids, the "to" value and the mode go through TestSupport.enc; amount, cause, note, day
        // and time are sent plain, and every movement is stamped 1000.
        return new String[] {"da", TestSupport.enc(Integer.toString(ente)), "de", TestSupport.enc(Integer.toString(dev)),
                "te", TestSupport.enc(Integer.toString(user)), "to", TestSupport.enc("0.0"),
                "mo", TestSupport.enc(Integer.toString(mode)), "pa", Double.toString(amount),
                "ccmask", Integer.toString(cause), "ccstr", "", "note", "", "giorno", Integer.toString(day),
                "ora", "1000"};
    }

    private void access(int user, int day, int time) throws Exception {
        // Unlike payments, accesses send every value plain, with no encoding.
        TestSupport.post("ctrl_in_save_access.php", "id_az", Integer.toString(ente), "id_de", Integer.toString(dev),
                "id_ut", Integer.toString(user), "giorno", Integer.toString(day), "ora", Integer.toString(time));
    }

    private static int today() {
        // The date is taken from the app's own calendar class, so it matches the day the app uses
        // when it lists movements.
        return new MyCalendar(RuntimeEnvironment.getApplication()).getIntDate();
    }

    private static double tag() {
        // newUser takes a number here; ten unique characters parsed as a double give each user a
        // distinct one, and this works only if unique returns digits.
        return Double.parseDouble(TestSupport.unique(10));
    }

    /** The list's rows once the server's answer is shown; n of them. */
    private static RecyclerView rows(Activity list, int n) {
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        // This polls until the answer is laid out, then checks the adapter's count, which includes
        // rows not laid out.
        TestSupport.waitUntil(() -> rv.getChildCount() > 0);
        assertEquals(n, rv.getAdapter().getItemCount());
        return rv;
    }

    /** The period the accesses screen shows: both dates and the time. */
    private static String shown(ListaAccessiActivity pick) {
        // Compared before and after recreate to show the chosen period survived.
        return ((TextView) pick.findViewById(R.id.tvDate1)).getText() + " " + ((TextView) pick.findViewById(R.id.tvDate2)).getText()
                + " " + ((TextView) pick.findViewById(R.id.tvTime)).getText();
    }

    private static String text(RecyclerView rv, int row, int id) {
        // Rows are picked by child index, so only laid-out rows can be read.
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Presses that button of the latest androidx dialog (its handler runs on the main looper). */
    private static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The androidx class is named in full because this file imports the platform AlertDialog
        // for the search and PDF dialogs. Idling runs the click's posted handler.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
