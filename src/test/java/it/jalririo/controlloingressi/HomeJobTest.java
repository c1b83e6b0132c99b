/*
 * Checks the home screen and the city picker with nobody logged in. One test reads the launcher's
 * default title and which buttons level 0 shows. The other picks region and district through the
 * spinners, opens the cities list, taps a city, and hands the list's return intent back to the
 * same home through its controller. It then checks the city on the title and the Companies button.
 */
package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** J1: the launcher shows region, district and city, and only the buttons level 0 allows. */
    @Test
    public void homeShowsTheSelectionAndTheAllowedButtons() {
        // Built without an intent, as the launcher starts it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String title = ((TextView) home.findViewById(R.id.textTitle)).getText().toString();
        System.out.println("Home screen:\n" + title);
        // The title has three lines: region, district and city.
        assertEquals("Marche\nFermo\nPORTO SAN GIORGIO", title);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCities).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCompanies).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogin).getVisibility());
        // Checking for "not VISIBLE" accepts both GONE and INVISIBLE.
        assertTrue(home.findViewById(R.id.btnDevices).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.btnCash).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.btnCredit).getVisibility() != View.VISIBLE);
    }

    /** J2: region and district picked on home list that district's cities; a tapped city comes home. */
    @Test
    public void citiesListThePickedDistrictAndATapChoosesOne() {
        // The controller is kept so the city list's intent can be delivered back to this same
        // home.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        pick(home, R.id.spinnerRegion, 0);
        pick(home, R.id.spinnerDistrict, 3);
        // Region position 0 and district position 3 give this two-line title, with no city line
        // until a city is chosen.
        assertEquals("Abruzzo\nTeramo", title(home));
        assertTrue(home.findViewById(R.id.btnCompanies).getVisibility() != View.VISIBLE);

        home.findViewById(R.id.btnCities).performClick();
        EnteRemotoActivity list = TestSupport.next(home, EnteRemotoActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        // The list appends the count to its title, so a closing ")" together with two children
        // means the answer has been shown.
        TestSupport.waitUntil(() -> list.getTitle().toString().endsWith(")") && rv.getChildCount() == 2);
        assertEquals("CITTÀ (2)", list.getTitle().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.txName)).getText().toString());
        }
        assertEquals(Arrays.asList("TERAMO", "GIULIANOVA"), names);

        // The second row is GIULIANOVA.
        rv.getChildAt(1).findViewById(R.id.txName).performClick();
        // The intent the list started toward MainActivity is passed to the existing home as a new
        // intent, not to a fresh activity.
        controller.newIntent(TestSupport.nextIntent(list, MainActivity.class));
        assertTrue(list.isFinishing());
        assertEquals("Abruzzo\nTeramo\nGIULIANOVA", title(home));
        // Companies appears once a city completes the selection.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCompanies).getVisibility());
    }

    /** Chooses that position of a home spinner as the user does. */
    private static void pick(MainActivity home, int spinner, int position) {
        ((Spinner) home.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's posted selection callback reach home before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.textTitle)).getText().toString();
    }
}
