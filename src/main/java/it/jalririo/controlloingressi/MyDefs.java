/*
 * Gathers the application-wide constants in one class. They cover stored file names, a storage
 * folder, debug switches, numeric codes for authorization and requests, server and web page
 * addresses, encryption settings, error codes, default location ids, user role names and levels,
 * and cash-desk options. Every member is static final, so other classes read the values directly
 * and nothing changes at run time.
 */
package it.jalririo.controlloingressi;

public class MyDefs {
    public final static String LOG_DEF = "MYAPP";
    public final static String MY_FILE_SETTING = "CtrlInMySet";
    public final static String MY_FILE_ALRM = "CtrlInMyAlarm";
    public final static String MY_FILE_PREF = "CtrlInMyPrefer";
    public final static String MY_FILE_HOME = "CtrlInMyHome";
    public final static String MY_FILE_LOGIN = "CtrlInMyLoc";
    public final static String MY_FILE_CF = "CtrlInCF";
    public final static String MY_FILE_EVN = "CtrlInMyEvn";
    /**
     * All three directory constants hold the same path, so video, PDF and KML files share one
     * folder.
     */
    public final static String MY_DIR_VIDEO = "/myctrlin/";
    public final static String MY_DIR_PDF = "/myctrlin/";
    public final static String MY_DIR_KML = "/myctrlin/";
    public static final int FILE_EVENT_DELETE = 1;
    public static final int FILE_EVENT_MODIFY = 2;
    public static final int FILE_EVENT_INSERT = 3;
    public static final int FILE_EVENT_LOGIN = 4;

    /**
     * Final compile-time constants are inlined into the classes that read them, so changing one
     * means rebuilding those classes, not just this one.
     */
    public static final boolean MY_DEBUG = false;
    public static final boolean MY_DEBUG_NFC = false;
    public static final boolean MY_DEBUG_MARKER = false;
    public static final boolean MY_DEBUG_PSW = false;

    /**
     * Grouped in blocks of ten by subject: users 1 to 4, company 10 and 11, devices 20 to 22, then
     * 30, 40 and 41, 50 and 51, and 60 for the remaining areas.
     */
    public static final int AUTH_CALL_USER = 1;
    public static final int AUTH_CALL_ALL_USER = 2;
    public static final int AUTH_INS_USER = 3;
    public static final int AUTH_UPD_USER = 4;
    public static final int AUTH_INS_AZIENDA = 10;
    public static final int AUTH_UPD_AZIENDA = 11;
    public static final int AUTH_LIST_DEVICE = 20;
    public static final int AUTH_INS_DEVICE = 21;
    public static final int AUTH_UPD_DEVICE = 22;
    public static final int AUTH_INS_CF = 30;
    public static final int AUTH_CASSA = 40;
    public static final int AUTH_DETT_CASSA = 41;
    public static final int AUTH_LIST_ACCESS = 50;
    public static final int AUTH_LIST_CASSA = 51;
    public static final int AUTH_DISP_PSW = 60;


    /**
     * Numbers repeat across groups: insert, update and delete are 0, 1 and 2 for ente, user and
     * device alike, and REQ_LIST_CITIES is also 0. A code therefore identifies a request only
     * within its own group.
     */
    public static final int REQ_INS_ENTE = 0;
    public static final int REQ_UPD_ENTE = 1;
    public static final int REQ_DEL_ENTE = 2;
    public static final int REQ_STS_ENTE = 3;
    public static final int REQ_LIST_AZIENDA = 10;
    public static final int REQ_LIST_UPD_AZIENDA = 11;
    public static final int REQ_LIST_DEL_AZIENDA = 12;

    public static final int REQ_INS_USER = 0;
    public static final int REQ_UPD_USER = 1;
    public static final int REQ_DEL_USER = 2;
    public static final int REQ_STS_USER = 3;
    public static final int REQ_CALL_USER = 4;

    public static final int REQ_LIST_USERS = 30;
    public static final int REQ_LIST_DEL_USERS = 31;
    public static final int REQ_LIST_CALL_USERS = 32;

    public static final int REQ_INS_DEVICE = 0;
    public static final int REQ_UPD_DEVICE = 1;
    public static final int REQ_DEL_DEVICE = 2;
    public static final int REQ_LIST_DEVICES = 20;
    public static final int REQ_LIST_UPD_DEVICES = 21;
    public static final int REQ_LIST_DEL_DEVICES = 22;

    public static final int REQ_LIST_ACCESSES = 40;
    public static final int REQ_LIST_DEL_ACCESSES = 41;
    public static final int REQ_LIST_CALL_ACCESSES = 42;

    public static final int REQ_LIST_CITIES = 0;
    public static final int REQ_LIST_CASSA = 50;
    public static final int REQ_LIST_MOVIMENTI = 60;




    public final static String ServerStr = "http://www.app-host.example/";
    public final static String ServerTLSStr = "https://www.app-host.example/";
    public final static String VideoServerStr = "https://www.app-host.example/video_aed/";
    public final static String USERNAME_MNG_STR = "$mnguser";
    public final static String NAME_MNG_STR = "Mario";
    public final static String SURNAME_MNG_STR = "Rossi";
    public final static String PASSWORD_MNG_STR = "PASSWORD_PLACEHOLDER";
    public final static String EMAIL_MNG_STR = "manager@mail.example";
    public final static String USERNAME_MNG_EMAIL_STR = "admin@company.example";
    public final static String PHONE_MNG_STR = "+390000000000";
    /**
     * Built by concatenating ServerTLSStr, so they follow any change to that base address.
     */
    public final static String WEB_PRIVACY_STR = ServerTLSStr + "web/ctrl/Privacy.html";
    public final static String WEB_HELP_STR = ServerTLSStr + "web/ctrl/ctrl_in_help.html";
    /**
     * Ends with an open destination query parameter, so a destination is appended to form the full
     * request.
     */
    public final static String ADDR_GOOGLE_MAP = "http://maps.google.com/maps?daddr=";

    // gestione cryptatura
    public static final String MY_SECRETE_STRING = "SECRET_STRING_PLACEHOLDER";
    public static final String MY_SECRETE_KEY = "SECRET_KEY_PLACEHOLDER";
    public static final String MY_SECRETE_BLOCK_KEY = "BLOCK_KEY_PLACEHOLDER";
    public static final String MY_IV = "IV_PLACEHOLDER";
    public static final boolean FENCRYPTION = true;
    public static final boolean USE_TLS = true;


    // gestione errori e messaggi di risposta
    public static final int ERR_NONE = 0;
    public static final int ERR_RECORD_NON_PRESENTE = 1;
    public static final int ERR_RECORD_PRESENTE = 2;
    public static final int ERR_INS_RECORD = 3;
    public static final int ERR_UPD_RECORD = 4;
    public static final int ERR_DEL_RECORD = 5;
    public static final int ERR_RECORD_BUSY = 6;
    public static final int ERR_DUPLICATE_RECORD = 7;

    public static final int ERR_CONNESSIONE_DB = 100;
    public static final int ERR_METODO_HTTP = 101;
    public static final int ERR_MODO_ERRATO = 102;
    public static final int ERR_JSON = 200;
    public static final int ERR_EXCEPTION = 300;
    /**
     * This token error is 50, below the 100-and-up block that holds the other non-record errors
     * around it.
     */
    public static final int ERR_TOKEN_ERRATO = 50;
    public static final int ERR_SEND_EMAIL = 500;
    public static final int ERR_INSUF_CREDIT = 600;


    public final static int DEFAULT_REGION_ID = 10;
    public final static int DEFAULT_DISTRICT_ID = 3;
    /**
     * Same value as CITY_PORTO_SAN_GIORGIO below, matching DEFAULT_CITY_STR.
     */
    public final static int DEFAULT_CITY_ID = 1;
    public final static int DEFAULT_CAP_CITY = 63822;
    public final static String DEFAULT_CITY_STR = "PORTO SAN GIORGIO";

    /**
     * Role names typed as CharSequence, although each object is a string literal.
     */
    public final static CharSequence USER_CLIENT_DIS_STR = "DISABLE";
    public final static CharSequence USER_CLIENT_EN_STR = "ENABLE";
    public final static CharSequence USER_STAFF_STR = "STAFF";
    public final static CharSequence USER_ADMIN_STR = "MADMIN";
    public final static CharSequence USER_MANAGER_STR = "MCITY";
    public final static CharSequence USER_MDISTRICT_STR = "MDISTRICT";
    public final static CharSequence USER_MREGION_STR = "MREGION";

    public final static int MAX_ACC_DAYS_PERIOD = 31;   // numero di giorni massimo per ottenere i calcoli sul periodo di ingressi MIEI e non controllati
    public final static int MAX_MOV_DAYS_PERIOD = 31;    // numero di giorni massimo per ottenere i calcoli sul periodo di movimenti e ricariche MIEI
    public final static int MAX_ACC_DISP_PERIOD = 15;   // numero di giorni massimo di disponibilità per la visualizzazione degli ingressi controllati da me
    public final static int EVENT_SET = 1;               // codice per settare l'evento
    public final static int EVENT_CLEAR = 0;             // codice per far sparire l'evento
    public final static int STATO_CONTROLLO_INGRESSI = 0;
    public final static int STATO_PAGAMENTI = 1;
    public final static int SERVIZIO_PAGAMENTI = 1;


    public final static int DATE_MAX_YEAR = 2080;   // l'anno massimo attribuibile alle date in fase di INSERIMENTO (ma in fase di modifica può essere maggiore)
    public final static int DATE_DEFAULT_YEAR = 2020;   // l'anno da cui iniziare a contare in fase di INSERIMENTO (ma in fase di modifica può essere minore)


    // modi per vedere l'esistenza degli utenti
    public static final int USR_UNDEF = 0;
    public static final int USR_CLIENT_UNREGISTERED = 1;    // utente non ancora registrato
    public static final int USR_CLIENT_DIS = 2;             // utente registrato ma disabilitato
    public static final int USR_CLIENT_EN = 3;              // utente registrato e abilitato
    public static final int USR_STAFF = 4;
    public static final int USR_ADMIN = 5;
    public static final int USR_MANAGER = 6;

    // modi per la gestione delle cassa
    public static final int CASSA_USER_DEPOSIT_ONLY_CHIP = 1;  // potrà effettuare solo un deposito con il chip
    public static final int CASSA_USER_PAY_ONLY_CHIP = 2;  // potrà effettuare un pagamento solo con il chip
    public static final int CASSA_USER_PAY_ONLY_CASH = 3;   // potrà effettuare solo un pagamento con cash

    public static final int CITY_PORTO_SAN_GIORGIO = 1;
    public static final int CITY_FERMO = 2;
    public static final int CITY_PORTO_SAN_ELPIDIO = 3;
    public static final int CITY_PORTO_SANT_ELPIDIO_MARE = 4;

    /**
     * USR_MCITY shares the value 6 with USR_MANAGER, so the two cannot be told apart when compared
     * as ints; district and region continue at 7 and 8.
     */
    public static final int USR_MCITY = 6;
    public static final int USR_MDISTRICT = 7;
    public static final int USR_MREGION = 8;


    // gli strumenti a disposizion in cassa
    public final static int CASSA_SERVIZI = 1;
    /**
     * Each option is a distinct power of two, so several fit in one int mask and can be tested
     * with &; e.g. CASSA_SERVIZI | CASSA_BAR | CASSA_CASH = 1 + 2 + 4096 = 4099.
     */
    public final static int CASSA_BAR = 2;
    public final static int CASSA_ABBONAMENTO = 4;
    public final static int CASSA_TESSERAMENTO = 8;

    public final static int CASSA_VARIE = 256;
    public final static int CASSA_DEPOSITO = 8192;
    public final static int CASSA_CASH = 4096;

    public final static int MAX_REGION_ID = 20;


    public final static String CASSA_CF = "1111111111";  // codice finto per AIO
    /**
     * Joined with MY_VIDEO_EXT, they give the file name video.mp4.
     */
    public final static String MY_VIDEO_NAME = "video";  // nome del video
    public final static String MY_VIDEO_EXT = ".mp4";  // estensione del video
}
