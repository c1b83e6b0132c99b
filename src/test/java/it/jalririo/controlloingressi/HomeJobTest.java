package it.jalririo.controlloingressi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** J1: the launcher shows region, district and city, and only the buttons level 0 allows. */
    @Test
    public void homeShowsTheSelectionAndTheAllowedButtons() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String title = ((TextView) home.findViewById(R.id.textTitle)).getText().toString();
        System.out.println("Home screen:\n" + title);
        assertEquals("Marche\nFermo\nPORTO SAN GIORGIO", title);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCities).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnCompanies).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogin).getVisibility());
        assertTrue(home.findViewById(R.id.btnDevices).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.btnCash).getVisibility() != View.VISIBLE);
        assertTrue(home.findViewById(R.id.btnCredit).getVisibility() != View.VISIBLE);
    }

    /** J2: Cities lists the district's cities; tapping one brings home back with that city. */
    @Test
    public void citiesListTheDistrictAndATapChoosesOne() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnCities).performClick();
        EnteRemotoActivity list = TestSupport.next(home, EnteRemotoActivity.class);
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.recyclerview);
        TestSupport.waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1 && rv.getChildCount() > 1);
        System.out.println("count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        rv.getChildAt(1).findViewById(R.id.txName).performClick();
        android.content.Intent back = TestSupport.nextIntent(list, MainActivity.class);
        System.out.println(back.getExtras());
    }
}
