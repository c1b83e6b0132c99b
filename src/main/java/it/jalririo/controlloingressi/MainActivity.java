/*
 * Keeps the current choice of region, district, city and ente together with the login level and
 * account, and redraws the title, the district spinner and the visible buttons from them in
 * refresh. State comes from MY_FILE_LOGIN in onCreate, from the extras of each intent in
 * handleIntent and from the two spinners in setArea; the last two write it back with saveState
 * before refreshing. Every button passes the whole state on through stateBundle, and an intent
 * carrying an NFC tag id starts the entry check once its other extras are applied.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Home and launcher. It keeps the chosen area, city and ente and the login in MY_FILE_LOGIN, takes
 * the results of LoginActivity and of the city and company lists as extras keyed by "appId", and
 * starts the lists, the login and the tag check. It runs as one instance (singleTask), so the
 * activities that start it come back through onNewIntent.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Both point to this activity; ctx is what the adapters and startWith use.
     */
    private Context ctx;
    private Activity mactivity;
    /**
     * Source of the region and district names, of the district index and of the authorization
     * checks that refresh uses.
     */
    private EnteDescriptor enteDesc;

    private TextView tvTitle;
    private Spinner spRegion, spDistrict;
    private Switch swPayments;
    private Button btCities, btCompanies, btLogin, btDevices, btAccesses, btCash, btCredit;

    /**
     * Login level: 0 until a login or the saved state sets it; refresh adds nomeClienteStr to the
     * title only above 0 and shows Credit only at exactly 1.
     */
    private int fAdmin = 0;
    private int fDebug = 0;
    private int userIDAdmin = 0;
    private int iIdRegion = MyDefs.DEFAULT_REGION_ID;
    private int iIdDistrict = MyDefs.DEFAULT_DISTRICT_ID;
    private int iIdCity = MyDefs.DEFAULT_CITY_ID;
    /**
     * 0 means no ente is chosen, which hides Devices, Accesses, Cash and the payments switch.
     */
    private int iIdEnte = 0;
    /**
     * Bit set of the ente's services; refresh tests it against SERVIZIO_PAGAMENTI.
     */
    private int iServices = 0;
    private int daysStoreAccEnte = 0;
    private int daysStoreMovEnte = 0;
    /**
     * The logged user's tag number, sent as iIdTag by the Credit button.
     */
    private double userTag = 0;

    private String nameCityStr = MyDefs.DEFAULT_CITY_STR;
    private String nameEnteStr = "";
    private String cfEnteStr = "";
    private String teleEnteStr = "";
    private String emailEnteStr = "";
    private String addrEnteStr = "";
    private String nomeClienteStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ctx = this;
        mactivity = this;
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);

        tvTitle = (TextView) findViewById(R.id.textTitle);
        spRegion = (Spinner) findViewById(R.id.spinnerRegion);
        spDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
        swPayments = (Switch) findViewById(R.id.switchPayments);
        btCities = (Button) findViewById(R.id.btnCities);
        btCompanies = (Button) findViewById(R.id.btnCompanies);
        btLogin = (Button) findViewById(R.id.btnLogin);
        btDevices = (Button) findViewById(R.id.btnDevices);
        btAccesses = (Button) findViewById(R.id.btnAccesses);
        btCash = (Button) findViewById(R.id.btnCash);
        btCredit = (Button) findViewById(R.id.btnCredit);

        // Runs before the listeners are set and before refresh, so the saved choice is what the
        // first redraw shows.
        loadState();

        // Spinner position p stands for region id p + 1, so the array must list the regions in id
        // order starting at 1.
        spRegion.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.regions_array_str)));
        // The spinners also report the selection set by refresh; only a different one is a choice.
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position + 1 != iIdRegion) {
                    // A new region starts again from its district 1.
                    setArea(position + 1, 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position + 1 != iIdDistrict) {
                    // A district change keeps the region and, through setArea, drops the city and
                    // the ente.
                    setArea(iIdRegion, position + 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btCities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startList(MyDefs.REQ_LIST_CITIES);
            }
        });
        btCompanies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startList(MyDefs.REQ_LIST_AZIENDA);
            }
        });
        btDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startList(MyDefs.REQ_LIST_DEVICES);
            }
        });
        btCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startList(MyDefs.REQ_LIST_CASSA);
            }
        });
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login gets the whole current state and answers later through onNewIntent with
                // appId admin_layout.
                startWith(LoginActivity.class, stateBundle());
            }
        });
        btAccesses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWith(ListaAccessiActivity.class, stateBundle());
            }
        });
        btCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = stateBundle();
                // The check starts with bOnlyControl set and with the stored userTag in place of a
                // scanned tag id.
                bundle.putBoolean("bOnlyControl", true);
                bundle.putDouble("iIdTag", userTag);
                startWith(ControlloIngressiActivity.class, bundle);
            }
        });

        // A recreated activity has already handled its intent (a tag must not be checked twice).
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            // State already came back through loadState; only the views need redrawing.
            refresh();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still answer the intent the activity was first
        // created with.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // 0 when the key is missing; an unknown appId changes nothing but is still saved and
            // redrawn.
            int appId = extras.getInt("appId", 0);
            if (appId == R.id.admin_layout) {
                // from LoginActivity
                fAdmin = extras.getInt("fAdmin", fAdmin);
                userIDAdmin = extras.getInt("userIDAdmin", 0);
                iIdRegion = extras.getInt("iIdRegion", iIdRegion);
                iIdDistrict = extras.getInt("iIdDistrict", iIdDistrict);
                iIdCity = extras.getInt("iIdCity", iIdCity);
                iIdEnte = extras.getInt("iIdEnte", iIdEnte);
                iServices = extras.getInt("iServices", iServices);
                // the built-in operator login brings no name, only its username
                nomeClienteStr = extras.getString("nomeClienteStr", extras.getString("UserNameStr", ""));
                userTag = extras.getDouble("userTag", 0);
            } else if (appId == R.id.city_remoto_layout) {
                // a city tapped in the list of cities
                int idCity = extras.getInt("iIdCity", iIdCity);
                // Only a different city drops the ente: coming back with city 12 while 12 is
                // already set keeps the chosen ente.
                if (idCity != iIdCity) {
                    clearEnte();
                }
                iIdRegion = extras.getInt("iIdRegion", iIdRegion);
                iIdDistrict = extras.getInt("iIdDistrict", iIdDistrict);
                iIdCity = idCity;
                nameCityStr = extras.getString("nameCityStr", "");
            } else if (appId == R.id.ente_remoto_layout) {
                // a company tapped in the list of a city's aziende
                iIdRegion = extras.getInt("iIdRegion", iIdRegion);
                iIdDistrict = extras.getInt("iIdDistrict", iIdDistrict);
                iIdCity = extras.getInt("iIdCity", iIdCity);
                // Unlike the other branches, missing ente keys reset to 0 or "" instead of keeping
                // the previous ente.
                iIdEnte = extras.getInt("iIdEnte", 0);
                iServices = extras.getInt("iServices", 0);
                nameEnteStr = extras.getString("nameEnteStr", "");
                cfEnteStr = extras.getString("cfEnteStr", "");
                teleEnteStr = extras.getString("teleEnteStr", "");
                emailEnteStr = extras.getString("emailEnteStr", "");
                addrEnteStr = extras.getString("addrEnteStr", "");
                daysStoreAccEnte = extras.getInt("daysStoreAccEnte", 0);
                daysStoreMovEnte = extras.getInt("daysStoreMovEnte", 0);
            }
            // Saved before the redraw so that a later onCreate, through loadState, shows the same
            // choice.
            saveState();
        }
        // Runs before the tag is read so that a hidden payments switch is already unchecked when
        // isChecked is asked below.
        refresh();

        // Null for intents without a tag id, which then start no check.
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (tagId != null) {
            // the id bytes as one unsigned big-endian number
            double idTag = 0;
            for (byte b : tagId) {
                // Bytes {0x01, 0xFF} give 1 × 256 + 255 = 511; a double holds such a number
                // exactly while it stays below 2^53, that is for ids of up to six bytes.
                idTag = idTag * 256 + (b & 0xFF);
            }
            Bundle bundle = stateBundle();
            bundle.putDouble("iIdTag", idTag);
            // The switch picks payments mode; when it is unchecked or hidden, the tag goes to the
            // entry check.
            bundle.putInt("iStatus", swPayments.isChecked() ? MyDefs.STATO_PAGAMENTI : MyDefs.STATO_CONTROLLO_INGRESSI);
            startWith(ControlloIngressiActivity.class, bundle);
        }
    }

    private void setArea(int idRegion, int idDistrict) {
        // a new area drops the city and the ente chosen in the old one
        iIdRegion = idRegion;
        iIdDistrict = idDistrict;
        // City 0 hides Companies in refresh until a city is chosen again.
        iIdCity = 0;
        nameCityStr = "";
        clearEnte();
        saveState();
        refresh();
    }

    /**
     * Resets the ente fields only; the callers save and redraw.
     */
    private void clearEnte() {
        iIdEnte = 0;
        iServices = 0;
        daysStoreAccEnte = 0;
        daysStoreMovEnte = 0;
        nameEnteStr = cfEnteStr = teleEnteStr = emailEnteStr = addrEnteStr = "";
    }

    private void refresh() {
        // The title stacks region, district, city, ente and user one per line, leaving out the
        // empty or unset ones, and trim drops the last newline; after choosing an ente it reads
        // Marche, Fermo, PORTO SAN GIORGIO and the ente name on four lines.
        String titleStr = enteDesc.getRegionStr(iIdRegion) + "\n";
        String str = enteDesc.getDistrictStr(iIdRegion, iIdDistrict);
        if (!str.isEmpty()) {
            titleStr += str + "\n";
        }
        if (iIdCity > 0 && !nameCityStr.isEmpty()) {
            titleStr += nameCityStr + "\n";
        }
        if (iIdEnte > 0) {
            titleStr += nameEnteStr + "\n";
        }
        if (fAdmin > 0) {
            titleStr += nomeClienteStr;
        }
        tvTitle.setText(titleStr.trim());

        // Region id 1 is position 0, matching the listener's position + 1.
        spRegion.setSelection(iIdRegion - 1);
        List<String> districts = new ArrayList<>();
        str = enteDesc.getDistrictStr(iIdRegion, 1);
        // Districts are asked for as 1, 2, 3… until getDistrictStr answers the empty string: a
        // region with four districts makes five calls and a list of four.
        while (!str.isEmpty()) {
            districts.add(str);
            str = enteDesc.getDistrictStr(iIdRegion, districts.size() + 1);
        }
        // A new adapter on each refresh, since the region may have changed.
        spDistrict.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, districts));
        // The district is selected by the index enteDesc gives, not by id − 1 as the region is.
        spDistrict.setSelection(enteDesc.getDistrictIdx(iIdRegion, iIdDistrict));

        boolean bEnte = iIdEnte > 0;
        // Cash needs an ente whose service bits include SERVIZIO_PAGAMENTI: with iServices 0 it
        // stays false whatever the level.
        boolean bCassa = bEnte && (iServices & MyDefs.SERVIZIO_PAGAMENTI) > 0;
        show(btCompanies, iIdCity > 0);
        show(btDevices, bEnte && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_LIST_DEVICE));
        show(btAccesses, bEnte && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_LIST_ACCESS));
        show(btCash, bCassa && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_LIST_CASSA));
        show(btCredit, fAdmin == 1);
        show(swPayments, bCassa && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_CASSA));
        // A hidden switch is unchecked so that a tag cannot start payments mode that the user can
        // no longer see or turn off.
        if (swPayments.getVisibility() != View.VISIBLE) {
            swPayments.setChecked(false);
        }
    }

    private void show(View view, boolean bShow) {
        // GONE, unlike INVISIBLE, also frees the layout space.
        view.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The keys the started activities read: the level, the account, the area, the city and the ente.
     */
    private Bundle stateBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("fAdmin", fAdmin);
        bundle.putInt("fDebug", fDebug);
        bundle.putInt("userIDAdmin", userIDAdmin);
        bundle.putInt("iIdRegion", iIdRegion);
        bundle.putInt("iIdDistrict", iIdDistrict);
        bundle.putInt("iIdCity", iIdCity);
        bundle.putInt("iIdEnte", iIdEnte);
        bundle.putInt("iServices", iServices);
        bundle.putInt("daysStoreAccEnte", daysStoreAccEnte);
        bundle.putInt("daysStoreMovEnte", daysStoreMovEnte);
        bundle.putString("nameCityStr", nameCityStr);
        bundle.putString("nameEnteStr", nameEnteStr);
        bundle.putString("cfEnteStr", cfEnteStr);
        bundle.putString("teleEnteStr", teleEnteStr);
        bundle.putString("emailEnteStr", emailEnteStr);
        bundle.putString("addrEnteStr", addrEnteStr);
        return bundle;
    }

    private void startList(int iDAppToExecute) {
        Bundle bundle = stateBundle();
        // Tells EnteRemotoActivity which list to show; the rest of the bundle is the usual state.
        bundle.putInt("iDAppToExecute", iDAppToExecute);
        startWith(EnteRemotoActivity.class, bundle);
    }

    private void startWith(Class<?> activity, Bundle bundle) {
        Intent intent = new Intent(ctx, activity);
        intent.putExtras(bundle);
        // Plain startActivity with no request code: the started activities answer by starting this
        // one again, which arrives in onNewIntent.
        startActivity(intent);
    }

    private void loadState() {
        SharedPreferences settings = getSharedPreferences(MyDefs.MY_FILE_LOGIN, MODE_PRIVATE);
        // Each key falls back to the field's current value, so on a first run the initializers
        // stay.
        fAdmin = settings.getInt("fAdmin", fAdmin);
        userIDAdmin = settings.getInt("userIDAdmin", userIDAdmin);
        iIdRegion = settings.getInt("iIdRegion", iIdRegion);
        iIdDistrict = settings.getInt("iIdDistrict", iIdDistrict);
        iIdCity = settings.getInt("iIdCity", iIdCity);
        iIdEnte = settings.getInt("iIdEnte", iIdEnte);
        iServices = settings.getInt("iServices", iServices);
        daysStoreAccEnte = settings.getInt("daysStoreAccEnte", daysStoreAccEnte);
        daysStoreMovEnte = settings.getInt("daysStoreMovEnte", daysStoreMovEnte);
        // Read back from the long that the bits were stored as.
        userTag = Double.longBitsToDouble(settings.getLong("userTag", Double.doubleToLongBits(userTag)));
        nameCityStr = settings.getString("nameCityStr", nameCityStr);
        nameEnteStr = settings.getString("nameEnteStr", nameEnteStr);
        cfEnteStr = settings.getString("cfEnteStr", cfEnteStr);
        teleEnteStr = settings.getString("teleEnteStr", teleEnteStr);
        emailEnteStr = settings.getString("emailEnteStr", emailEnteStr);
        addrEnteStr = settings.getString("addrEnteStr", addrEnteStr);
        nomeClienteStr = settings.getString("nomeClienteStr", nomeClienteStr);
    }

    private void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences(MyDefs.MY_FILE_LOGIN, MODE_PRIVATE).edit();
        editor.putInt("fAdmin", fAdmin);
        editor.putInt("userIDAdmin", userIDAdmin);
        editor.putInt("iIdRegion", iIdRegion);
        editor.putInt("iIdDistrict", iIdDistrict);
        editor.putInt("iIdCity", iIdCity);
        editor.putInt("iIdEnte", iIdEnte);
        editor.putInt("iServices", iServices);
        editor.putInt("daysStoreAccEnte", daysStoreAccEnte);
        editor.putInt("daysStoreMovEnte", daysStoreMovEnte);
        // a double keeps all the bits of a tag number only as a long
        editor.putLong("userTag", Double.doubleToLongBits(userTag));
        editor.putString("nameCityStr", nameCityStr);
        editor.putString("nameEnteStr", nameEnteStr);
        editor.putString("cfEnteStr", cfEnteStr);
        editor.putString("teleEnteStr", teleEnteStr);
        editor.putString("emailEnteStr", emailEnteStr);
        editor.putString("addrEnteStr", addrEnteStr);
        editor.putString("nomeClienteStr", nomeClienteStr);
        // commit writes synchronously, before the refresh or any start that follows.
        editor.commit();
    }
}
