/*
 * Shows a scrolling list of records fetched from a remote server, where the integer iDAppToExecute
 * from the launching intent decides which endpoint is queried, how each JSON row becomes a
 * Concessione, which menu entries are shown, and how the title and PDF export are worded. onCreate
 * copies the intent extras into fields, starts the first background fetch and binds the shared
 * concessioni list to a MyImageTextAdapter. The AsyncTask in getInfoFromDB builds rows off the UI
 * thread and appends them to concessioni in onPostExecute before notifying the adapter. A new
 * search, or event slot 1 of EnteDescriptor being found set on resume, restarts the screen through
 * recallActivity, which forwards every field as extras and finishes the current instance.
 */
package it.jalririo.controlloingressi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all of its state in fields filled from the launching intent; recallActivity rebuilds the
 * same screen by passing those fields back as extras, so any new field that must survive a reload
 * has to be added in both places.
 */
public class EnteRemotoActivity extends AppCompatActivity
{
    /**
     * Both references point at this activity and are handed to helpers that take a Context or an
     * Activity.
     */
    private Context ctx;
    private Activity mactivity;
    private RecyclerView recyclerView;
    /**
     * Stays null until onCreate builds it; onResume checks for null before reacting to events.
     */
    private MyImageTextAdapter adapter = null;
    /**
     * The one list the adapter, the scroll listener and the PDF export all read. onPostExecute
     * appends to it in place and it is never reassigned after the adapter is built.
     */
    private List<Concessione> concessioni;

    /**
     * Supplies the HTTP client, the server base path, authorization checks, role-to-level
     * conversion and the numbered event slots used to signal between screens.
     */
    private EnteDescriptor enteDesc;

    /**
     * Used only to decrypt the device pins in the device listings.
     */
    private MCrypt mCrypt;
    /**
     * Splits the integer dates sent by the server into day, month and year and formats them for
     * display.
     */
    private MyCalendar myDate;

    /**
     * Privilege level compared numerically: the update menu treats values at or above USR_MANAGER
     * differently, and device rows whose role level exceeds it are dropped.
     */
    private int fAdmin = 0;
    private int userIDAdmin = 0;
    /**
     * Any value above zero turns on the diagnostic toasts.
     */
    private int fDebug = 0;
    /**
     * Running count of rows accepted across every fetch of this instance. Only onCreate resets it;
     * it drives the empty-list toast, the count in the title and the movement summary.
     */
    private int iCountItem = 0;
    /**
     * Incremented once per request, but only the city request sends it to the server as the page
     * number.
     */
    private int iDPage = 0;
    /**
     * Overwritten in onCreate in both branches; a bundle without the key gives 1.
     */
    private int iTheme = 0;

    /**
     * The three location ids start at the MyDefs defaults and are sent to the server as query
     * parameters.
     */
    private int iIdRegion   = MyDefs.DEFAULT_REGION_ID;
    private int iIdDistrict = MyDefs.DEFAULT_DISTRICT_ID;
    private int iIdCity     = MyDefs.DEFAULT_CITY_ID;
    /**
     * Zero means no entity is selected: inserting a device is then refused and its menu entry
     * hidden.
     */
    private int iIdEnte     = 0;
    private int iServices = 0;
    /**
     * Zero or less selects the entity-wide view; a positive id lists accesses or movements of that
     * one user and changes both titles and row layout.
     */
    private int iIdUser = 0;
    /**
     * Integer dates decoded by myDate; both are sent to the access and movement endpoints as id4
     * and id5, and iDate1 also titles the daily movement list.
     */
    private int iDate1 = 0;
    private int iDate2 = 0;
    /**
     * Never changed in this class; it is only passed to the adapter's constructor.
     */
    private boolean bImage = false;
    /**
     * Selects the list kind and drives every switch in this class: request URL, row parsing, menu,
     * title and PDF layout.
     */
    private int iDAppToExecute = 0;
    /**
     * A value above zero is the column count of a grid layout; zero or less gives a single-column
     * linear layout.
     */
    private int iGridLayout = 0;
    private int iOrdByNome = 0;

    private String nameCityStr = "";
    private String nameEnteStr = "";
    private String teleEnteStr = "";
    private String addrEnteStr = "";
    private String emailEnteStr = "";
    /**
     * The 31-day defaults survive only when the intent has no extras at all; a bundle that lacks
     * these keys sets them to 0.
     */
    private int daysStoreAccEnte = 31;
    private int daysStoreMovEnte = 31;
    private String cfEnteStr= "";
    private String nameUserStr = "";

    /**
     * Upper-cased in onCreate and matched with contains() against upper-cased row text. While it
     * is not empty, scrolling never loads another page.
     */
    private String searchStr = "";
    /**
     * 0xFFFF sets all 16 low bits, so every movement whose mask has any of those bits set passes
     * the mask filter.
     */
    private int searchMask = 0xFFFF;
    /**
     * Created lazily on the first PDF export and reused by later exports in the same instance.
     */
    private MyPdf mPdf = null;

    /**
     * Only one of the two layout managers is created, chosen by iGridLayout, and the scroll
     * listener reads the one that matches.
     */
    private GridLayoutManager gridLayout;
    private LinearLayoutManager linearLayout;

    /**
     * Holds whichever search dialog was built last so that its button listeners can cancel it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before findViewById can locate the RecyclerView below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ente_remoto_layout);

        // Both context fields are needed before the helpers below are built.
        ctx = this;
        mactivity = this;

        // The helper needs both the activity and the context; the third argument is passed as 0.
        enteDesc = new EnteDescriptor(mactivity, ctx, 0);
        // Clearing slot 1 at start means onResume reacts only to a signal raised after this
        // instance was created, not to one left over from an earlier screen.
        enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);

        mCrypt = new MCrypt();
        myDate = new MyCalendar(ctx);

        // With extras present, each field takes its key or a fallback given here, which can differ
        // from the field's declared default.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            fAdmin = extras.getInt("fAdmin", 0);
            fDebug = extras.getInt("fDebug", 0);
            // iTheme falls back to 1 here, not to the field's initial 0.
            iTheme = extras.getInt("iTheme", 1);
            iIdRegion   = extras.getInt("iIdRegion", iIdRegion);
            iIdDistrict   = extras.getInt("iIdDistrict", iIdDistrict);
            iIdCity   = extras.getInt("iIdCity", iIdCity);
            iIdEnte   = extras.getInt("iIdEnte", iIdEnte);
            userIDAdmin = extras.getInt("userIDAdmin", 0);

            // These two fall back to 0, unlike the 31 given where they are declared.
            daysStoreAccEnte = extras.getInt("daysStoreAccEnte", 0);
            daysStoreMovEnte = extras.getInt("daysStoreMovEnte", 0);

            // The user id and date range are what separate per-user access and movement lists from
            // entity-wide ones.
            iIdUser   = extras.getInt("iIdUser", 0);
            iDate1   = extras.getInt("iDate1", 0);
            iDate2   = extras.getInt("iDate2", 0);
            iServices = extras.getInt("iServices", 0);
            nameEnteStr = extras.getString("nameEnteStr", "");
            teleEnteStr = extras.getString("teleEnteStr", "");
            addrEnteStr = extras.getString("addrEnteStr", "");
            cfEnteStr = extras.getString("cfEnteStr", "");
            nameUserStr = extras.getString("nameUserStr", "");
            emailEnteStr = extras.getString("emailEnteStr", "");
            iDAppToExecute = extras.getInt("iDAppToExecute", 0);
            iGridLayout = extras.getInt("iGridLayout", 0);
            nameCityStr = extras.getString("nameCityStr", "");
            searchStr = extras.getString("searchStr", "");
            // A missing key restores the full 0xFFFF mask, so the movement filter passes every row
            // with a low bit set.
            searchMask = extras.getInt("searchMask", 0xFFFF);
        }
        else
        {
            // Without extras the screen falls back to the default location and the default list
            // kind; daysStore, iIdUser and the dates keep their declared values.
            fAdmin = 0;
            iTheme = 1;
            iDAppToExecute = 0;

            fDebug = 0;
            iIdRegion   = MyDefs.DEFAULT_REGION_ID;
            iIdDistrict   = MyDefs.DEFAULT_DISTRICT_ID;
            iIdCity   = MyDefs.DEFAULT_CITY_ID;
            iIdEnte = 0;
            iServices = 0;
            iGridLayout = 0;
            nameCityStr = "";
            nameEnteStr = "";
            nameUserStr = "";
            searchStr = "";
            searchMask = 0xFFFF;
        }

        // Shown before any data arrives, so counts are still zero and no number is appended;
        // onPostExecute calls it again after each fetch.
        DispTitle();

        // Row text is upper-cased before matching, so upper-casing the query here makes the match
        // case-insensitive. For example, a query of "mar" becomes "MAR" and matches a name stored
        // as "Marina".
        if(!searchStr.isEmpty())
        {
            searchStr = searchStr.toUpperCase(Locale.getDefault());
        }

        if(fDebug>0)
        {
            // Debug aid showing which list kind this instance is running.
            Toast.makeText(ctx, "App:"+iDAppToExecute, Toast.LENGTH_SHORT).show();
        }

        recyclerView = findViewById(R.id.recyclerview);

        // The fetch below is asynchronous, so the list is still empty when the adapter is built;
        // rows appear later through onPostExecute and notifyDataSetChanged.
        concessioni = new ArrayList<>();
        // Both counters start at zero for each instance, since recallActivity creates a new one
        // instead of reusing this one.
        iDPage = 0;
        iCountItem = 0;
        // Passes 0 as the last id. Only the city request forwards it to the server, as the id
        // parameter.
        getInfoFromDB(0);

        // The grid column count comes directly from iGridLayout, so a value of 2 gives two
        // columns.
        if(iGridLayout > 0)
        {
            gridLayout = new GridLayoutManager(this, iGridLayout);
            recyclerView.setLayoutManager(gridLayout);
        }
        else
        {
            linearLayout = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayout);
        }
        // The adapter gets the same list instance that onPostExecute appends to, plus the mode and
        // image flag it needs to lay out rows.
        adapter = new MyImageTextAdapter(mactivity, ctx, iDAppToExecute, bImage, concessioni);
        // Privilege, debug, theme, entity and admin user id are copied into the adapter because it
        // does not read this activity's fields.
        adapter.setfAdmin(fAdmin);
        adapter.setfDebug(fDebug);
        adapter.setiTheme(iTheme);
        adapter.setIDEnte(iIdEnte);
        adapter.setUserIDAdmin(userIDAdmin);

        recyclerView.setAdapter(adapter);

        // Movement lists without a user are shown in daily mode.
        if((iDAppToExecute==MyDefs.REQ_LIST_MOVIMENTI)&&(iIdUser<=0))
        {
            adapter.setbDaily(true);
        }

        // Loads more rows when the last item becomes fully visible, passing that item's id as the
        // point to continue from.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                int lastItemId;
                int lastVisiblePos;

                // In a grid, paging needs all three conditions: the last item fully visible, a
                // mode number below 10, and no active search.
                if(iGridLayout > 0)
                {
                    lastVisiblePos = gridLayout.findLastCompletelyVisibleItemPosition();

                    if((lastVisiblePos == (concessioni.size()-1)) && (iDAppToExecute < 10) && searchStr.isEmpty())
                    {
                        // The id of the last loaded row is passed on; only the city request sends
                        // it to the server.
                        lastItemId = concessioni.get(concessioni.size() - 1).getId();
                        getInfoFromDB(lastItemId);
                    }
                }
                else
                {
                    // In a linear list, the position is compared with the last index of
                    // concessioni, so it triggers only when the final loaded row is fully on
                    // screen.
                    lastVisiblePos = linearLayout.findLastCompletelyVisibleItemPosition();
                    if(lastVisiblePos == (concessioni.size()-1))
                    {
                        lastItemId = concessioni.get(lastVisiblePos).getId();

                        // The list kinds named here are loaded in one request and never page;
                        // every other kind, such as the city list, asks for more rows while no
                        // search is active.
                        switch(iDAppToExecute)
                        {
                            case MyDefs.REQ_LIST_AZIENDA:
                            case MyDefs.REQ_LIST_UPD_AZIENDA:
                            case MyDefs.REQ_LIST_DEL_AZIENDA:
                            case MyDefs.REQ_LIST_DEVICES:
                            case MyDefs.REQ_LIST_UPD_DEVICES:
                            case MyDefs.REQ_LIST_DEL_DEVICES:
                            case MyDefs.REQ_LIST_ACCESSES:
                            case MyDefs.REQ_LIST_CASSA:
                            case MyDefs.REQ_LIST_MOVIMENTI:
                                break;
                            default:
                                if(searchStr.isEmpty())
                                {
                                    getInfoFromDB(lastItemId);
                                }
                                break;
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // Slot 4 is cleared only if set, then the screen closes without calling the superclass, so
        // finish() is the only exit taken.
        int ev = enteDesc.getEventFromFile(4);
        if(ev != 0)
        {
            enteDesc.signalEventWithFile(4, MyDefs.EVENT_CLEAR);
        }
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Acts only after onCreate has built the adapter.
        if(adapter != null)
        {
            // Slot 1 found set means it was signalled after this instance cleared it in onCreate.
            // It is cleared, slot 2 is set for other screens, and the screen restarts in the same
            // mode so the list is fetched again from the server.
            int ev = enteDesc.getEventFromFile(1);
            if(ev != 0)
            {
                if(fDebug>0)
                {
                    Toast.makeText(ctx, "evn delete", Toast.LENGTH_SHORT).show();
                }
                enteDesc.signalEventWithFile(1, MyDefs.EVENT_CLEAR);
                enteDesc.signalEventWithFile(2, MyDefs.EVENT_SET);
                recallActivity(iDAppToExecute);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Debug aid showing the privilege level and list kind used to decide which menu entries
        // appear.
        if(fDebug>0)
        {
            Toast.makeText(ctx, "Menu: "+fAdmin+","+iDAppToExecute, Toast.LENGTH_SHORT).show();
        }
        // Entries are shown or hidden per list kind below. Search and PDF are never touched here,
        // so they keep their visibility from the menu resource.
        getMenuInflater().inflate(R.menu.news_menu, menu);

        switch(iDAppToExecute)
        {
            // For the business lists, insert and update follow their own authorizations, while
            // delete and daily are always hidden.
            case MyDefs.REQ_LIST_AZIENDA:
            case MyDefs.REQ_LIST_UPD_AZIENDA:
            case MyDefs.REQ_LIST_DEL_AZIENDA:
                MenuItem mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_AZIENDA))
                {
                    mInsert.setVisible(true);
                }
                else
                {
                    mInsert.setVisible(false);
                }
                MenuItem mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);

                MenuItem mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_UPD_AZIENDA))
                {
                    mUpdate.setVisible(true);
                }
                else
                {
                    mUpdate.setVisible(false);
                }

                MenuItem mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                mDaily.setVisible(false);

                return(true);

            // These list kinds only allow viewing, so all four editing and daily entries are
            // hidden.
            case MyDefs.REQ_LIST_UPD_DEVICES:
            case MyDefs.REQ_LIST_DEL_DEVICES:
            case MyDefs.REQ_LIST_ACCESSES:
                mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                mInsert.setVisible(false);
                mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);
                mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                mUpdate.setVisible(false);
                mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                mDaily.setVisible(false);
                return(true);
            // For the cash list, daily stays as inflated only when the AUTH_DETT_CASSA
            // authorization is granted.
            case MyDefs.REQ_LIST_CASSA:
                mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                mInsert.setVisible(false);
                mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);
                mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                mUpdate.setVisible(false);
                mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                if(!enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_DETT_CASSA))
                {
                    mDaily.setVisible(false);
                }
                return(true);
            // Insert is hidden when the user lacks AUTH_INS_DEVICE or no entity is selected;
            // onOptionsItemSelected checks the same two conditions again.
            case MyDefs.REQ_LIST_DEVICES:
                mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                if((enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_DEVICE)==false)||(iIdEnte<=0))
                {
                    mInsert.setVisible(false);
                }
                mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);
                mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                mUpdate.setVisible(false);
                mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                mDaily.setVisible(false);
                return(true);
            // The movement list is read-only, so every entry handled here is hidden.
            case MyDefs.REQ_LIST_MOVIMENTI:
                mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                mInsert.setVisible(false);
                mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);
                mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                mUpdate.setVisible(false);
                mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                mDaily.setVisible(false);
                return(true);
            // Any other list kind, including the city list, hides all four entries.
            default:
                mInsert = menu.findItem(R.id.MENU_ITEM_INS);
                mInsert.setVisible(false);
                mDelete = menu.findItem(R.id.MENU_ITEM_DEL);
                mDelete.setVisible(false);
                mUpdate = menu.findItem(R.id.MENU_ITEM_UPD);
                mUpdate.setVisible(false);
                mDaily = menu.findItem(R.id.MENU_ITEM_DAILY);
                mDaily.setVisible(false);
                return(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Holds the toast text, then the PDF title, and then each PDF row in turn.
        String sTitleToPrint = "";
        String sPdfFileName = "";

        switch(item.getItemId())
        {
            // Insert applies only to device and business lists; in any other mode it does nothing
            // but still consumes the click.
            case R.id.MENU_ITEM_INS:
                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_LIST_DEVICES:
                        // Checks the authorization first and then the selected entity, so a user
                        // who lacks both sees only the authorization toast.
                        if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_DEVICE))
                        {
                            if(iIdEnte>0)
                            {
                                insertDevice();
                            }
                            else
                            {
                                sTitleToPrint = getString(R.string.err_attivita_str);
                                Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            sTitleToPrint = getString(R.string.reserved_admin_str);
                            Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MyDefs.REQ_LIST_UPD_AZIENDA:
                    case MyDefs.REQ_LIST_DEL_AZIENDA:
                    case MyDefs.REQ_LIST_AZIENDA:
                        if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_INS_AZIENDA))
                        {
                            // A new business needs a city, so a city id of zero or less stops with
                            // a toast.
                            if(iIdCity>0)
                            {
                                insertEnte();
                            }
                            else
                            {
                                sTitleToPrint = getString(R.string.err_city_str);
                                Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            sTitleToPrint = getString(R.string.reserved_admin_str);
                            Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                return true;

            // Update applies only to the business lists.
            case R.id.MENU_ITEM_UPD:
                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_LIST_UPD_AZIENDA:
                    case MyDefs.REQ_LIST_DEL_AZIENDA:
                    case MyDefs.REQ_LIST_AZIENDA:
                        if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_UPD_AZIENDA))
                        {
                            if(iIdCity>0)
                            {
                                // Manager level and above reopens the list in update mode. A lower
                                // level with an entity goes straight to editing that entity. A
                                // lower level without an entity does nothing.
                                if (fAdmin >= MyDefs.USR_MANAGER)
                                {
                                    recallActivity(MyDefs.REQ_LIST_UPD_AZIENDA);
                                }
                                else if(iIdEnte>0)
                                {
                                    // The edit screen is pre-filled with the stored entity details
                                    // and opened in REQ_UPD_ENTE mode; this screen then finishes,
                                    // so it is not on the back stack.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("fAdmin", fAdmin);
                                    bundle.putInt("fDebug", fDebug);
                                    bundle.putInt("iTheme", iTheme);
                                    bundle.putInt("iIdCity", iIdCity);
                                    bundle.putInt("iIdEnte", iIdEnte);
                                    bundle.putInt("userIDAdmin", userIDAdmin);
                                    bundle.putInt("iServices", iServices);
                                    bundle.putInt("iDAppToExecute", MyDefs.REQ_UPD_ENTE);
                                    bundle.putInt("daysStoreAccEnte", daysStoreAccEnte);
                                    bundle.putInt("daysStoreMovEnte", daysStoreMovEnte);

                                    bundle.putInt("iGridLayout", 0);
                                    bundle.putInt("iRemoteMaxNews", 0);

                                    bundle.putString("nameEnteStr", nameEnteStr);
                                    bundle.putString("addrEnteStr", addrEnteStr);
                                    bundle.putString("teleEnteStr", teleEnteStr);
                                    bundle.putString("emailEnteStr", emailEnteStr);
                                    // The tax code is sent under the key fiscalCodeStr, not the
                                    // cfEnteStr key that recallActivity uses.
                                    bundle.putString("fiscalCodeStr", cfEnteStr);

                                    Intent intent = new Intent(ctx, InsertAziendaActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                            else
                            {
                                sTitleToPrint = getString(R.string.err_city_str);
                                Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            sTitleToPrint = getString(R.string.reserved_admin_str);
                            Toast.makeText(ctx, sTitleToPrint, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case R.id.MENU_ITEM_DAILY:
            {
                // Opens the movement screen for the whole entity (iIdUser 0) without finishing
                // this one, so Back returns here.
                Bundle bundle = new Bundle();
                bundle.putInt("fAdmin", fAdmin);
                bundle.putInt("fDebug", fDebug);
                bundle.putInt("userIDAdmin", userIDAdmin);
                bundle.putInt("iTheme", iTheme);
                bundle.putInt("iIdCity", iIdCity);
                bundle.putInt("iIdRegion", iIdRegion);
                bundle.putInt("iIdDistrict", iIdDistrict);
                bundle.putInt("iIdEnte", iIdEnte);
                bundle.putInt("iIdUser", 0);
                bundle.putString("nameEnteStr", nameEnteStr);
                Intent intent = new Intent(ctx, ListMovimentiActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return(true);
            case R.id.MENU_ITEM_SEARCH:
                // Movement lists get the dialog with a cause filter as well as text; every other
                // list gets the text-only one.
                if(iDAppToExecute!=MyDefs.REQ_LIST_MOVIMENTI)
                {
                    getStringToSearch();
                }
                else
                {
                    getStringAndMaskToSearch();
                }
                return(true);
            case R.id.MENU_ITEM_PDF:
                // Picks the PDF title and output file name for the current list kind; the city
                // list is the fallback.
                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_LIST_DEVICES:
                        sTitleToPrint = nameEnteStr + ": " + getString(R.string.list_device_str);
                        sPdfFileName = "lista-dispositivi.pdf";
                        break;
                    case MyDefs.REQ_LIST_AZIENDA:
                    case MyDefs.REQ_LIST_UPD_AZIENDA:
                    case MyDefs.REQ_LIST_DEL_AZIENDA:
                        sTitleToPrint = getString(R.string.list_az_str);
                        sPdfFileName = "lista-aziende.pdf";
                        break;
                    case MyDefs.REQ_LIST_ACCESSES:
                        // A per-user list is titled with the user's name; an entity-wide list is
                        // titled with the entity's name.
                        sTitleToPrint = (iIdUser <= 0) ? nameEnteStr : nameUserStr;
                        sTitleToPrint = sTitleToPrint + ": " + getString(R.string.list_access_str);
                        sPdfFileName = "lista-accessi.pdf";
                        break;
                    case MyDefs.REQ_LIST_CASSA:
                        sTitleToPrint = (iIdUser <= 0) ? nameEnteStr : nameUserStr;
                        sTitleToPrint = sTitleToPrint + ": " + getString(R.string.list_cassa_str);
                        sPdfFileName = "situazione-cassa.pdf";
                        break;
                    case MyDefs.REQ_LIST_MOVIMENTI:
                        sTitleToPrint = nameEnteStr + " - " + nameUserStr;
                        sTitleToPrint = sTitleToPrint + ": " + getString(R.string.list_cassa_movimenti_str);
                        sPdfFileName = "lista-movimenti-cassa.pdf";
                        break;
                    default:
                        sTitleToPrint = getString(R.string.list_city_str);
                        sPdfFileName = "lista-citta.pdf";
                        break;
                }

                // Created on first use and reused afterwards.
                if(mPdf == null)
                {
                    mPdf = new MyPdf(ctx);
                }
                mPdf.setTitleStr(1, sTitleToPrint);
                // Exports only the rows already in concessioni, which means the pages loaded so
                // far after search filtering.
                for(int i=0; i<concessioni.size(); i++)
                {
                    switch(iDAppToExecute)
                    {
                        // A cash row lists name, address, phone, tax code and balance, followed by
                        // a blank line.
                        case MyDefs.REQ_LIST_CASSA:
                            sTitleToPrint = concessioni.get(i).getNome() + "\n";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getIndirizzo() + "\n";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getTelefono() + ", ";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getFiscalCode() + "\n";

                            sTitleToPrint = sTitleToPrint + getString(R.string.cassa_euro_str) + ": " + concessioni.get(i).getCassa() + "\n\n";
                            break;

                        case MyDefs.REQ_LIST_DEVICES:
                        case MyDefs.REQ_LIST_UPD_DEVICES:
                        case MyDefs.REQ_LIST_DEL_DEVICES:
                            String stringaPrint = concessioni.get(i).getTelefono();
                            // Device passwords appear in the PDF only with the AUTH_DISP_PSW
                            // authorization; otherwise only the phone is printed.
                            if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_DISP_PSW))
                            {
                                stringaPrint = stringaPrint + ", " + concessioni.get(i).getPassword();
                            }
                            sTitleToPrint = concessioni.get(i).getNome() + ", ";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getLink() + ", ";
                            sTitleToPrint = sTitleToPrint + stringaPrint + "\n\n";
                            break;

                        case MyDefs.REQ_LIST_MOVIMENTI:
                            // A non-negative amount is printed as paid in. A negative amount is
                            // printed negated, so -12.5 appears as 12.5, and labelled as cash or
                            // as paid depending on the cash bit.
                            double cassa = concessioni.get(i).getCassa();
                            String note = concessioni.get(i).getNote();
                            String dataString = concessioni.get(i).getDate();
                            if (cassa >= 0.0) {
                                dataString = dataString + "\n   " + ctx.getString(R.string.cassa_versato_str) + cassa + " " + ctx.getString(R.string.cassa_euro_str);
                            } else {
                                int tipoMov = concessioni.get(i).getiTipo();
                                // bit 0x1000 marks a cash payment
                                if ((tipoMov & MyDefs.CASSA_CASH) > 0) {
                                    dataString = dataString + "\n   " + ctx.getString(R.string.cassa_cash_str) + ": " + (-cassa) + " " + ctx.getString(R.string.cassa_euro_str);
                                } else {
                                    dataString = dataString + "\n   " + ctx.getString(R.string.cassa_pagato_str) + (-cassa) + " " + ctx.getString(R.string.cassa_euro_str);
                                }

                                // With the cash bit removed only the cause remains. A value that
                                // matches none of the five causes adds no cause text.
                                tipoMov = tipoMov & ~MyDefs.CASSA_CASH;
                                switch (tipoMov) {
                                    case MyDefs.CASSA_SERVIZI:
                                        dataString = dataString + " - " + ctx.getString(R.string.cassa_causale_str) + ctx.getString(R.string.cassa_servizi_str);
                                        break;
                                    case MyDefs.CASSA_BAR:
                                        dataString = dataString + " - " + ctx.getString(R.string.cassa_causale_str) + ctx.getString(R.string.cassa_bar_str);
                                        break;
                                    case MyDefs.CASSA_ABBONAMENTO:
                                        dataString = dataString + " - " + ctx.getString(R.string.cassa_causale_str) + ctx.getString(R.string.cassa_abbonamento_str);
                                        break;
                                    case MyDefs.CASSA_TESSERAMENTO:
                                        dataString = dataString + " - " + ctx.getString(R.string.cassa_causale_str) + ctx.getString(R.string.cassa_tesseramento_str);
                                        break;
                                    case MyDefs.CASSA_VARIE:
                                        dataString = dataString + " - " + ctx.getString(R.string.cassa_causale_str) + ctx.getString(R.string.cassa_varie_str);
                                        break;
                                }
                            }
                            // The note line is added only when the note is not empty.
                            if (!note.isEmpty())
                            {
                                dataString = dataString + "\n   " + ctx.getString(R.string.note_str) + ": " + note;
                            }
                            // Every movement row starts with the operator label followed by
                            // getLink(), then the date, amount and cause built above.
                            sTitleToPrint = ctx.getString(R.string.cassa_operatore_str) + concessioni.get(i).getLink() + " - " + dataString + "\n";
                            break;

                        default:
                            // Layout used for the city and business lists: name, address, phone,
                            // tax code and date.
                            sTitleToPrint = concessioni.get(i).getNome() + ",";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getIndirizzo() + "\n";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getTelefono() + ", ";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getFiscalCode() + ", ";
                            sTitleToPrint = sTitleToPrint + concessioni.get(i).getDate() + "\n";
                            break;
                    }
                    mPdf.add(sTitleToPrint);
                }
                // Called once, after all rows have been added, with the file name chosen for this
                // list kind.
                mPdf.getPdfFileName(sPdfFileName);
                return true;
            default:
                return false;
        }
    }

    /**
     * The parameter shadows the field, so the caller picks the mode for the new instance while
     * every other field is forwarded as it is. finish() removes the current copy so reloads don't
     * pile up on the back stack.
     */
    private void recallActivity(int iDAppToExecute)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("fAdmin", fAdmin);
        bundle.putInt("fDebug", fDebug);
        bundle.putInt("iTheme", iTheme);
        bundle.putInt("iIdRegion", iIdRegion);
        bundle.putInt("iIdDistrict", iIdDistrict);
        bundle.putInt("iIdCity", iIdCity);
        bundle.putInt("iIdEnte", iIdEnte);
        bundle.putInt("userIDAdmin", userIDAdmin);
        bundle.putInt("iIdUser", iIdUser);
        bundle.putInt("iDate1", iDate1);
        bundle.putInt("iDate2", iDate2);
        bundle.putInt("daysStoreAccEnte", daysStoreAccEnte);
        bundle.putInt("daysStoreMovEnte", daysStoreMovEnte);
        bundle.putInt("iServices", iServices);
        bundle.putInt("iDAppToExecute", iDAppToExecute);
        bundle.putInt("iGridLayout", iGridLayout);
        bundle.putString("nameCityStr", nameCityStr);

        bundle.putString("nameEnteStr", nameEnteStr);
        bundle.putString("addrEnteStr", addrEnteStr);
        bundle.putString("emailEnteStr", emailEnteStr);
        bundle.putString("teleEnteStr", teleEnteStr);
        bundle.putString("cfEnteStr", cfEnteStr);
        bundle.putString("nameUserStr", nameUserStr);
        // searchStr is already upper-case here, so the new instance's upper-casing changes
        // nothing.
        bundle.putString("searchStr", searchStr);
        bundle.putInt("searchMask", searchMask);

        //recall activity
        Intent intent = new Intent(ctx, EnteRemotoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Needs connectivity, checked through enteDesc. The id sent is always 0, and the target mode
     * follows the current list: update list gives REQ_UPD_ENTE, delete list gives REQ_DEL_ENTE,
     * and anything else gives REQ_INS_ENTE with services 0.
     */
    private void insertEnte()
    {
        if(enteDesc.checkInternetConnection())
        {
            Bundle bundle = new Bundle();
            bundle.putInt("fAdmin", fAdmin);
            bundle.putInt("fDebug", fDebug);
            bundle.putInt("iIdCity", iIdCity);
            bundle.putInt("iIdEnte", 0);
            bundle.putInt("userIDAdmin", userIDAdmin);
            bundle.putInt("iTheme", iTheme);
            switch (iDAppToExecute) {
                case MyDefs.REQ_LIST_UPD_AZIENDA:
                    bundle.putInt("iDAppToExecute", MyDefs.REQ_UPD_ENTE);
                    bundle.putInt("iServices", iServices);
                    break;
                case MyDefs.REQ_LIST_DEL_AZIENDA:
                    bundle.putInt("iDAppToExecute", MyDefs.REQ_DEL_ENTE);
                    bundle.putInt("iServices", iServices);
                    break;
                default:
                    bundle.putInt("iDAppToExecute", MyDefs.REQ_INS_ENTE);
                    bundle.putInt("iServices", 0);
                    break;
            }
            Intent intent = new Intent(ctx, InsertAziendaActivity.class);
            intent.putExtras(bundle);
            // This screen stays open underneath; it reloads only if slot 1 is set before onResume.
            startActivity(intent);
        }
        else
        {
            String strToShow = getString(R.string.warning_net_str);
            Toast.makeText(ctx, strToShow, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the device form in REQ_INS_DEVICE mode for the current entity; without connectivity
     * only a long toast is shown.
     */
    private void insertDevice()
    {
        if(enteDesc.checkInternetConnection())
        {
            Bundle bundle = new Bundle();
            bundle.putInt("fAdmin", fAdmin);
            bundle.putInt("fDebug", fDebug);
            bundle.putInt("iDAppToExecute", MyDefs.REQ_INS_DEVICE);

            bundle.putInt("iIdEnte", iIdEnte);
            bundle.putInt("userIDAdmin", userIDAdmin);
            bundle.putInt("iTheme", iTheme);

            bundle.putString("nameEnteStr", nameEnteStr);

            Intent intent = new Intent(ctx, InsertDeviceActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else
        {
            String strToShow = getString(R.string.warning_net_str);
            Toast.makeText(ctx, strToShow, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the title text for the current list kind and upper-cases it. A count suffix is added
     * only to the business and city lists, so a city "Pisa" with 12 businesses gives "PISA: " plus
     * the business-list label plus " (12)".
     */
    private void DispTitle()
    {
        String strToShow;

        switch(iDAppToExecute)
        {
            case MyDefs.REQ_LIST_AZIENDA: //"Elenco Aziende"
            case MyDefs.REQ_LIST_UPD_AZIENDA:
            case MyDefs.REQ_LIST_DEL_AZIENDA:
                strToShow = "";
                if(!nameCityStr.isEmpty()) strToShow = nameCityStr+": ";
                strToShow += getString(R.string.list_az_str);
                if(iCountItem > 0) strToShow += " (" + iCountItem + ")";
                break;
            case MyDefs.REQ_LIST_DEVICES:
            case MyDefs.REQ_LIST_UPD_DEVICES:
            case MyDefs.REQ_LIST_DEL_DEVICES:
                strToShow = nameEnteStr;
                break;
            case MyDefs.REQ_LIST_ACCESSES:
                // Per-user access lists show the user's name; entity-wide ones show the entity's
                // name.
                strToShow = (iIdUser <= 0) ? nameEnteStr : nameUserStr;
                break;
            case MyDefs.REQ_LIST_CASSA:
                strToShow = getString(R.string.list_cassa_str);
                break;
            case MyDefs.REQ_LIST_MOVIMENTI:
                // The daily movement list is titled with the formatted date of iDate1; a per-user
                // list gets a fixed label.
                if(iIdUser<=0)
                {
                    int giornoMostra = myDate.getDayFromIntDate(iDate1);
                    int mesiMostra = myDate.getMonthFromIntDate(iDate1);
                    int annoMostra = myDate.getYearFromIntDate(iDate1);
                    strToShow = myDate.getFormattedDateStr(true, giornoMostra, mesiMostra, annoMostra, 3);
                }
                else
                {
                    strToShow = getString(R.string.cassa_movimenti_str);
                }
                break;
            default:
                strToShow = getString(R.string.cities_str);
                if(iCountItem > 0) strToShow += " (" + iCountItem + ")";
                break;
        }

        // Upper-casing uses the device locale, the same as the search matching.
        strToShow = strToShow.toUpperCase(Locale.getDefault());
        setTitle(strToShow);
    }

    /**
     * Shows a text-only search dialog pre-filled with the current query. OK restarts the screen
     * only when the new text differs ignoring case, so retyping the same words in another case
     * does not reload. Clearing the text removes the filter and turns paging back on.
     */
    private void getStringToSearch()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.insert_string, null);
        String strToShow;

        Button btnExit = dialogView.findViewById(R.id.btnExitEditString);
        Button btnOk = dialogView.findViewById(R.id.btnOkEditString);
        ImageView imgKeyOnOff = dialogView.findViewById(R.id.imgEditkeyboard);

        // Stored in a field because the OK listener reads it after the dialog is built.
        edtStrSrch = dialogView.findViewById(R.id.editString);
        edtStrSrch.setTextIsSelectable(true);
        strToShow = getString(R.string.cosa_cerchi_str);
        edtStrSrch.setHint(strToShow);

        edtStrSrch.setText(searchStr);

        builder.setView(dialogView);
        alertDialog = builder.create();

        edtStrSrch.requestFocus();

        // Opens the soft keyboard at once so the user can type without tapping the field first.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }

        // The keyboard is hidden before the dialog is cancelled; the text is then compared with
        // the stored query.
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                alertDialog.cancel();
                String stringa = edtStrSrch.getText().toString();
                if(!stringa.equalsIgnoreCase(searchStr))
                {
                    searchStr = stringa;
                    recallActivity(iDAppToExecute);
                }
            }
        });

        // Exit only closes the dialog and leaves the list and query unchanged.
        btnExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                alertDialog.cancel();
            }
        });

        // Tapping the image toggles the soft keyboard on or off.
        imgKeyOnOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shared by both search dialogs, since each builds its own views and stores them here for its
     * listeners.
     */
    private Spinner spMaskSrch = null;
    private EditText edtStrSrch = null;
    /**
     * Set only by the spinner callback; until that fires it keeps its previous value, 0 at first.
     */
    private int iCauseMask;
    /**
     * Same as the text search, plus a spinner that chooses which movement causes pass the filter.
     * OK restarts the screen when either the text or the mask changed.
     */
    private void getStringAndMaskToSearch()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.insert_string_and_mask, null);

        String strToShow;

        Button btnExit = dialogView.findViewById(R.id.btnExitEditSMString);
        Button btnOk = dialogView.findViewById(R.id.btnOkEditSMString);
        ImageView imgKeyOnOff = dialogView.findViewById(R.id.imgEditSMkeyboard);

        edtStrSrch = dialogView.findViewById(R.id.editSMString);
        spMaskSrch = dialogView.findViewById(R.id.spinnerSM);

        edtStrSrch.setTextIsSelectable(true);
        strToShow = getString(R.string.cosa_cerchi_str);
        edtStrSrch.setHint(strToShow);

        edtStrSrch.setText(searchStr);

        // The entries come from a resource array; onItemSelected relies on their order.
        ArrayAdapter<CharSequence> spMAdapter = ArrayAdapter.createFromResource(this, R.array.array_search_bill_cause_str, android.R.layout.simple_spinner_item);
        spMAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMaskSrch.setAdapter(spMAdapter);
        spMaskSrch.setSelection(0); //force the visualization
        spMaskSrch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long id)
            {
                ((TextView)itemSelected).setTextColor(0xFFFFFFFF);
                // Position 0 gives 65535, the same as the default 0xFFFF, so choosing "all" with
                // unchanged text does not reload. Positions 1 to 5 select a single cause, and any
                // higher position maps to CASSA_VARIE.
                switch (position) {
                    case 0:
                        iCauseMask = 65535;
                        break;
                    case 1:
                        iCauseMask = MyDefs.CASSA_DEPOSITO;
                        break;
                    case 2:
                        iCauseMask = MyDefs.CASSA_SERVIZI;
                        break;
                    case 3:
                        iCauseMask = MyDefs.CASSA_BAR;
                        break;
                    case 4:
                        iCauseMask = MyDefs.CASSA_ABBONAMENTO;
                        break;
                    case 5:
                        iCauseMask = MyDefs.CASSA_TESSERAMENTO;
                        break;
                    default:
                        iCauseMask = MyDefs.CASSA_VARIE;
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0){}
        });

        builder.setView(dialogView);
        alertDialog = builder.create();

        edtStrSrch.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }

        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                alertDialog.cancel();
                String stringa = edtStrSrch.getText().toString();
                // Either a new text (compared ignoring case) or a new mask triggers the reload.
                if((!stringa.equalsIgnoreCase(searchStr))||(searchMask != iCauseMask))
                {
                    searchStr = stringa;
                    searchMask = iCauseMask;
                    recallActivity(iDAppToExecute);
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                alertDialog.cancel();
            }
        });

        imgKeyOnOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Splits a time packed as hhmm, so 1435 gives 14 here and getMinute gives 1435 - 1400 = 35.
     */
    private int getHour(int hhmm)
    {
        return(hhmm/100);
    }

    private int getMinute(int hhmm)
    {
        int hour = getHour(hhmm);
        return(hhmm-hour*100);
    }

    /**
     * Modal message with a single OK button that dismisses it, themed with AlertDialogTheme.
     */
    public void dispMsg(Context mContext, int iIcon, String title, String message)
    {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        alertDialogBuilder.setIcon(iIcon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Runs one request per call on a fresh AsyncTask. The totals and the found list start empty in
     * each task, so the movement summary covers only the response from that call. The argument
     * reaches doInBackground as params[0].
     */
    private void getInfoFromDB(final int lastItemId)
    {
        @SuppressLint("StaticFieldLeak") AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>()
        {
            private double totVersato = 0.0;
            private double totPrep = 0.0;
            private double totCash = 0.0;
            private double totServizi = 0.0;
            private double totBar = 0.0;
            private double totAbbonamento = 0.0;
            private double totTesseramento = 0.0;
            private double totVarie =0.0;
            private double totPagato = 0.0;
            // Rows are collected here on the worker thread and handed to concessioni only in
            // onPostExecute on the UI thread.
            private final List<Concessione> found = new ArrayList<>();

            // Keeps the message of the exception that stopped parsing, so the empty-list toast can
            // show it.
            String causeStr = "";

            @Override
            protected Void doInBackground(Integer... params)
            {
                OkHttpClient httpClient = enteDesc.getHttpClient();
                Request requestQuery = null;

                String stringaCerca;
                String stringaTemp2;

                // Every branch builds the request URL and increments iDPage, and each list kind
                // uses its own endpoint.
                switch(iDAppToExecute)
                {
                    case MyDefs.REQ_LIST_AZIENDA: //LISTA AZIENDE PER CITTA'
                    case MyDefs.REQ_LIST_UPD_AZIENDA:
                    case MyDefs.REQ_LIST_DEL_AZIENDA:
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_az.php";
                        // Businesses are requested by city with sort=1; no paging parameters are
                        // sent.
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2=0&sort=1").build();
                        iDPage++;
                        break;
                    case MyDefs.REQ_LIST_DEVICES: //LISTA DISPOSITIVI
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_all_devices.php";
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2="+iIdEnte+"&id3=0").build();
                        iDPage++;
                        break;
                    case MyDefs.REQ_LIST_UPD_DEVICES: //LISTA DISPOSITIVI PER USER
                    case MyDefs.REQ_LIST_DEL_DEVICES:
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_all_devices.php";
                        // These device lists also send userIDAdmin as id3, where the full device
                        // list sends 0.
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2="+iIdEnte+"&id3="+userIDAdmin).build();
                        iDPage++;
                        break;
                    case MyDefs.REQ_LIST_ACCESSES: //LISTA ACCESSI
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_access.php";
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2="+iIdEnte+"&id3="+iIdUser+"&id4="+iDate1+"&id5="+iDate2).build();
                        iDPage++;
                        break;
                    case MyDefs.REQ_LIST_CASSA: //LISTA CASSE
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_cassa.php";
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2="+iIdEnte+"&id3="+"0").build();
                        iDPage++;
                        break;
                    case MyDefs.REQ_LIST_MOVIMENTI: //LISTA MOVIMENTI CASSA ENTE
                        stringaCerca = enteDesc.getServer()+"ctrl_in_get_movimenti.php";
                        requestQuery = new Request.Builder().url(stringaCerca+"?id1="+iIdCity+"&id2="+iIdEnte+"&id3="+iIdUser+"&id4="+iDate1+"&id5="+iDate2).build();
                        iDPage++;
                        break;
                    default: //LISTA DELLE CITTA' per Regione e Provincia
                        // The city request asks for paging "1" when no search is active and "0"
                        // when one is, and filtering is then done on the client. The id parameter
                        // is the last loaded id.
                        stringaCerca = searchStr.isEmpty() ? "1" : "0";
                        stringaTemp2 = enteDesc.getServer()+"aed_get_cities.php";
                        requestQuery = new Request.Builder().url(stringaTemp2+"?id="+params[0]+"&idreg="+iIdRegion+"&iddist="+iIdDistrict+"&paging="+stringaCerca+"&page="+iDPage).build();
                        iDPage++;
                        break;
                }

                try
                {
                    // Blocking execute, allowed because doInBackground already runs off the main
                    // thread.
                    Response responseQuery = httpClient.newCall(requestQuery).execute();
                    // The body must be a JSON array. Any other shape throws JSONException, which
                    // is caught below; rows parsed before a failure stay in found and are still
                    // published.
                    JSONArray jsonArray = new JSONArray(responseQuery.body().string());

                    int i = 0;
                    while (i < jsonArray.length())
                    {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Concessione concessione;

                        String allString = "";
                        String nomeStr;
                        String licenzaStr;
                        String indirizzoStr;
                        String telefonoStr;
                        String emailStr;
                        int giorno;
                        int ora;
                        int hour;
                        int min;

                        // The same mode switch as above decides which JSON keys each row is read
                        // from.
                        switch(iDAppToExecute)
                        {
                            case MyDefs.REQ_LIST_CITIES: //Lista delle citta'
                                int idCityItem = object.getInt("idcity");
                                int idRegItem = object.getInt("idreg");
                                int idDistItem = object.getInt("iddist");
                                nomeStr = object.getString("nome");
                                int capItem = object.getInt("cap");

                                // A city matches when its upper-cased name contains the query, so
                                // "SAN" matches "San Miniato".
                                if(!nomeStr.isEmpty()) allString = nomeStr.toUpperCase(Locale.getDefault());
                                if(searchStr.isEmpty()||allString.contains(searchStr))
                                {
                                    concessione = new Concessione(idCityItem, 0, nomeStr, "", "", "", "", "", "", "", "", "");
                                    concessione.setfAdmin(fAdmin);
                                    concessione.setfDebug(fDebug);
                                    concessione.setIdRegion(idRegItem);
                                    concessione.setiIdDistrict(idDistItem);
                                    concessione.setIdCity(idCityItem);
                                    concessione.setiVarie(capItem);
                                    found.add(concessione);
                                    // Counts only the rows that pass the search filter.
                                    iCountItem++;
                                }
                                break;
                            case MyDefs.REQ_LIST_DEVICES: //Ente Device
                            case MyDefs.REQ_LIST_UPD_DEVICES:
                            case MyDefs.REQ_LIST_DEL_DEVICES:
                                int iID = object.getInt("de_id");
                                nomeStr = object.getString("de_nome");
                                String ruoloStr = object.getString("de_ruolo");
                                telefonoStr = object.getString("de_tel");

                                String usernameStr = object.getString("de_username"); //id
                                String pinStr = object.getString("de_pin"); //pass

                                // Devices are searched by name only.
                                if(!nomeStr.isEmpty())allString = allString + nomeStr.toUpperCase(Locale.getDefault());
                                if(searchStr.isEmpty()||allString.contains(searchStr))
                                {
                                    // The row's role becomes a level. Rows above the viewer's
                                    // fAdmin are skipped, and those kept store their own level in
                                    // setfAdmin instead of the viewer's.
                                    int adminFromRole = enteDesc.getAdminFromRole(ruoloStr, false);
                                    if(adminFromRole <= fAdmin)
                                    {
                                        // The pin is decrypted before it is stored in the row.
                                        pinStr = new String(mCrypt.decrypt(pinStr));

                                        concessione = new Concessione(iID, iIdEnte, nomeStr, ruoloStr, "", "", telefonoStr, "", "", usernameStr, pinStr, "");
                                        concessione.setfAdmin(adminFromRole);
                                        concessione.setfDebug(fDebug);
                                        concessione.setNomeEnteStr(nameEnteStr);
                                        found.add(concessione);
                                        iCountItem++;
                                    }
                                }
                                break;
                            case MyDefs.REQ_LIST_CASSA: //LISTA CASSA
                                int idUtente = object.getInt("ut_id");
                                // The br_id field is read as a double.
                                double braccialettoId = object.getDouble("br_id");
                                nomeStr = object.getString("ut_nome");
                                indirizzoStr = object.getString("ut_addr");
                                telefonoStr = object.getString("ut_tel");
                                licenzaStr = object.getString("ut_cf"); //c.f.
                                emailStr = object.getString("ut_email");
                                double movCash = object.getDouble("cr_total");

                                // Name and tax code are joined before matching, so "ANNA" with
                                // "X1" gives "ANNAX1", and a query spanning the join such as "AX"
                                // also matches.
                                if(!nomeStr.isEmpty())allString = allString + nomeStr.toUpperCase(Locale.getDefault());
                                if(!licenzaStr.isEmpty())allString = allString + licenzaStr.toUpperCase(Locale.getDefault());
                                if(searchStr.isEmpty()||allString.contains(searchStr))
                                {
                                    // The entity's e-mail string is stored in the second field of
                                    // each cash row.
                                    concessione = new Concessione(idUtente, iIdEnte, nomeStr, emailEnteStr, licenzaStr, indirizzoStr, telefonoStr, emailStr, "", "","","");
                                    concessione.setfAdmin(fAdmin);
                                    concessione.setfDebug(fDebug);
                                    concessione.setNomeEnteStr(nameEnteStr);
                                    concessione.setCassa(movCash);
                                    concessione.setBraccialetto(braccialettoId);
                                    found.add(concessione);
                                    iCountItem++;
                                }
                                break;
                            case MyDefs.REQ_LIST_ACCESSES: //LISTA ACCESSI
                                int idEnteAccesso;
                                // A per-user list describes the entity visited, with entity id 0.
                                // An entity-wide list describes the visiting user, with the
                                // current entity id.
                                if(iIdUser > 0)
                                {
                                    nomeStr = object.getString("az_nome");
                                    indirizzoStr = object.getString("az_addr");
                                    telefonoStr = object.getString("az_tel");
                                    licenzaStr = object.getString("az_cf");
                                    giorno = object.getInt("giorno");
                                    ora = object.getInt("ora");
                                    idEnteAccesso = 0;
                                }
                                else
                                {
                                    idEnteAccesso = iIdEnte;
                                    nomeStr = object.getString("ut_nome");
                                    indirizzoStr = object.getString("ut_addr");
                                    telefonoStr = object.getString("ut_tel");
                                    licenzaStr = object.getString("ut_cf");
                                    giorno = object.getInt("giorno");
                                    ora = object.getInt("ora");
                                }

                                int giornoAcc = myDate.getDayFromIntDate(giorno);
                                int meseAcc = myDate.getMonthFromIntDate(giorno);
                                int annoAcc = myDate.getYearFromIntDate(giorno);
                                String tmpDate = myDate.getFormattedDateStr(true, giornoAcc, meseAcc, annoAcc, 3);
                                hour = getHour(ora);
                                min = getMinute(ora);
                                // The date is followed by HH:MM built from the packed time, so an
                                // ora of 905 becomes "09:05".
                                tmpDate = tmpDate + " " + String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", min);

                                if(!nomeStr.isEmpty())allString = allString + nomeStr.toUpperCase(Locale.getDefault());
                                if(!licenzaStr.isEmpty())allString = allString + licenzaStr.toUpperCase(Locale.getDefault());

                                if(searchStr.isEmpty()||allString.contains(searchStr))
                                {
                                    // Every access row uses iIdUser as its id instead of a per-row
                                    // id from the server.
                                    concessione = new Concessione(iIdUser, idEnteAccesso, nomeStr, "", licenzaStr, indirizzoStr, telefonoStr, "", "", "", "", "");
                                    concessione.setfAdmin(fAdmin);
                                    concessione.setfDebug(fDebug);
                                    concessione.setDate(tmpDate);

                                    found.add(concessione);
                                    iCountItem++;
                                }
                                break;
                            case MyDefs.REQ_LIST_MOVIMENTI: //MOVIMENTI CASSE PER ENTE
                                int idEnteMov = EnteRemotoActivity.this.iIdEnte;
                                nomeStr = object.getString("de_nome");
                                int idTipoBollett = object.getInt("mv_mask");
                                double movCassaImporto = object.getDouble("mv_imp");
                                String noteTmpStr = object.getString("mv_note");

                                giorno = object.getInt("mv_giorno");
                                ora = object.getInt("mv_ora");

                                String movCreateDate;
                                String operatoreStr;
                                // An entity-wide list covers one day, so only the time is shown. A
                                // per-user list shows date and time.
                                if(iIdUser<=0)
                                {
                                    operatoreStr = object.getString("ut_nome");
                                    myDate.getDayFromIntDate(giorno);

                                    hour = getHour(ora);
                                    min = getMinute(ora);
                                    movCreateDate = String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", min);
                                }
                                else
                                {
                                    operatoreStr = nameUserStr;

                                    int giornoMostra = myDate.getDayFromIntDate(giorno);
                                    int mesiMostra = myDate.getMonthFromIntDate(giorno);
                                    int annoMostra = myDate.getYearFromIntDate(giorno);

                                    movCreateDate = myDate.getFormattedDateStr(true, giornoMostra, mesiMostra, annoMostra, 3);
                                    hour = getHour(ora);
                                    min = getMinute(ora);
                                    movCreateDate = movCreateDate + " " + String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", min);
                                }

                                boolean filter=true;

                                // A row is dropped when its mask shares no bit with searchMask, so
                                // a row whose mask is 0 is always dropped, even with the default
                                // 0xFFFF.
                                if((searchMask & idTipoBollett)<=0) filter=false;
                                if(!nomeStr.isEmpty())allString = allString + nomeStr.toUpperCase(Locale.getDefault());

                                // Text matching applies only when a query is set, and only to the
                                // upper-cased de_nome value.
                                if((filter)&&(!searchStr.isEmpty())) filter = allString.contains(searchStr);

                                if(filter)
                                {
                                    concessione = new Concessione(iIdUser, idEnteMov, operatoreStr, nomeStr,
                                            "", "", "", "", "", "", "", noteTmpStr);
                                    concessione.setfAdmin(fAdmin);
                                    concessione.setfDebug(fDebug);
                                    concessione.setDate(movCreateDate);
                                    concessione.setTipo(idTipoBollett);
                                    concessione.setCassa(movCassaImporto);

                                    // Sign decides the bucket. With rows +20, -5 cash at the bar
                                    // and -3 without the cash bit: totVersato 25, totPrep 20,
                                    // totCash 5, totBar 5, totPagato 3.
                                    if(movCassaImporto >= 0.0)
                                    {
                                        totVersato += movCassaImporto;
                                        totPrep += movCassaImporto;
                                    }
                                    else
                                    {
                                        // bit 0x1000 marks a cash payment, the rest is the cause
                                        if((idTipoBollett & MyDefs.CASSA_CASH) > 0)
                                        {
                                            // The cause is the mask without the cash bit; a cause
                                            // outside the five cases counts only toward totVersato
                                            // and totCash.
                                            int iTipoCausale = idTipoBollett & ~MyDefs.CASSA_CASH;
                                            totVersato -= movCassaImporto;
                                            totCash -= movCassaImporto;
                                            switch(iTipoCausale)
                                            {
                                                case MyDefs.CASSA_SERVIZI:
                                                    totServizi -= movCassaImporto;
                                                    break;
                                                case MyDefs.CASSA_BAR:
                                                    totBar -= movCassaImporto;
                                                    break;
                                                case MyDefs.CASSA_ABBONAMENTO:
                                                    totAbbonamento -= movCassaImporto;
                                                    break;
                                                case MyDefs.CASSA_TESSERAMENTO:
                                                    totTesseramento -= movCassaImporto;
                                                    break;
                                                case MyDefs.CASSA_VARIE:
                                                    totVarie -= movCassaImporto;
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            // Non-cash payments are added to totPagato as a
                                            // positive amount and do not change totVersato.
                                            totPagato -= movCassaImporto;
                                        }
                                    }
                                    found.add(concessione);
                                    iCountItem++;
                                }
                                break;
                            default:
                                //List of Aziende Locali
                                int idAzienda = object.getInt("az_id");
                                // Any other list kind reads business fields, including service
                                // flags and the two retention periods.
                                int idCity = object.getInt("idcity");
                                int iTempSrv = object.getInt("az_serv"); //Servizi
                                int daysAcc = object.getInt("az_count"); //Giorni di Conservazione dell'Accesso
                                int daysMov = object.getInt("az_move"); //Giorni di Conservazione dei Movimenti
                                nomeStr = object.getString("az_nome");
                                String cfStr = object.getString("az_cf"); //c.f.
                                telefonoStr = object.getString("az_tel");
                                indirizzoStr = object.getString("az_addr");
                                emailStr = object.getString("az_email");

                                // Businesses are matched on name plus tax code, joined the same
                                // way as for cash rows.
                                if(!nomeStr.isEmpty()) allString += nomeStr.toUpperCase(Locale.getDefault());
                                if(!cfStr.isEmpty()) allString += cfStr.toUpperCase(Locale.getDefault());

                                if(searchStr.isEmpty()||allString.contains(searchStr))
                                {
                                    // The business name is passed twice, as the third and the
                                    // ninth argument.
                                    concessione = new Concessione(idAzienda, 0, nomeStr, "", cfStr, indirizzoStr, telefonoStr, emailStr, nomeStr, "","","");
                                    concessione.setfAdmin(fAdmin);
                                    concessione.setfDebug(fDebug);
                                    concessione.setIdRegion(iIdRegion);
                                    concessione.setiIdDistrict(iIdDistrict);
                                    concessione.setIdCity(idCity);
                                    concessione.setServizi(iTempSrv);

                                    concessione.setDaysAcc(daysAcc);
                                    concessione.setDaysMov(daysMov);

                                    found.add(concessione);
                                    iCountItem++;
                                }
                                break;
                        }
                        i++;
                    }
                }
                catch (IOException e)
                {
                    // Each failure is logged and its message kept in causeStr; the task still
                    // returns normally, so onPostExecute runs.
                    e.printStackTrace();
                    causeStr = e.getMessage();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    causeStr = e.getMessage();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    causeStr = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Stops if the activity is already destroyed, for example after recallActivity
                // finished it while the request was running. The check exists only from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (isDestroyed()) {return;}
                }
                // Appending keeps rows from earlier pages in place.
                concessioni.addAll(found);

                // iCountItem is cumulative, so the empty toast appears only when no row has been
                // accepted since onCreate, not when a later page is empty.
                if (iCountItem <= 0)
                {
                    String appoggioStr = getString(R.string.list_empty_str);
                    if(causeStr != null && !causeStr.isEmpty()) appoggioStr += ", " + causeStr;
                    Toast.makeText(ctx, appoggioStr, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The cash list is sorted as a whole, by Concessione's natural ordering, after
                    // each append.
                    if(iDAppToExecute == MyDefs.REQ_LIST_CASSA)
                    {
                        Collections.sort(concessioni);
                    }
                }

                // Refreshes the title so the count suffix reflects the rows now loaded.
                DispTitle();

                adapter.notifyDataSetChanged();

                // The totals dialog appears only for the entity-wide movement list when at least
                // one row was accepted.
                if((iCountItem>0)&&(iDAppToExecute==MyDefs.REQ_LIST_MOVIMENTI))
                {
                    if(iIdUser <= 0)
                    {
                        // Amounts are joined in with the default double format, so 12.5 shows as
                        // "12.5". Each breakdown line appears only when its total is positive,
                        // while the paid line is always added.
                        String msgToDisp = getString(R.string.cassa_cash_daily_str) + totVersato + " " + getString(R.string.cassa_euro_str);
                        if(totPrep > 0.0)
                        {
                            msgToDisp += "\n - " + getString(R.string.cassa_prepagato_str) + totPrep + " " + getString(R.string.cassa_euro_str);
                        }
                        if (totCash > 0.0)
                        {
                            msgToDisp += "\n - " + getString(R.string.cassa_pagato_cash_str) + totCash + " " + getString(R.string.cassa_euro_str);
                            if (totServizi > 0.0)
                                msgToDisp += "\n   - " + getString(R.string.cassa_servizi_str) + ": " + totServizi + " " + getString(R.string.cassa_euro_str);
                            if (totBar > 0.0)
                                msgToDisp += "\n   - " + getString(R.string.cassa_bar_str) + ": " + totBar + " " + getString(R.string.cassa_euro_str);
                            if (totAbbonamento > 0.0)
                                msgToDisp += "\n   - " + getString(R.string.cassa_abbonamento_str) + ": " + totAbbonamento + " " + getString(R.string.cassa_euro_str);
                            if (totTesseramento > 0.0)
                                msgToDisp += "\n   - " + getString(R.string.cassa_tesseramento_str) + ": " + totTesseramento + " " + getString(R.string.cassa_euro_str);
                            if (totVarie > 0.0)
                                msgToDisp += "\n   - " + getString(R.string.cassa_varie_str) + ": " + totVarie + " " + getString(R.string.cassa_euro_str);
                        }
                        msgToDisp += "\n\n" + getString(R.string.cassa_pagato_chip_str) + totPagato + " " + getString(R.string.cassa_euro_str);

                        dispMsg(ctx, R.drawable.ic_euro, getString(R.string.cassa_mov_daily_str), msgToDisp);
                    }
                }
            }
        };

        asyncTask.execute(lastItemId);
    }

}
