/*
 * Gathers the helpers a screen uses to hand work to other apps and to turn app data into display
 * values. It launches dialer, WhatsApp, Viber, email, browser, Facebook and Google Maps intents,
 * reads region and district names from string-array resources, maps role strings to numeric admin
 * levels, and checks those levels against per-page thresholds. Every method works through the
 * Context and Activity given at construction or through the setters, so both must be set before
 * any call. Launch methods test their input for emptiness, then network or app presence, and
 * report each refusal with a short toast. Small integer events persist in a private
 * SharedPreferences file, and an OkHttp client and a server base URL are provided for the network
 * code.
 */
package it.jalririo.controlloingressi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class EnteDescriptor
{
    private int idEnte;
    /**
     * Any value above zero turns on extra diagnostic toasts in the messaging, contact-lookup and
     * permission methods; the three-argument constructor leaves it at zero.
     */
    private int fDebug;
    private String nameCityStr = "";
    /**
     * Only hasMessagePackage reads this, to reach the content resolver; every other call goes
     * through ctx.
     */
    private Activity mactivity;
    private Context ctx;
    private Calendar calendar = null;
    /**
     * Used three ways: getPackageInfo probes whether the app is installed, setPackage pins the
     * intent to it, and the raw-contacts query matches it as ACCOUNT_TYPE.
     */
    public static final String whatspackage = "com.whatsapp";
    public static final String viberpackage = "com.viber.voip";

    /**
     * Read only when the installed Facebook app is below the version threshold in
     * getFacebookPageURL; in that case the caller's URL is ignored.
     */
    private static String FACEBOOK_PAGE_ID = "groups/10000000000/";

    /**
     * Same as the four-argument form but with debug toasts off.
     */
    public EnteDescriptor(Activity activity, Context
                        context, int idEnte)
    {
        this.mactivity = activity;
        this.ctx = context;
        this.idEnte = idEnte;
        this.fDebug = 0;
        this.calendar = Calendar.getInstance();
    }

    public EnteDescriptor(Activity activity, Context
            context, int idEnte, int debug)
    {
        this.mactivity = activity;
        this.ctx = context;
        this.idEnte = idEnte;
        this.fDebug = debug;
        this.calendar = Calendar.getInstance();
    }

    public void setfDebug(int fDebug) {
        this.fDebug = fDebug;
    }

    public void setNameCityStr(String nameCityStr) {
        this.nameCityStr = nameCityStr;
    }

    /**
     * Stores value under the key "event" + id in the private file MyDefs.MY_FILE_EVN; for example,
     * id 3 writes "event3". commit() writes synchronously before returning, so a getEventFromFile
     * call right after sees the new value.
     */
    public void signalEventWithFile(int id, int value) {
        String strN = "event" + id;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(MyDefs.MY_FILE_EVN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(strN, value);
        editor.commit();
    }

    /**
     * Reads the key written by signalEventWithFile. An absent key yields 0, so "never stored" and
     * "stored 0" cannot be told apart.
     */
    public int getEventFromFile(int id) {
        int value;
        String strN = "event" + id;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(MyDefs.MY_FILE_EVN, Context.MODE_PRIVATE);
        value = sharedPreferences.getInt(strN, 0);
        return value;
    }

    /**
     * Shown by the launch methods when their phone, number, URL or place argument is empty.
     */
    private void dispInfoNotAvailable()  {
        String str = ctx.getResources().getString(R.string.info_not_available_str);
        Toast toast = Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shown by the methods that require checkInternetConnection to pass first.
     */
    private void dispNetworkNotAvailable() {
        String strErr = ctx.getResources().getString(R.string.warning_net_str);
        Toast toast = Toast.makeText(ctx, strErr, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Compares the default locale's language code with "it"; for example, a default of it_IT gives
     * "it" and so true, while en_US gives false.
     */
    public boolean isLanguageIt() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        return lang.equals("it");
    }

    /**
     * Locale.getLanguage returns a lowercase code and equals is case-sensitive, so isoLan must be
     * lowercase: "it" matches but "IT" never does.
     */
    public boolean isLanguage(String isoLan) {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        return lang.equals(isoLan);
    }

    public void setLocalLanguage(String language) {
    }

    /**
     * Returns the versionName of this app's own package; if the lookup throws
     * NameNotFoundException, the fixed fallback text is returned instead.
     */
    public String getVersion() {
        String version = "Version not found";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    public void dispVersion() {
        String version = getVersion();
        Toast.makeText(ctx, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks only at the active network. A network that is still connecting already counts, so true
     * does not promise that a request will go through.
     */
    public boolean checkInternetConnection () {
        boolean isConnect = false;
        ConnectivityManager conn = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
            isConnect = true;
        return isConnect;
    }

    /**
     * Returns false after an info toast when phone is empty, and false when building or starting
     * the intent throws; true means an intent was started. A null phone throws
     * NullPointerException at isEmpty.
     */
    public boolean CallNumber(boolean fCall, String phone) {
        if (!phone.isEmpty()) {
            try {
                Uri uri = Uri.parse("tel:" + phone);
                // A direct call needs both fCall and a granted CALL_PHONE permission, and the
                // permission is only checked when fCall is set. In every other case the dialer
                // opens with the number filled in, which needs no permission.
                if ((fCall) && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED)) {
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    Toast.makeText(ctx, "Calling", Toast.LENGTH_SHORT).show();
                    ctx.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    Toast.makeText(ctx, "Dialing", Toast.LENGTH_SHORT).show();
                    ctx.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            dispInfoNotAvailable();
            return false;
        }
        return true;
    }

    /**
     * Opens a WhatsApp chat with phone prefilled with message. Returns true only if startActivity
     * ran without throwing. It returns false with no toast when WhatsApp is missing or the contact
     * lookup returns null, and false after an info toast when phone is empty.
     */
    public boolean SendWhatsappMsg(String phone, String message) {
        boolean fBusy = true;
        if (!phone.isEmpty()) {
            // check if Whatsapp is in the phone
            PackageManager pm = ctx.getPackageManager();
            boolean wappInPhone;
            try {
                pm.getPackageInfo(whatspackage, PackageManager.GET_META_DATA);
                wappInPhone = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                wappInPhone = false;
            }
            if (wappInPhone) {
                if (fDebug > 0)
                    Toast.makeText(ctx,"Whatsapp in phone", Toast.LENGTH_SHORT).show();
                // Removes "+" and spaces because the link takes bare digits; for example, "+12 34"
                // becomes "1234". The contact lookup below still uses the unformatted phone.
                String phoneFmt = phone.replace("+", "").replace(" ", "");
                // is already in address book ?
                boolean fContacts = checkReadContactsPermission();
                String wappIn = null;
                if (fContacts) {
                    wappIn = hasMessagePackage(whatspackage, phone);
                }
                if ((wappIn != null) || (!fContacts)) {
                    Intent intent;
                    try {
                        // The MAIN action set by the constructor is replaced at once by
                        // ACTION_VIEW. The link together with setPackage makes the WhatsApp app,
                        // not a browser, handle it.
                        intent  = new Intent("android.intent.action.MAIN");
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setPackage(whatspackage);
                        // Uri.encode percent-escapes the message so that spaces, "&" and newlines
                        // stay inside the text parameter; for example, "a b" becomes "a%20b".
                        intent.setData(Uri.parse(
                                "https://api.whatsapp.com/send?phone="
                                        + phoneFmt + "&text=" + Uri.encode(message)));
                        ctx.startActivity(intent);
                        fBusy = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            dispInfoNotAvailable();
        }
        // fBusy starts true and is cleared only after startActivity returns, so the negation is
        // true only on a completed launch.
        return !fBusy;
    }

    /**
     * Like SendWhatsappMsg, but it can append a map link and can target a group. With fWGroup set,
     * number is used as given as the group code: it is not cleaned, no contact lookup is done, and
     * the group link form is used. Returns true only after a successful startActivity.
     */
    public boolean SendWhatsappLocation(String number, boolean fWA, boolean fWGroup, String message, double latitude, double longitude) {
        boolean bNumber = false;
        if (number.isEmpty() == false) {
            // check if Whatsapp is in the phone
            PackageManager pm = ctx.getPackageManager();
            boolean wappInPhone;
            try {
                pm.getPackageInfo(whatspackage, PackageManager.GET_META_DATA);
                wappInPhone = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                wappInPhone = false;
            }
            if (wappInPhone) {
                String numberFmt = number;
                // Direct chats strip "+", spaces, brackets and dashes; for example, "+1 (55) 5-12"
                // becomes "15512".
                if (fWGroup == false)
                    numberFmt = number.replace("+", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
                // is already in address book ?
                boolean fContacts = checkReadContactsPermission();
                String wappIn = null;
                // The contact lookup runs only for direct chats with READ_CONTACTS granted. The
                // test below lets groups and the no-permission case through without it.
                if ((fContacts) && (!fWGroup)) {
                    wappIn = hasMessagePackage(whatspackage, number);
                }
                if ((wappIn != null) || (!fContacts) || (fWGroup)) {
                    Intent intent;
                    try {
                        intent = new Intent("android.intent.action.MAIN");
                        // fWA picks ACTION_VIEW and otherwise ACTION_SENDTO; both are pinned to
                        // the WhatsApp package.
                        if (fWA)
                            intent.setAction(Intent.ACTION_VIEW);
                        else
                            intent.setAction(Intent.ACTION_SENDTO);
                        intent.setPackage(whatspackage);
                        String uri;
                        if (fWGroup)
                            uri = "https://chat.whatsapp.com/"
                                + numberFmt + "&text=" + Uri.encode(message);
                        else
                            uri = "https://api.whatsapp.com/send?phone="
                                + numberFmt + "&text=" + Uri.encode(message);
                        // A 0,0 pair means "no location". Otherwise a maps link is appended to the
                        // text, for example 45.07 and 7.68 give "...daddr=45.07,7.68" (encoded).
                        if ((latitude != 0) || (longitude != 0)) {
                            uri = uri + Uri.encode("\n\nhttp://maps.google.com/maps?daddr="
                            + latitude + "," + longitude);
                        }
                        intent.setData(Uri.parse(uri));
                        ctx.startActivity(intent);
                        bNumber = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            dispInfoNotAvailable();
        }
        return bNumber;
    }

    /**
     * Opens a Viber conversation for number through an smsto: URI pinned to the Viber package. It
     * applies the same installed-app and contact checks as the WhatsApp methods. Returns true only
     * after startActivity completes.
     */
    public boolean SendViberLocation(String number, boolean bGroup, String message, double latitude, double longitude ) {
        boolean bNumber = false;
        if (!number.isEmpty()) {
            // check if Viber is in the phone
            PackageManager pm = ctx.getPackageManager();
            boolean fViberInPhone;
            try {
                pm.getPackageInfo(viberpackage, PackageManager.GET_META_DATA);
                fViberInPhone = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                fViberInPhone = false;
            }
            if (fViberInPhone) {
                if (fDebug > 0)
                    Toast.makeText(ctx,"Viber in phone", Toast.LENGTH_SHORT).show();
                // is already in address book ?
                boolean fContacts = checkReadContactsPermission();
                String wappIn = null;
                if (fContacts) {
                    wappIn = hasMessagePackage(viberpackage, number);
                }
                if ((wappIn != null) || (!fContacts)) {
                    Intent intent;
                    try {
                        intent  = new Intent("android.intent.action.MAIN");
                        intent.setAction(Intent.ACTION_SENDTO);
                        // Appends the map link only when the coordinates are not the 0,0 pair,
                        // following the same rule as in SendWhatsappLocation.
                        String uri = message;
                        if ((latitude != 0) || (longitude != 0)) {
                            uri = uri + "\n\nhttp://maps.google.com/maps?daddr="
                                    + latitude + "," + longitude;
                        }
                        // The number goes into the URI without the cleanup that the WhatsApp
                        // methods apply.
                        Uri smsToUri = Uri.parse("smsto:" + number);
                        intent.setPackage(viberpackage);
                        intent.setData(smsToUri);
                        ctx.startActivity(intent);
                        bNumber = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            dispInfoNotAvailable();
        }
        return bNumber;
    }

    /**
     * The query filters raw contacts by CONTACT_ID equal to number and ACCOUNT_TYPE equal to
     * packageName. Returns number or null.
     */
    private String hasMessagePackage(String packageName, String number) {
        // The method checks the permission itself, so it can also be called on its own; without
        // the permission it returns null and makes no query.
        String result = null;
        if (checkReadContactsPermission()) {
            if (fDebug > 0)
                Toast.makeText(ctx,"Contact permission Ok " + number, Toast.LENGTH_SHORT).show();
            // The outcome depends only on whether the resolver returns a cursor. Its rows are
            // never read, and the cursor is closed right away to release it.
            Cursor cursor = mactivity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ? AND "
                            + ContactsContract.RawContacts.ACCOUNT_TYPE + " IN (?)",
                    new String[]{number, packageName}, null);
            if (cursor != null) {
                if (fDebug > 0)
                    Toast.makeText(ctx,"Cursor not null", Toast.LENGTH_SHORT).show();
                result = number;
                cursor.close();
            }
            else {
                if (fDebug > 0)
                    Toast.makeText(ctx,"Contact cursor null", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (fDebug > 0)
                Toast.makeText(ctx,"Contact permission fail", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Returns true only for PERMISSION_GRANTED. In debug mode it first toasts the raw check
     * result.
     */
    public boolean checkReadContactsPermission() {
        int result = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.READ_CONTACTS);
        if (fDebug > 0)
            Toast.makeText(ctx,"Permission result="+ result, Toast.LENGTH_SHORT).show();
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the fully qualified name of each running service with serviceClass.getName() and
     * stops at the first match. Passing Integer.MAX_VALUE asks for the whole list.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass)   {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((serviceClass.getName()).equals(service.service.getClassName())) {
                Log.d(MyDefs.LOG_DEF, "isMyServiceRunning: " + false);
                return true;
            }
        }
        Log.d(MyDefs.LOG_DEF, "isMyServiceRunning: " + false);
        return false;
    }

    /**
     * Either fine or coarse location is enough for true.
     */
    public boolean checkLocationPermission() {
        boolean fRet = false;
        if ((ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)) {
            fRet = true;
        }
        return fRet;
    }

    /**
     * Opens a chooser with a plain-text mail addressed to dest, copied to cc, with the given
     * subject and body. Returns true once the chooser starts, which does not mean a mail was sent.
     * Returns false with a toast when there is no network or no handler is found.
     */
    public boolean sendEmail(String[] dest, String[] cc, String subject, String body) {
        boolean sentCorrectly = false;
        if (checkInternetConnection()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, dest);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            try {
                String strM = ctx.getResources().getString(R.string.email_invio_str);
                // Reads dest[0] for the toast, so dest must be non-null and hold at least one
                // address, or this line throws before anything is launched.
                Toast.makeText(ctx, strM + dest[0], Toast.LENGTH_SHORT).show();
                ctx.startActivity(Intent.createChooser(intent, "Send mail..."));
                sentCorrectly = true;
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ctx, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            dispNetworkNotAvailable();
        }
        return sentCorrectly;
    }

    /**
     * Opens the page through the Facebook app when it is installed, and through the plain URL
     * otherwise. Returns true once startActivity is called. Returns false with a toast on an empty
     * URL or when there is no network.
     */
    public boolean startFacebook(String fbFanPageUrl) {
        boolean sentCorrectly = false;
        if(fbFanPageUrl.isEmpty() == false) {
            if (checkInternetConnection()) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = getFacebookPageURL(ctx, fbFanPageUrl);
                facebookIntent.setData(Uri.parse(facebookUrl));
                ctx.startActivity(facebookIntent);
                sentCorrectly = true;
            }
            else {
                dispNetworkNotAvailable();
            }
        }
        else {
            dispInfoNotAvailable();
        }
        return sentCorrectly;
    }
    /**
     * Chooses the deep-link form from the installed app's versionCode. At or above the threshold,
     * the caller's URL is wrapped as an href; below it, the fixed FACEBOOK_PAGE_ID path is used
     * instead.
     */
    private String getFacebookPageURL(Context context, String fbFanPageUrl) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                //newer versions of fb app
                return "fb://facewebmodal/f?href=" + fbFanPageUrl;
            } else {
                //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Facebook is not installed, so the URL is returned as given and opens in whatever
            // handles it.
            return fbFanPageUrl; //normal web url
        }
    }

    /**
     * Opens any URI with ACTION_VIEW. A parse or launch failure is caught, so the result is false
     * after an error toast rather than an exception.
     */
    public boolean startWeb(String pageUrl) {
        boolean sentCorrectly = false;
        if(pageUrl.isEmpty() == false) {
            if (checkInternetConnection()) {
                try {
                    Uri uri = Uri.parse(pageUrl);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                    ctx.startActivity(webIntent);
                    sentCorrectly = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ctx, "Unable to open web page", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                dispNetworkNotAvailable();
            }
        }
        else {
            dispInfoNotAvailable();
        }
        return sentCorrectly;
    }

    /**
     * Searches place in Google Maps through a geo: query centred on 0,0. The place text is
     * appended without encoding.
     */
    public boolean googleSearch(String place) {
        if(place.isEmpty() == false) {
            if (checkInternetConnection()) {
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + place);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // resolveActivity confirms that the Maps package can take the intent before
                // launching. This avoids ActivityNotFoundException when Maps is missing or
                // disabled, and shows the map error string instead.
                if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(mapIntent);
                } else {
                    String strErr = ctx.getResources().getString(R.string.err_google_map_str);
                    Toast.makeText(ctx, strErr, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                dispNetworkNotAvailable();
            }
        }
        else {
            dispInfoNotAvailable();
        }
        return false;
    }

    /**
     * Opens Maps at the given point; for example, lat 45.0 and lng 7.6 give "geo:45.0,7.6". The
     * same network, resolve and toast steps apply as in the text search.
     */
    public boolean googleSearch(boolean fLatLong, double lat, double lng) {
        if (checkInternetConnection()) {
            Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(mapIntent);
            }
            else {
                String strErr = ctx.getResources().getString(R.string.err_google_map_str);
                Toast.makeText(ctx, strErr, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            dispNetworkNotAvailable();
        }
        return false;
    }

    /**
     * Starts Maps navigation to the point through the google.navigation scheme, guarded by the
     * same network and resolveActivity checks.
     */
    public boolean googleNavigation(double lat, double lng) {
        if (checkInternetConnection()) {
            Uri navigationIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(mapIntent);
            }
            else {
                String strErr = ctx.getResources().getString(R.string.err_google_map_str);
                Toast.makeText(ctx, strErr, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            dispNetworkNotAvailable();
        }
        return false;
    }

    /**
     * Opens Street View at the point through the cbll parameter, guarded in the same way as the
     * other Maps launchers.
     */
    public boolean googleStreetView(double lat, double lng) {
        if (checkInternetConnection()) {
            Uri uri = Uri.parse("google.streetview:cbll=" + lat + "," + lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(mapIntent);
            }
            else {
                String strErr = ctx.getResources().getString(R.string.err_google_map_str);
                Toast.makeText(ctx, strErr, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            dispNetworkNotAvailable();
        }
        return false;
    }

    /**
     * Replaces the Activity used only for the contacts query.
     */
    public void setMactivity(Activity mactivity) {
        this.mactivity = mactivity;
    }

    /**
     * Every launch here calls ctx.startActivity without FLAG_ACTIVITY_NEW_TASK, so ctx is expected
     * to be an Activity context.
     */
    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the 1-based position of nameRegion in regions_array_str, ignoring case; for example,
     * a match on the third entry gives 3. An empty name or no match gives -1.
     */
    public int getRegionId(String nameRegion) {
        int idRegion = -1;
        if (nameRegion.isEmpty() == false) {
            String[] regionQty;
            regionQty = ctx.getResources().getStringArray(R.array.regions_array_str);
            for(int i=0; i<regionQty.length; i++) {
                if (nameRegion.equalsIgnoreCase(regionQty[i])) {
                    idRegion = (i+1);
                    break;
                }
            }
        }
        return idRegion;
    }

    /**
     * Inverse of getRegionId: id 3 reads entry 2. Ids of zero or below, or past the end of the
     * array, give an empty string.
     */
    public String getRegionStr(int idRegion) {
        String nameRegion = "";
        if (idRegion > 0) {
            int idx = idRegion-1;
            String[] regionQty = ctx.getResources().getStringArray(R.array.regions_array_str);
            if (idx < regionQty.length) {
                nameRegion = regionQty[idx];
            }
        }
        return nameRegion;
    }

    /**
     * Each region id from 1 to 20 selects the district array whose suffix is one lower, so region
     * 1 uses districts_0. Any other region, or a district id outside 1 to the array length, gives
     * an empty string.
     */
    public String getDistrictStr(int idRegion, int idDistrict) {
        String nameDistrict = "";
        String[] districtQty;
        switch (idRegion) {
            case 1:
                districtQty = ctx.getResources().getStringArray(R.array.districts_0_array_str);
                break;
            case 2:
                districtQty = ctx.getResources().getStringArray(R.array.districts_1_array_str);
                break;
            case 3:
                districtQty = ctx.getResources().getStringArray(R.array.districts_2_array_str);
                break;
            case 4:
                districtQty = ctx.getResources().getStringArray(R.array.districts_3_array_str);
                break;
            case 5:
                districtQty = ctx.getResources().getStringArray(R.array.districts_4_array_str);
                break;
            case 6:
                districtQty = ctx.getResources().getStringArray(R.array.districts_5_array_str);
                break;
            case 7:
                districtQty = ctx.getResources().getStringArray(R.array.districts_6_array_str);
                break;
            case 8:
                districtQty = ctx.getResources().getStringArray(R.array.districts_7_array_str);
                break;
            case 9:
                districtQty = ctx.getResources().getStringArray(R.array.districts_8_array_str);
                break;
            case 10:
                districtQty = ctx.getResources().getStringArray(R.array.districts_9_array_str);
                break;
            case 11:
                districtQty = ctx.getResources().getStringArray(R.array.districts_10_array_str);
                break;
            case 12:
                districtQty = ctx.getResources().getStringArray(R.array.districts_11_array_str);
                break;
            case 13:
                districtQty = ctx.getResources().getStringArray(R.array.districts_12_array_str);
                break;
            case 14:
                districtQty = ctx.getResources().getStringArray(R.array.districts_13_array_str);
                break;
            case 15:
                districtQty = ctx.getResources().getStringArray(R.array.districts_14_array_str);
                break;
            case 16:
                districtQty = ctx.getResources().getStringArray(R.array.districts_15_array_str);
                break;
            case 17:
                districtQty = ctx.getResources().getStringArray(R.array.districts_16_array_str);
                break;
            case 18:
                districtQty = ctx.getResources().getStringArray(R.array.districts_17_array_str);
                break;
            case 19:
                districtQty = ctx.getResources().getStringArray(R.array.districts_18_array_str);
                break;
            case 20:
                districtQty = ctx.getResources().getStringArray(R.array.districts_19_array_str);
                break;
            default:
                districtQty = null;
        }
        if (districtQty != null) {
            if (idDistrict > 0) {
                int idx = idDistrict-1;
                // The idDistrict > 0 test above keeps idx non-negative, so this single upper bound
                // is enough to make the read safe.
                if (idx < districtQty.length)
                    nameDistrict = districtQty[idx];
            }
        }
        return nameDistrict;
    }

    /**
     * Converts a 1-based district id into a zero-based index for the region's array; for example,
     * id 4 gives 3. Every invalid region or district gives 0, the same as district 1, so callers
     * cannot tell a fallback from a real first entry.
     */
    public int getDistrictIdx(int idRegion, int idDistrict) {
        int idx = 0;
        String[] districtQty;
        switch(idRegion) {
            case 1:
                districtQty = ctx.getResources().getStringArray(R.array.districts_0_array_str);
                break;
            case 2:
                districtQty = ctx.getResources().getStringArray(R.array.districts_1_array_str);
                break;
            case 3:
                districtQty = ctx.getResources().getStringArray(R.array.districts_2_array_str);
                break;
            case 4:
                districtQty = ctx.getResources().getStringArray(R.array.districts_3_array_str);
                break;
            case 5:
                districtQty = ctx.getResources().getStringArray(R.array.districts_4_array_str);
                break;
            case 6:
                districtQty = ctx.getResources().getStringArray(R.array.districts_5_array_str);
                break;
            case 7:
                districtQty = ctx.getResources().getStringArray(R.array.districts_6_array_str);
                break;
            case 8:
                districtQty = ctx.getResources().getStringArray(R.array.districts_7_array_str);
                break;
            case 9:
                districtQty = ctx.getResources().getStringArray(R.array.districts_8_array_str);
                break;
            case 10:
                districtQty = ctx.getResources().getStringArray(R.array.districts_9_array_str);
                break;
            case 11:
                districtQty = ctx.getResources().getStringArray(R.array.districts_10_array_str);
                break;
            case 12:
                districtQty = ctx.getResources().getStringArray(R.array.districts_11_array_str);
                break;
            case 13:
                districtQty = ctx.getResources().getStringArray(R.array.districts_12_array_str);
                break;
            case 14:
                districtQty = ctx.getResources().getStringArray(R.array.districts_13_array_str);
                break;
            case 15:
                districtQty = ctx.getResources().getStringArray(R.array.districts_14_array_str);
                break;
            case 16:
                districtQty = ctx.getResources().getStringArray(R.array.districts_15_array_str);
                break;
            case 17:
                districtQty = ctx.getResources().getStringArray(R.array.districts_16_array_str);
                break;
            case 18:
                districtQty = ctx.getResources().getStringArray(R.array.districts_17_array_str);
                break;
            case 19:
                districtQty = ctx.getResources().getStringArray(R.array.districts_18_array_str);
                break;
            case 20:
                districtQty = ctx.getResources().getStringArray(R.array.districts_19_array_str);
                break;
            default:
                districtQty = null;
        }
        if (districtQty != null) {
            if (idDistrict > 0) {
                int idxDistrict = idDistrict-1;
                if (idxDistrict < districtQty.length)
                    idx = idxDistrict;
            }
        }
        return idx;
    }

    /**
     * Returns the 1-based position of the first district entry that appears inside nameDistrict,
     * or -1 when no entry matches or the region is outside 1 to 20. A null nameDistrict throws
     * only if the region has an array.
     */
    public int getDistrictId(int idRegion, String nameDistrict) {
        int idDistrict = -1;
        String[] districtQty;
        switch (idRegion) {
            case 1:
                districtQty = ctx.getResources().getStringArray(R.array.districts_0_array_str);
                break;
            case 2:
                districtQty = ctx.getResources().getStringArray(R.array.districts_1_array_str);
                break;
            case 3:
                districtQty = ctx.getResources().getStringArray(R.array.districts_2_array_str);
                break;
            case 4:
                districtQty = ctx.getResources().getStringArray(R.array.districts_3_array_str);
                break;
            case 5:
                districtQty = ctx.getResources().getStringArray(R.array.districts_4_array_str);
                break;
            case 6:
                districtQty = ctx.getResources().getStringArray(R.array.districts_5_array_str);
                break;
            case 7:
                districtQty = ctx.getResources().getStringArray(R.array.districts_6_array_str);
                break;
            case 8:
                districtQty = ctx.getResources().getStringArray(R.array.districts_7_array_str);
                break;
            case 9:
                districtQty = ctx.getResources().getStringArray(R.array.districts_8_array_str);
                break;
            case 10:
                districtQty = ctx.getResources().getStringArray(R.array.districts_9_array_str);
                break;
            case 11:
                districtQty = ctx.getResources().getStringArray(R.array.districts_10_array_str);
                break;
            case 12:
                districtQty = ctx.getResources().getStringArray(R.array.districts_11_array_str);
                break;
            case 13:
                districtQty = ctx.getResources().getStringArray(R.array.districts_12_array_str);
                break;
            case 14:
                districtQty = ctx.getResources().getStringArray(R.array.districts_13_array_str);
                break;
            case 15:
                districtQty = ctx.getResources().getStringArray(R.array.districts_14_array_str);
                break;
            case 16:
                districtQty = ctx.getResources().getStringArray(R.array.districts_15_array_str);
                break;
            case 17:
                districtQty = ctx.getResources().getStringArray(R.array.districts_16_array_str);
                break;
            case 18:
                districtQty = ctx.getResources().getStringArray(R.array.districts_17_array_str);
                break;
            case 19:
                districtQty = ctx.getResources().getStringArray(R.array.districts_18_array_str);
                break;
            case 20:
                districtQty = ctx.getResources().getStringArray(R.array.districts_19_array_str);
                break;
            default:
                districtQty = null;
        }
        if (districtQty != null) {
            for (int i = 0; i < districtQty.length; i++) {
                // This is a substring test, not equality: a name such as "Area North" matches an
                // entry "North". The earliest matching entry wins, so an entry contained in a
                // later one hides it.
                if (nameDistrict.contains(districtQty[i])) {
                    idDistrict = (i+1);
                    break;
                }
            }
        }
        return idDistrict;
    }

    /**
     * Zero-pads the id to seven digits; for example, 42 becomes "0000042", while ids with more
     * than seven digits are printed in full.
     */
    public String getAdminUserName(int idUser) {
        return String.format(Locale.getDefault(), "%07d", idUser);
    }

    /**
     * Maps a role string to a MyDefs level by testing, in a fixed order, whether it contains each
     * role constant; the first hit wins. With feedback set, it toasts the level found. It returns
     * 0 for an empty role or one that matches nothing.
     */
    public int getAdminFromRole(String userRole, boolean feedback) {
        int idAdminLevel = 0;
        Resources resources = ctx.getResources();
        String userMsg;
        if (userRole.isEmpty() == false) {
            // Region
            if(userRole.contains(MyDefs.USER_MREGION_STR)) {
                if (feedback) {
                    userMsg = resources.getString(R.string.administrator_str) + ": " +
                            resources.getString(R.string.region_str);
                    Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                }
                idAdminLevel = MyDefs.USR_MREGION;
            }
            else
                // District
                if(userRole.contains(MyDefs.USER_MDISTRICT_STR)) {
                    if (feedback) {
                        userMsg = resources.getString(R.string.administrator_str) + ": " +
                                resources.getString(R.string.district_str);
                        Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                    }
                    idAdminLevel = MyDefs.USR_MDISTRICT;
                }
                else
                    // Manager
                    if(userRole.contains(MyDefs.USER_MANAGER_STR)) {
                        if (feedback) {
                            userMsg = resources.getString(R.string.administrator_str) + ": " +
                                    resources.getString(R.string.city_str);
                            Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                        }
                        idAdminLevel = MyDefs.USR_MANAGER;
                    }
                    else
                        // Admin
                        if(userRole.contains(MyDefs.USER_ADMIN_STR)) {
                            if (feedback) {
                                userMsg = resources.getString(R.string.admin_str);
                                Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                            }
                            idAdminLevel = MyDefs.USR_ADMIN;
                        }
                        else
                            // Staff
                            if(userRole.contains(MyDefs.USER_STAFF_STR)) {
                                if (feedback) {
                                    userMsg = resources.getString(R.string.staff_str);
                                    userMsg = userMsg.toUpperCase(Locale.getDefault());
                                    Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                                }
                                idAdminLevel = MyDefs.USR_STAFF;
                            }
                            else
                                // User
                                if(userRole.contains(MyDefs.USER_CLIENT_EN_STR)) {
                                    if (feedback) {
                                        userMsg = resources.getString(R.string.user_str);
                                        Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                                    }
                                    idAdminLevel = MyDefs.USR_CLIENT_EN;
                                }
                                else
                                    // Disabled User
                                    if(userRole.contains(MyDefs.USER_CLIENT_DIS_STR)) {
                                        if (feedback) {
                                            userMsg = resources.getString(R.string.user_dis_str);
                                            Toast.makeText(ctx, userMsg, Toast.LENGTH_LONG).show();
                                        }
                                        idAdminLevel = MyDefs.USR_CLIENT_DIS;
                                    }
                                    else
                                        if (feedback)
                                            Toast.makeText(ctx, userRole, Toast.LENGTH_LONG).show();
        }
        return idAdminLevel;
    }

    /**
     * Builds a fresh client on each call. Only the MODERN_TLS and COMPATIBLE_TLS specs are listed
     * and cleartext is not, so this client refuses plain http URLs.
     */
    public OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .build();
    }
    /**
     * The base URL comes from the system property ctrlin.server when it is set, and from the
     * built-in default otherwise.
     */
    public String getServer() {
return System.getProperty("ctrlin.server", "https://www.ctrl-server.example/");
    }

    /**
     * Grants page access when level reaches the page's minimum MyDefs level. The checks compare
     * numbers, so they rely on the USR_* constants rising with privilege. Unknown pages are
     * refused.
     */
    public boolean getAuthorization(int level, int page) {
        boolean status = false;
        switch (page) {
            case MyDefs.AUTH_CALL_USER:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_CALL_ALL_USER:
                if (level >= MyDefs.USR_MANAGER)
                    status = true;
                break;
            case MyDefs.AUTH_INS_USER:
                if (level >= MyDefs.USR_STAFF)
                    status = true;
                break;
            case MyDefs.AUTH_UPD_USER:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_INS_AZIENDA:
                // This is the only check using a strict comparison, so USR_ADMIN itself is refused
                // here, unlike the update case below.
                if (level > MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_UPD_AZIENDA:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_LIST_DEVICE:
                if (level >= MyDefs.USR_CLIENT_EN)
                    status = true;
                break;
            case MyDefs.AUTH_INS_DEVICE:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_UPD_DEVICE:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_INS_CF:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_CASSA:
                if (level >= MyDefs.USR_STAFF)
                    status = true;
                break;
            case MyDefs.AUTH_DETT_CASSA:
                if (level >= MyDefs.USR_STAFF)
                    status = true;
                break;
            case MyDefs.AUTH_LIST_ACCESS:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            case MyDefs.AUTH_LIST_CASSA:
                if (level >= MyDefs.USR_STAFF)
                    status = true;
                break;
            case MyDefs.AUTH_DISP_PSW:
                if (level >= MyDefs.USR_ADMIN)
                    status = true;
                break;
            default:
                status = false;
        }
        return status;
    }
}
