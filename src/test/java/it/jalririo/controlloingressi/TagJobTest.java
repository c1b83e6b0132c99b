/*
 * Robolectric tests of tag check-in, the new-user form and the user's own credit, run against the
 * server started once for the class. readTag hands home the intent the system sends for an NFC
 * tag, and home opens ControlloIngressiActivity. Tests then wait on its text or on the latest
 * dialog, and confirm the result on the server through get and TestSupport.post. Each test first
 * creates its own ente, users and devices, and readTag needs home already built with homeAs or an
 * intent. newTag, cf, readTag, get, dialogText and tapYes are also used by PaymentsJobTest.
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
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;

import okhttp3.Request;
import okhttp3.Response;

/** J11 tag check-in, J12 add or update a user, J14 own credit. */
@RunWith(RobolectricTestRunner.class)
public class TagJobTest {
    @BeforeClass
    public static void server() {
        // Runs once before every test in the class. Every test reads or writes through this
        // server.
        TestSupport.startServer();
    }

    /** J11: a known tag on home (level 3) saves the access at the ente and shows it. */
    @Test
    public void aKnownTagSavesAndShowsTheAccess() throws Exception {
        int ente = TestSupport.newAzienda("Palestra Tag", 0);
        long tag = newTag();
        int user = TestSupport.newUser(ente, "Anna Verdi", cf(), tag);
        // The device gets the CLIENT_EN role, which RulesTest maps to level 3, and home is opened
        // at level 3 for it.
        int device = TestSupport.newDevice(ente, "op" + TestSupport.unique(9), "1234", MyDefs.USER_CLIENT_EN_STR);
        ControlloIngressiActivity check = readTag(TestSupport.homeAs(3, device, ente, 0), tag);
        TextView tv = check.findViewById(R.id.title_caccessi);
        // The access is saved through the server, so the text changes only after the reply. Hence
        // the wait before the final check.
        TestSupport.waitUntil(() -> tv.getText().toString().contains("Ingresso registrato"));
        assertTrue(tv.getText().toString().endsWith("Anna Verdi\nIngresso registrato"));
        // The server lists one access at this ente, for this user, dated with today's packed date.
        JSONArray accesses = get("ctrl_in_get_access.php?id1=1&id2=" + ente + "&id3=0&id4=0&id5=0");
        assertEquals(1, accesses.length());
        assertEquals(user, accesses.getJSONObject(0).getInt("ut_id"));
        assertEquals(today(), accesses.getJSONObject(0).getInt("giorno"));
    }

    /** J11 rules: level 3 gets no offer for an unknown tag; the cash card opens the cash desk in cash mode, saving no access. */
    @Test
    public void unknownTagsAndTheCashCard() throws Exception {
        int ente = TestSupport.newAzienda("Lido Cassa", MyDefs.SERVIZIO_PAGAMENTI);
        // Level 3 with device 0 reads a tag no user holds.
        readTag(TestSupport.homeAs(3, 0, ente, MyDefs.SERVIZIO_PAGAMENTI), newTag());
        TestSupport.waitUntil(() -> dialogText().contains("Utente non trovato"));
        // At level 3 the not-found message has no offer to link the tag, unlike level 5 in
        // offerForm.
        assertFalse(dialogText().contains("Vuoi associare"));

        long card = newTag();
        // A fiscal code beginning with MyDefs.CASSA_CF marks this user as the cash card.
        TestSupport.newUser(ente, "Cassa Lido", MyDefs.CASSA_CF + TestSupport.unique(9), card);
        ControlloIngressiActivity check = readTag(TestSupport.homeAs(4, 0, ente, MyDefs.SERVIZIO_PAGAMENTI), card);
        // The check screen finishes itself and starts the cash desk.
        TestSupport.waitUntil(check::isFinishing);
        PaymentsActivity desk = TestSupport.next(check, PaymentsActivity.class);
        assertEquals("Cassa Lido", ((TextView) desk.findViewById(R.id.textBillUser)).getText().toString());
        Spinner mode = desk.findViewById(R.id.spinnerBillMode);
        // The cash card fixes the mode to cash and disables the spinner. No access is stored, as
        // the count of 0 below shows.
        assertEquals("Paga in contanti", mode.getSelectedItem());
        assertFalse(mode.isEnabled());
        assertEquals(0, get("ctrl_in_get_access.php?id1=1&id2=" + ente + "&id3=0&id4=0&id5=0").length());
    }

    /** J12: an unknown tag at level 5 offers a new user; a bad e-mail is refused, then Save stores the user and the tag finds it. */
    @Test
    public void anUnknownTagBecomesANewUser() throws Exception {
        int ente = TestSupport.newAzienda("Circolo Nuovo", 0);
        long tag = newTag();
        MainActivity home = TestSupport.homeAs(5, 0, ente, 0);
        InsertUserActivity form = offerForm(home, tag);
        String cf = cf();
        // The first Save carries an e-mail with no "@" and must stop on the e-mail error. The
        // second Save is the one that stores.
        fill(form, "Marco Neri", "Via Po 3", "0734333333", cf, "marco.mail.example");
        assertEquals("Indirizzo email non valido", ((EditText) form.findViewById(R.id.editInsEmail)).getError().toString());
        fill(form, "Marco Neri", "Via Po 3", "0734333333", cf, "marco@mail.example");
        TestSupport.waitUntil(() -> dialogText().equals("Utente salvato"));

        // Reading the same tag from the same home now finds the new user and saves an access.
        TextView tv = readTag(home, tag).findViewById(R.id.title_caccessi);
        TestSupport.waitUntil(() -> tv.getText().toString().endsWith("Marco Neri\nIngresso registrato"));
        // The server's lookup by tag returns the fiscal code that was typed.
        assertEquals(cf, TestSupport.post("ctrl_in_user.php", "uidtag", Long.toString(tag)).getString("cf"));
    }

    /** J12: a CF already known asks to confirm, and Ok updates that user, who then holds the new tag. */
    @Test
    public void aKnownFiscalCodeUpdatesThatUser() throws Exception {
        int ente = TestSupport.newAzienda("Circolo Vecchio", 0);
        String cf = cf();
        int user = TestSupport.newUser(ente, "Luca Bianchi", cf, newTag());
        long tag = newTag();
        InsertUserActivity form = offerForm(TestSupport.homeAs(5, 0, ente, 0), tag);
        // The lower-cased code with an empty e-mail is still matched to the existing user, and an
        // empty e-mail is accepted.
        fill(form, "Luca Bianchi Rossi", "Via Nuova 9", "0734444444", cf.toLowerCase(), "");
        TestSupport.waitUntil(() -> dialogText().startsWith("Utente già presente"));
        // Confirming the "already present" dialog updates the existing user instead of adding a
        // new one.
        tapYes();
        TestSupport.waitUntil(() -> dialogText().equals("Utente salvato"));
        org.json.JSONObject found = TestSupport.post("ctrl_in_user.php", "uidtag", Long.toString(tag));
        // The tag now belongs to the same user id, under the new name.
        assertEquals(user, found.getInt("idutente"));
        assertEquals("Luca Bianchi Rossi", found.getString("nome"));
    }

    /** J12 rules: CF not 16 long, empty name, address or phone and a bad e-mail each show their error, and nothing is saved. */
    @Test
    public void theUserFormRefusesBadFields() throws Exception {
        InsertUserActivity form = offerForm(TestSupport.homeAs(5, 0, TestSupport.newAzienda("Circolo Regole", 0), 0), newTag());
        // The dialog shown last is the offer. If it is still the latest at the end, no "saved"
        // message was shown.
        Dialog offer = ShadowDialog.getLatestDialog();
        // With every field empty, the fiscal code, name, address and phone fields each show an
        // error, while the empty e-mail shows none.
        fill(form, "", "", "", "", "");
        assertEquals("Il codice fiscale deve avere 16 caratteri", error(form, R.id.editInsCF));
        assertEquals("Campo obbligatorio", error(form, R.id.editInsNome));
        assertEquals("Campo obbligatorio", error(form, R.id.editInsAddr));
        assertEquals("Campo obbligatorio", error(form, R.id.editInsTelefono));
        assertNull(error(form, R.id.editInsEmail));
        String cf = cf();
        // substring(1) leaves 15 characters, one short of the 16 required.
        fill(form, "Eva Blu", "Via Sole 1", "0734555555", cf.substring(1), "eva@mail.example");
        assertEquals("Il codice fiscale deve avere 16 caratteri", error(form, R.id.editInsCF));
        assertNull(error(form, R.id.editInsNome));
        fill(form, "Eva Blu", "Via Sole 1", "0734555555", cf, "eva@mail");
        assertEquals("Indirizzo email non valido", error(form, R.id.editInsEmail));
        assertNull(error(form, R.id.editInsCF));
        assertTrue(ShadowDialog.getLatestDialog() == offer);
        // A success of 0 for the fiscal code confirms that no Save stored a user.
        assertEquals(0, TestSupport.post("ctrl_in_get_user_id.php", "u", TestSupport.enc(cf)).getInt("success"));
    }

    /** J14: level 1's Credit shows name, CF, e-mail and credit; Ok, then the period's Ok, lists only the user's own movements. */
    @Test
    public void ownCreditAndOwnMovements() throws Exception {
        int ente = TestSupport.newAzienda("Piscina Credito", MyDefs.SERVIZIO_PAGAMENTI);
        long tag = newTag();
        String cf = cf();
        int user = TestSupport.newUser(ente, "Sara Gialli", cf, tag);
        int other = TestSupport.newUser(ente, "Altro Utente", cf(), newTag());
        // Both users get a deposit, so a list showing one row proves it is filtered to this user.
        deposit(ente, user, 30);
        deposit(ente, other, 5);
        // Sets the extras that login sends for level 1, with the user's tag as a double in
        // "userTag".
        Intent login = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        login.putExtra("appId", R.id.admin_layout);
        login.putExtra("fAdmin", 1);
        login.putExtra("nomeClienteStr", "Sara Gialli");
        login.putExtra("iIdEnte", ente);
        login.putExtra("iServices", MyDefs.SERVIZIO_PAGAMENTI);
        login.putExtra("userIDAdmin", 0);
        login.putExtra("userTag", (double) tag);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        home.findViewById(R.id.btnCredit).performClick();
        ControlloIngressiActivity credit = TestSupport.next(home, ControlloIngressiActivity.class);
        View ok = credit.findViewById(R.id.accessiButton);
        // Ok becomes visible once the credit has been read, so the text below is complete by then.
        TestSupport.waitUntil(() -> ok.getVisibility() == View.VISIBLE);
        // The credit of 30.0 comes from the single deposit above.
        assertEquals("Tag associato all'utente:\n\nSara Gialli\n" + cf + "\nutente@mail.example\n\nCredito: \n30.0 euro",
                ((TextView) credit.findViewById(R.id.title_caccessi)).getText().toString());

        ok.performClick();
        ListMovimentiActivity period = TestSupport.next(credit, ListMovimentiActivity.class);
        assertEquals("Sara Gialli", ((TextView) period.findViewById(R.id.tvMovUtente)).getText().toString());
        period.findViewById(R.id.buttonMovOk).performClick();
        EnteRemotoActivity list = TestSupport.next(period, EnteRemotoActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0);
        // One row only, though the other user also has a deposit at this ente.
        assertEquals(1, rv.getAdapter().getItemCount());
        String row = ((TextView) rv.getChildAt(0).findViewById(R.id.txInfo)).getText().toString();
        assertTrue(row, row.contains("Versato: 30.0 euro"));
    }

    /** Hands home the intent the system gives on an NFC tag with that id number; answers the check it opens. */
    static ControlloIngressiActivity readTag(MainActivity home, long tag) {
        // putLong writes the tag big-endian into 8 bytes, and copyOfRange(1, 8) drops the top
        // byte. Any value below 2^56 keeps all its bits: a 15-digit number is below 10^15, which
        // fits.
        byte[] id = ByteBuffer.allocate(8).putLong(tag).array();
        Intent nfc = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        nfc.putExtra(NfcAdapter.EXTRA_ID, Arrays.copyOfRange(id, 1, 8));
        // callActivityOnNewIntent delivers the intent through onNewIntent, as for an activity
        // already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, nfc);
        return TestSupport.next(home, ControlloIngressiActivity.class);
    }

    /** A tag number of 7 bytes (a 7-byte UID), new at each call. */
    static long newTag() {
        // A number below 10^15 fits in the 7 bytes readTag sends.
        return Long.parseLong(TestSupport.unique(15));
    }

    static String cf() {
        // Six letters and ten more characters make the 16 that the form requires.
        // theUserFormRefusesBadFields relies on this length.
        return "RSSMRA" + TestSupport.unique(10);
    }

    static int today() {
        // Packs the calendar's current day the way dates are packed, to match what the server
        // stores for an access.
        MyCalendar cal = new MyCalendar(RuntimeEnvironment.getApplication());
        return cal.getIntDate(cal.getDay(), cal.getMonth(), cal.getYear());
    }

    /** The message of the dialog shown last, or "". */
    static String dialogText() {
        // Returns "" when no dialog exists or the dialog has no message view, so waits can poll it
        // before anything shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A GET to the server, answering its JSON array. */
    static JSONArray get(String query) throws Exception {
        // The descriptor is built only for its HTTP client and its server base URL.
        EnteDescriptor desc = new EnteDescriptor(null, null, 0);
        // try-with-resources closes the response after its body is read.
        try (Response r = desc.getHttpClient().newCall(new Request.Builder().url(desc.getServer() + query).build()).execute()) {
            return new JSONArray(r.body().string());
        }
    }

    /** A deposit (payment mode 1) of that amount today, through the server's protocol. */
    static void deposit(int ente, int user, double amount) throws Exception {
        // Mode "1" is the deposit, the same as DEPOSIT = 1 in the payments tests. The ente, user
        // and mode are passed through TestSupport.enc, while the amount, day and time are sent as
        // plain text.
        TestSupport.post("ctrl_in_save_payment.php", "da", TestSupport.enc(Integer.toString(ente)),
                "de", TestSupport.enc("0"), "te", TestSupport.enc(Integer.toString(user)),
                "to", TestSupport.enc("1.0"), "mo", TestSupport.enc("1"), "pa", Double.toString(amount),
                "ccmask", "8192", "giorno", Integer.toString(today()), "ora", "900");
    }

    /** Reads an unknown tag, waits for the offer of a new user and accepts it. */
    private static InsertUserActivity offerForm(MainActivity home, long tag) {
        ControlloIngressiActivity check = readTag(home, tag);
        // Waits for the offer's question at the end of the dialog text, which only level 5 gets.
        // It then accepts the offer and answers the form started from the check screen.
        TestSupport.waitUntil(() -> dialogText().endsWith("Vuoi associare questo tag a un nuovo utente?"));
        tapYes();
        return TestSupport.next(check, InsertUserActivity.class);
    }

    /** Taps the positive button of the dialog shown last. */
    static void tapYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs what the button's click posted to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the fields in the user form and taps Save. */
    private static void fill(InsertUserActivity form, String name, String addr, String tel, String cf, String email) {
        ((EditText) form.findViewById(R.id.editInsNome)).setText(name);
        ((EditText) form.findViewById(R.id.editInsAddr)).setText(addr);
        ((EditText) form.findViewById(R.id.editInsTelefono)).setText(tel);
        ((EditText) form.findViewById(R.id.editInsCF)).setText(cf);
        ((EditText) form.findViewById(R.id.editInsEmail)).setText(email);
        // The field errors are set during this click, so callers read them straight after with no
        // wait.
        form.findViewById(R.id.buttonInsSave).performClick();
    }

    private static String error(InsertUserActivity form, int field) {
        CharSequence error = ((EditText) form.findViewById(field)).getError();
        // Returns null when the field has no error, so asserts can tell "no error" from an error
        // text.
        return error == null ? null : error.toString();
    }
}
