package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J13 cash-desk mode and J17 payments. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsJobTest {
    private static final int PAY = 0, DEPOSIT = 1, CASH = 2, CHECK = 3;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** J13: with home's payments switch on, a tag saves the access and opens the cash desk for that user. */
    @Test
    public void cashDeskModeSavesTheAccessAndOpensPayments() throws Exception {
        int ente = TestSupport.newAzienda("Bar Sport", MyDefs.SERVIZIO_PAGAMENTI);
        long tag = TagJobTest.newTag();
        int user = TestSupport.newUser(ente, "Gino Rossi", TagJobTest.cf(), tag);
        PaymentsActivity desk = cashDesk(ente, tag);
        assertEquals("Gino Rossi", ((TextView) desk.findViewById(R.id.textBillUser)).getText().toString());
        Spinner mode = desk.findViewById(R.id.spinnerBillMode);
        assertEquals("Paga con chip", mode.getSelectedItem());
        assertTrue(mode.isEnabled());
        JSONArray accesses = TagJobTest.get("ctrl_in_get_access.php?id1=1&id2=" + ente + "&id3=0&id4=0&id5=0");
        assertEquals(1, accesses.length());
        assertEquals(user, accesses.getJSONObject(0).getInt("ut_id"));
    }

    /** J17: an empty or 0 amount is refused; deposit and pay by chip show the new credit; paying over it reads insufficient credit. */
    @Test
    public void depositAndPayShowTheNewCredit() throws Exception {
        int ente = TestSupport.newAzienda("Bar Centrale", MyDefs.SERVIZIO_PAGAMENTI);
        long tag = TagJobTest.newTag();
        TestSupport.newUser(ente, "Rita Neri", TagJobTest.cf(), tag);
        PaymentsActivity desk = cashDesk(ente, tag);
        assertTrue(pay(desk, DEPOSIT, "20").endsWith("Importo versato: 20.0\nCredito: 20.0"));
        assertTrue(pay(desk, PAY, "7.5").endsWith("Importo pagato: 7.5\nCredito: 12.5"));
        String refused = pay(desk, PAY, "50");
        assertTrue(refused, refused.endsWith("Credito: 12.5\n\nCredito insufficiente"));

        Dialog before = ShadowDialog.getLatestDialog();
        assertEquals("Inserire un importo maggiore di zero", enter(desk, DEPOSIT, ""));
        assertEquals("Inserire un importo maggiore di zero", enter(desk, PAY, "0"));
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    /** J17 rules: deposit adds; pay by chip subtracts, up to the whole credit; pay cash leaves the credit; check stores nothing. */
    @Test
    public void whatEachPaymentModeDoes() throws Exception {
        int ente = TestSupport.newAzienda("Bar Regole", MyDefs.SERVIZIO_PAGAMENTI);
        long tag = TagJobTest.newTag();
        int user = TestSupport.newUser(ente, "Ugo Blu", TagJobTest.cf(), tag);
        PaymentsActivity desk = cashDesk(ente, tag);
        assertTrue(pay(desk, DEPOSIT, "10").endsWith("Credito: 10.0"));
        assertTrue(pay(desk, PAY, "10.01").endsWith("Credito insufficiente"));
        assertTrue(pay(desk, PAY, "4").endsWith("Credito: 6.0"));
        assertTrue(pay(desk, CASH, "3").endsWith("Pagato in contanti: 3.0\n"));
        assertTrue(pay(desk, CHECK, "").endsWith("Credito: 6.0"));
        assertTrue(pay(desk, PAY, "6").endsWith("Credito: 0.0"));

        JSONArray moves = TagJobTest.get("ctrl_in_get_movimenti.php?id1=1&id2=" + ente + "&id3=" + user + "&id4=0&id5=0");
        assertEquals(4, moves.length());
        double sum = 0;
        for (int i = 0; i < moves.length(); i++) {
            sum += moves.getJSONObject(i).getDouble("mv_imp");
        }
        assertEquals(-3, sum, 0.001);
    }

    /** Home at level 4 with the cash service, payments switch on, the user's tag read; answers the cash desk it opens. */
    private static PaymentsActivity cashDesk(int ente, long tag) throws Exception {
        int device = TestSupport.newDevice(ente, "cassa" + TestSupport.unique(9), "1234", MyDefs.USER_STAFF_STR);
        MainActivity home = TestSupport.homeAs(4, device, ente, MyDefs.SERVIZIO_PAGAMENTI);
        View payments = home.findViewById(R.id.switchPayments);
        assertEquals(View.VISIBLE, payments.getVisibility());
        payments.performClick();
        ControlloIngressiActivity check = TagJobTest.readTag(home, tag);
        TestSupport.waitUntil(check::isFinishing);
        return TestSupport.next(check, PaymentsActivity.class);
    }

    /** Picks the mode, types the amount and taps Ok; answers the error under the amount, or null. */
    private static String enter(PaymentsActivity desk, int mode, String amount) {
        // the real Spinner lays out and reports the row it shows (Robolectric's shadow reports none)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) desk.findViewById(R.id.spinnerBillMode)).setSelection(mode);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        EditText bill = desk.findViewById(R.id.editBill);
        bill.setText(amount);
        desk.findViewById(R.id.btnBillSave).performClick();
        return bill.getError() == null ? null : bill.getError().toString();
    }

    /** enter, then waits for the answer, closes it and answers its message. */
    private static String pay(PaymentsActivity desk, int mode, String amount) {
        Dialog before = ShadowDialog.getLatestDialog();
        assertNull(enter(desk, mode, amount));
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String text = TagJobTest.dialogText();
        TagJobTest.tapYes();
        return text;
    }
}
