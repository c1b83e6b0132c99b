package it.jalririo.controlloingressi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the job tests share: the stub server, started once in the test JVM unless the setting
 * ctrlin.server already points at one, waiting for the app's background tasks, following the
 * intent an activity started, and making data through the server's protocol.
 */
final class TestSupport {
    private static final AtomicLong counter = new AtomicLong(System.nanoTime() % 1000000);

    private TestSupport() {
    }

    static void startServer() {
        if (System.getProperty("ctrlin.server") == null) {
            System.setProperty("ctrlin.server", StubServer.start(0).baseUrl());
        }
    }

    /** Runs the main looper until done holds, while the app's AsyncTasks talk to the server. */
    static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the screen to change");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent that from started next, which must be for cls. */
    static Intent nextIntent(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + cls.getName());
        }
        return intent;
    }

    /** Opens the activity that from started next, built with that very intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup().get();
    }

    static String enc(String text) throws Exception {
        return MCrypt.bytesToHex(new MCrypt().encrypt(text));
    }

    /** A POST to the server with the app's own client, as key, value pairs; enc and tk are added. */
    static JSONObject post(String endpoint, String... keyValues) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("enc", "1");
        data.put("tk", enc("TOKEN_PLACEHOLDER"));
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(new PostRequestToHttp().PostRequestToHttp(
                new EnteDescriptor(null, null, 0).getServer() + endpoint, data));
    }

    /** A number of that many digits, new at each call, for the codes the server keeps unique. */
    static String unique(int digits) {
        String n = Long.toString(counter.incrementAndGet());
        return "1000000000000000".substring(0, digits - n.length()) + n;
    }

    /** A company of city 1 with that cash-service mask; answers its id. */
    static int newAzienda(String name, int services) throws Exception {
        return post("ctrl_in_save_azienda.php", "z1", name, "z2", "Via Roma 1", "z3", "0734000000",
                "z4", unique(11), "z5", "info@azienda.example", "ic", "1", "ia", "0",
                "is", Integer.toString(services), "dy", "31", "mv", "31").getInt("idazienda");
    }

    /** An operator account of that ente and role (a MyDefs USER_*_STR); answers its id. */
    static int newDevice(int ente, String username, String password, CharSequence role) throws Exception {
        return post("ctrl_in_save_device.php", "z1", "Operatore " + username, "z2", "0734111111",
                "z3", enc(username), "z4", enc(password), "ia", Integer.toString(ente), "ii", "0",
                "rl", role.toString(), "upd", "0").getInt("iddevice");
    }

    /** A user of that ente holding that tag; answers its id. */
    static int newUser(int ente, String name, String cf, double tag) throws Exception {
        return post("ctrl_in_save_user.php", "z1", name, "z2", "Via Mare 2", "z3", "0734222222",
                "z4", enc(cf), "z5", "utente@mail.example", "ia", Integer.toString(ente), "iu", "0",
                "br", Long.toString((long) tag)).getInt("idutente");
    }

    /** Home as LoginActivity leaves it once an account of that level and ente has logged in. */
    static MainActivity homeAs(int fAdmin, int userIDAdmin, int ente, int services) {
        Intent login = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        login.putExtra("appId", R.id.admin_layout);
        login.putExtra("fAdmin", fAdmin);
        login.putExtra("userIDAdmin", userIDAdmin);
        login.putExtra("iIdRegion", MyDefs.DEFAULT_REGION_ID);
        login.putExtra("iIdDistrict", MyDefs.DEFAULT_DISTRICT_ID);
        login.putExtra("iIdCity", MyDefs.DEFAULT_CITY_ID);
        login.putExtra("iIdEnte", ente);
        login.putExtra("iServices", services);
        return Robolectric.buildActivity(MainActivity.class, login).setup().get();
    }
}
