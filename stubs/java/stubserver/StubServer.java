/*
 * STAND-IN FOR THE APP'S SERVER. This is not the real server: it is a small replacement written
 * from the app's own calls (see stubs/README.md), for runs and tests only.
 *
 * It serves the app's 15 endpoints over HTTPS on localhost, keeps its data in memory (cities
 * seeded from stubs/seed.txt, everything else made through the app) and computes every answer
 * from that data and the request. Fields the app sends encrypted are decrypted with the app's
 * own MCrypt.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.jalririo.controlloingressi.MCrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server. {@link #start(int)} runs it (port 0 = a free port);
 * {@link #main(String[])} runs it standalone on port 8443 or args[0].
 * System properties: stub.keystore (default stubs/localhost.p12, password changeit),
 * stub.seed (default stubs/seed.txt), stub.pagesize (cities per page, default 20).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8443;

    // MyDefs error codes and cash masks, repeated here so the stub compiles against any build.
    static final int ERR_NOT_FOUND = 1, ERR_PRESENT = 2, ERR_TOKEN = 50, ERR_METHOD = 101,
            ERR_BAD_REQUEST = 102, ERR_EXCEPTION = 300, ERR_INSUF_CREDIT = 600;
    static final int MASK_CASH = 0x1000, MASK_DEPOSIT = 8192;

    static final class City { int id, reg, dist, cap; String name; }
    static final class Azienda { int id, city, serv, daysAcc, daysMov; String name, addr, tel, cf, email; }
    static final class Device { int id, az; String name, tel, username, pin, password, role; }
    static final class User { int id, az; double tag; String name, addr, tel, cf, email; }
    static final class Access { int az, de, ut, day, time; }
    static final class Movement { int az, de, ut, mask, day, time; double amount; String note; }

    /** A refused request: answered with success 0 and this subcode. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    interface Handler { Object handle(Map<String, String> p, Map<String, Object> answer); }

    private static final class Endpoint {
        final String method; final Handler handler; final Object[] defaults;
        Endpoint(String method, Handler handler, Object[] defaults) {
            this.method = method; this.handler = handler; this.defaults = defaults;
        }
    }

    private final Map<Integer, City> cities = new TreeMap<>();
    private final Map<Integer, Azienda> aziende = new TreeMap<>();
    private final Map<Integer, Device> devices = new TreeMap<>();
    private final Map<Integer, User> users = new TreeMap<>();
    private final List<Access> accesses = new ArrayList<>();
    private final List<Movement> movements = new ArrayList<>();
    private int nextAzienda = 1, nextDevice = 1, nextUser = 1;

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final MCrypt mcrypt = new MCrypt();
    private final int pageSize = Integer.getInteger("stub.pagesize", 20);
    private HttpsServer server;
    private ExecutorService pool;

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.loadSeed(Paths.get(System.getProperty("stub.seed", "stubs/seed.txt")).toString());
            s.listen(port);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The value for -Dctrlin.server, ending with "/". */
    public String baseUrl() { return "https://localhost:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server (stand-in for the app's server) on " + s.baseUrl()
                + "  -> run the app with -Dctrlin.server=" + s.baseUrl());
        new CountDownLatch(1).await();
    }

    private StubServer() {
        register("aed_get_cities.php", "GET", this::getCities);
        register("ctrl_in_get_az.php", "GET", this::getAziende);
        register("ctrl_in_get_azienda_id.php", "POST", this::getAziendaId, "idazienda", 0);
        register("ctrl_in_save_azienda.php", "POST", this::saveAzienda, "idazienda", 0);
        register("ctrl_in_login.php", "POST", this::login, "idutente", 0, "idente", 0, "idreg", 0,
                "idcity", 0, "iddist", 0, "itipo", 0, "nome", "", "telefono", "", "ruolo", "");
        register("ctrl_in_get_all_devices.php", "GET", this::getDevices);
        register("ctrl_in_save_device.php", "POST", this::saveDevice, "iddevice", 0);
        register("ctrl_in_get_user_id.php", "POST", this::getUserId, "idutente", 0, "nome", "", "br_id", 0.0);
        register("ctrl_in_save_user.php", "POST", this::saveUser, "idutente", 0);
        register("ctrl_in_user.php", "POST", this::userByTag, "idutente", 0, "nome", "", "cf", "", "email", "");
        register("ctrl_in_save_access.php", "POST", this::saveAccess);
        register("ctrl_in_get_access.php", "GET", this::getAccesses);
        register("ctrl_in_get_cassa.php", "GET", this::getCassa);
        register("ctrl_in_save_payment.php", "POST", this::savePayment, "total", 0.0);
        register("ctrl_in_get_movimenti.php", "GET", this::getMovements);
    }

    private void register(String name, String method, Handler h, Object... defaults) {
        endpoints.put(name, new Endpoint(method, h, defaults));
    }

    // ---------------------------------------------------------------- setup and HTTP

    private void loadSeed(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (f.length == 6 && f[0].equals("city")) {
                City c = new City();
                c.id = Integer.parseInt(f[1].trim());
                c.reg = Integer.parseInt(f[2].trim());
                c.dist = Integer.parseInt(f[3].trim());
                c.name = f[4].trim();
                c.cap = Integer.parseInt(f[5].trim());
                cities.put(c.id, c);
            }
        }
    }

    private void listen(int port) throws IOException, java.security.GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/localhost.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            Endpoint e = endpoints.get(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, Object> a = newAnswer(e == null ? new Object[0] : e.defaults);
            if (e == null) {
                status = 404;
                answer = failed(a, ERR_METHOD, "unknown endpoint " + path);
            } else if (!e.method.equals(ex.getRequestMethod())) {
                status = 405;
                answer = failed(a, ERR_METHOD, "use " + e.method);
            } else {
                answer = call(e, ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8), a);
            }
            byte[] out = json(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private Object call(Endpoint e, String query, String body, Map<String, Object> a) {
        try {
            Map<String, String> p = formDecode(query);
            if (e.method.equals("POST"))
                p.putAll(formDecode(body));
            if (p.containsKey("tk") && encrypted(p))
                decrypt(p.get("tk"), ERR_TOKEN, "bad token");
            synchronized (this) {
                Object result = e.handler.handle(p, a);
                if (result == a)
                    a.put("success", 1);
                return result;
            }
        } catch (Fail f) {
            return failed(a, f.code, f.getMessage());
        } catch (RuntimeException ex) {
            return failed(a, ERR_EXCEPTION, String.valueOf(ex));
        }
    }

    private static Map<String, Object> newAnswer(Object[] defaults) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("success", 0);
        a.put("subcode", 0);
        a.put("errstr", "");
        for (int i = 0; i + 1 < defaults.length; i += 2)
            a.put((String) defaults[i], defaults[i + 1]);
        return a;
    }

    private static Map<String, Object> failed(Map<String, Object> a, int code, String msg) {
        a.put("success", 0);
        a.put("subcode", code);
        a.put("errstr", msg == null ? "" : msg);
        return a;
    }

    private static Map<String, String> formDecode(String s) {
        Map<String, String> p = new HashMap<>();
        if (s == null || s.isEmpty())
            return p;
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(ERR_BAD_REQUEST, "bad encoding");
        }
        return p;
    }

    // ---------------------------------------------------------------- request parameters

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null)
            throw new Fail(ERR_BAD_REQUEST, "missing " + key);
        return v;
    }

    private static String optStr(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int num(Map<String, String> p, String key) { return toInt(str(p, key), key); }

    private static int optNum(Map<String, String> p, String key) {
        return p.containsKey(key) ? num(p, key) : 0;
    }

    private static int toInt(String v, String key) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(ERR_BAD_REQUEST, "not a number: " + key);
        }
    }

    private static double toDouble(String v, String key) {
        try {
            double d = Double.parseDouble(v.trim());
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new Fail(ERR_BAD_REQUEST, "not a number: " + key);
        }
    }

    private static boolean encrypted(Map<String, String> p) { return !"0".equals(p.get("enc")); }

    /** An enc() field, decrypted with the app's MCrypt (plain when the request says enc=0). */
    private String dec(Map<String, String> p, String key) {
        String v = str(p, key);
        return encrypted(p) ? decrypt(v, ERR_BAD_REQUEST, "cannot decrypt " + key) : v;
    }

    private String decrypt(String hex, int code, String msg) {
        try {
            return new String(mcrypt.decrypt(hex), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(code, msg);
        }
    }

    // ---------------------------------------------------------------- lookups

    private Azienda azienda(int id) {
        Azienda a = aziende.get(id);
        if (a == null)
            throw new Fail(ERR_NOT_FOUND, "ente " + id + " not found");
        return a;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null)
            throw new Fail(ERR_NOT_FOUND, "user " + id + " not found");
        return u;
    }

    private Device device(int id) {
        Device d = devices.get(id);
        if (d == null)
            throw new Fail(ERR_NOT_FOUND, "device " + id + " not found");
        return d;
    }

    /** Credit of a user at an ente: the sum of the movements there, cash ones left out. */
    private double credit(int az, int ut) {
        double sum = 0;
        for (Movement m : movements)
            if (m.az == az && m.ut == ut && (m.mask & MASK_CASH) == 0)
                sum += m.amount;
        return round2(sum);
    }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    private static boolean inRange(int day, int from, int to) {
        return (from <= 0 || day >= from) && (to <= 0 || day <= to);
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- cities and aziende

    /** Cities of a region and district after id, by idcity; with paging=1 one page at a time. */
    private Object getCities(Map<String, String> p, Map<String, Object> a) {
        int after = num(p, "id"), reg = num(p, "idreg"), dist = num(p, "iddist");
        boolean paging = optNum(p, "paging") == 1;
        return cities.values().stream()
                .filter(c -> c.id > after && (reg <= 0 || c.reg == reg) && (dist <= 0 || c.dist == dist))
                .limit(paging ? pageSize : Long.MAX_VALUE)
                .map(c -> row("idcity", c.id, "idreg", c.reg, "iddist", c.dist, "nome", c.name, "cap", c.cap))
                .collect(Collectors.toList());
    }

    /** The aziende of city id1 (or only id2 when given); sort=1 by name, otherwise by id. */
    private Object getAziende(Map<String, String> p, Map<String, Object> a) {
        int city = num(p, "id1"), only = optNum(p, "id2");
        Comparator<Azienda> order = optNum(p, "sort") == 1
                ? Comparator.comparing((Azienda z) -> z.name.toUpperCase()).thenComparingInt(z -> z.id)
                : Comparator.comparingInt(z -> z.id);
        return aziende.values().stream()
                .filter(z -> (city <= 0 || z.city == city) && (only <= 0 || z.id == only))
                .sorted(order)
                .map(z -> row("az_id", z.id, "idcity", z.city, "az_nome", z.name, "az_addr", z.addr,
                        "az_tel", z.tel, "az_cf", z.cf, "az_email", z.email, "az_serv", z.serv,
                        "az_count", z.daysAcc, "az_move", z.daysMov))
                .collect(Collectors.toList());
    }

    private Azienda aziendaByCf(String cf, int city) {
        for (Azienda z : aziende.values())
            if (z.cf.equalsIgnoreCase(cf.trim()) && (city <= 0 || z.city == city))
                return z;
        return null;
    }

    /** The id of the azienda with that CF in city ic. */
    private Object getAziendaId(Map<String, String> p, Map<String, Object> a) {
        Azienda z = aziendaByCf(dec(p, "u"), num(p, "ic"));
        if (z == null)
            throw new Fail(ERR_NOT_FOUND, "no ente with that fiscal code");
        a.put("idazienda", z.id);
        return a;
    }

    /** ia = 0 inserts, ia > 0 updates; a CF is unique within its city. */
    private Object saveAzienda(Map<String, String> p, Map<String, Object> a) {
        int id = num(p, "ia"), city = num(p, "ic");
        String cf = str(p, "z4").trim();
        if (!cities.containsKey(city))
            throw new Fail(ERR_NOT_FOUND, "city " + city + " not found");
        if (cf.isEmpty())
            throw new Fail(ERR_BAD_REQUEST, "empty fiscal code");
        Azienda z = id > 0 ? azienda(id) : new Azienda();
        Azienda same = aziendaByCf(cf, city);
        if (same != null && same != z)
            throw new Fail(ERR_PRESENT, "fiscal code already present");
        if (id <= 0) {
            z.id = nextAzienda++;
            aziende.put(z.id, z);
        }
        z.city = city;
        z.name = str(p, "z1");
        z.addr = optStr(p, "z2");
        z.tel = optStr(p, "z3");
        z.cf = cf;
        z.email = optStr(p, "z5");
        z.serv = optNum(p, "is");
        z.daysAcc = optNum(p, "dy");
        z.daysMov = optNum(p, "mv");
        a.put("idazienda", z.id);
        return a;
    }

    // ---------------------------------------------------------------- devices (operator accounts)

    /**
     * The account with that username and password. Its city and district are those of its ente;
     * an account without an ente (area roles made from ente 0) takes the ones asked for.
     */
    private Object login(Map<String, String> p, Map<String, Object> a) {
        String username = dec(p, "u"), password = dec(p, "p");
        Device d = devices.values().stream()
                .filter(x -> x.username.equalsIgnoreCase(username) && x.password.equals(password))
                .findFirst().orElseThrow(() -> new Fail(ERR_NOT_FOUND, "wrong username or password"));
        Azienda z = aziende.get(d.az);
        City c = cities.get(z != null ? z.city : optNum(p, "city"));
        a.put("idutente", d.id);
        a.put("idente", d.az);
        a.put("idreg", c != null ? c.reg : optNum(p, "region"));
        a.put("idcity", c != null ? c.id : optNum(p, "city"));
        a.put("iddist", c != null ? c.dist : optNum(p, "district"));
        a.put("itipo", 0);
        a.put("nome", d.name);
        a.put("telefono", d.tel);
        a.put("ruolo", d.role);
        return a;
    }

    /** Devices of ente id2, or only device id3 when given; de_pin as stored (enc). */
    private Object getDevices(Map<String, String> p, Map<String, Object> a) {
        int az = num(p, "id2"), only = optNum(p, "id3");
        return devices.values().stream()
                .filter(d -> d.az == az && (only <= 0 || d.id == only))
                .map(d -> row("de_id", d.id, "de_nome", d.name, "de_ruolo", d.role, "de_tel", d.tel,
                        "de_username", d.username, "de_pin", d.pin))
                .collect(Collectors.toList());
    }

    /** upd 0 inserts for ente ia, 1 updates device ii, 2 deletes device ii; usernames are unique. */
    private Object saveDevice(Map<String, String> p, Map<String, Object> a) {
        int upd = num(p, "upd"), ente = num(p, "ia"), id = num(p, "ii");
        if (upd == 2) {
            devices.remove(device(id).id);
            a.put("iddevice", id);
            return a;
        }
        if (upd != 0 && upd != 1)
            throw new Fail(ERR_BAD_REQUEST, "upd must be 0, 1 or 2");
        String username = dec(p, "z3"), password = dec(p, "z4");
        if (username.isEmpty() || password.isEmpty())
            throw new Fail(ERR_BAD_REQUEST, "empty username or password");
        Device d = upd == 1 ? device(id) : new Device();
        if (upd == 0 && ente > 0)
            azienda(ente);
        for (Device other : devices.values())
            if (other != d && other.username.equalsIgnoreCase(username))
                throw new Fail(ERR_PRESENT, "username already taken");
        if (upd == 0) {
            d.id = nextDevice++;
            d.az = ente;
            devices.put(d.id, d);
        }
        d.name = str(p, "z1");
        d.tel = optStr(p, "z2");
        d.username = username;
        d.pin = str(p, "z4");
        d.password = password;
        d.role = str(p, "rl");
        a.put("iddevice", d.id);
        return a;
    }

    // ---------------------------------------------------------------- users

    private User userByCf(String cf) {
        for (User u : users.values())
            if (u.cf.equalsIgnoreCase(cf.trim()))
                return u;
        return null;
    }

    private Object getUserId(Map<String, String> p, Map<String, Object> a) {
        User u = userByCf(dec(p, "u"));
        if (u == null)
            throw new Fail(ERR_NOT_FOUND, "no user with that fiscal code");
        a.put("idutente", u.id);
        a.put("nome", u.name);
        a.put("br_id", u.tag);
        return a;
    }

    /** iu = 0 inserts a user for ente ia, iu > 0 updates it; CF and tag are unique. */
    private Object saveUser(Map<String, String> p, Map<String, Object> a) {
        int id = num(p, "iu"), ente = num(p, "ia");
        String cf = dec(p, "z4").trim();
        double tag = p.containsKey("br") ? toDouble(p.get("br"), "br") : 0;
        if (cf.isEmpty())
            throw new Fail(ERR_BAD_REQUEST, "empty fiscal code");
        User u = id > 0 ? user(id) : new User();
        if (id <= 0)
            azienda(ente);
        User same = userByCf(cf);
        if (same != null && same != u)
            throw new Fail(ERR_PRESENT, "fiscal code already present");
        for (User other : users.values())
            if (other != u && tag > 0 && other.tag == tag)
                throw new Fail(ERR_PRESENT, "tag already given to another user");
        if (id <= 0) {
            u.id = nextUser++;
            u.az = ente;
            users.put(u.id, u);
        }
        if (u.az <= 0)
            u.az = ente;
        if (tag > 0)
            u.tag = tag;
        u.name = str(p, "z1");
        u.addr = optStr(p, "z2");
        u.tel = optStr(p, "z3");
        u.cf = cf;
        u.email = optStr(p, "z5");
        a.put("idutente", u.id);
        return a;
    }

    /** The user holding tag uidtag. */
    private Object userByTag(Map<String, String> p, Map<String, Object> a) {
        double tag = toDouble(str(p, "uidtag"), "uidtag");
        User u = users.values().stream().filter(x -> tag > 0 && x.tag == tag).findFirst()
                .orElseThrow(() -> new Fail(ERR_NOT_FOUND, "no user with that tag"));
        a.put("idutente", u.id);
        a.put("nome", u.name);
        a.put("cf", u.cf);
        a.put("email", u.email);
        return a;
    }

    // ---------------------------------------------------------------- accesses

    private Object saveAccess(Map<String, String> p, Map<String, Object> a) {
        Access x = new Access();
        x.az = azienda(num(p, "id_az")).id;
        x.de = num(p, "id_de");
        x.ut = user(num(p, "id_ut")).id;
        x.day = num(p, "giorno");
        x.time = num(p, "ora");
        accesses.add(x);
        return a;
    }

    /** Newest first. User id3 > 0: that user's accesses (at ente id2 if given), else ente id2's. */
    private Object getAccesses(Map<String, String> p, Map<String, Object> a) {
        int az = num(p, "id2"), ut = num(p, "id3"), from = optNum(p, "id4"), to = optNum(p, "id5");
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = accesses.size() - 1; i >= 0; i--) {
            Access x = accesses.get(i);
            if (!inRange(x.day, from, to) || (ut > 0 && x.ut != ut) || ((ut <= 0 || az > 0) && x.az != az))
                continue;
            if (ut > 0) {
                Azienda z = aziende.getOrDefault(x.az, new Azienda());
                out.add(row("az_id", x.az, "az_nome", s(z.name), "az_addr", s(z.addr), "az_tel", s(z.tel),
                        "az_cf", s(z.cf), "giorno", x.day, "ora", x.time));
            } else {
                User u = users.getOrDefault(x.ut, new User());
                out.add(row("ut_id", x.ut, "ut_nome", s(u.name), "ut_addr", s(u.addr), "ut_tel", s(u.tel),
                        "ut_cf", s(u.cf), "giorno", x.day, "ora", x.time));
            }
        }
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> -(int) m.get("giorno"))
                .thenComparingInt(m -> -(int) m.get("ora")));
        return out;
    }

    private static String s(String v) { return v == null ? "" : v; }

    // ---------------------------------------------------------------- cash desk

    /** Users of ente id2 (registered there or with movements there), or only user id3, with credit. */
    private Object getCassa(Map<String, String> p, Map<String, Object> a) {
        int az = num(p, "id2"), only = num(p, "id3");
        return users.values().stream()
                .filter(u -> only > 0 ? u.id == only
                        : u.az == az || movements.stream().anyMatch(m -> m.az == az && m.ut == u.id))
                .map(u -> row("ut_id", u.id, "br_id", u.tag, "ut_nome", u.name, "ut_addr", u.addr,
                        "ut_tel", u.tel, "ut_cf", u.cf, "ut_email", u.email, "cr_total", credit(az, u.id)))
                .collect(Collectors.toList());
    }

    /**
     * mo 0 pay (needs credit >= pa), 1 deposit (mask 8192), 2 cash (mask | 0x1000, not in the
     * credit), 3 check only. total is always the credit after.
     */
    private Object savePayment(Map<String, String> p, Map<String, Object> a) {
        int az = toInt(dec(p, "da"), "da"), de = toInt(dec(p, "de"), "de"), ut = toInt(dec(p, "te"), "te");
        int mode = toInt(dec(p, "mo"), "mo");
        toDouble(dec(p, "to"), "to");
        azienda(az);
        user(ut);
        double credit = credit(az, ut);
        a.put("total", credit);
        if (mode < 0 || mode > 3)
            throw new Fail(ERR_BAD_REQUEST, "mode must be 0..3");
        if (mode == 3)
            return a;
        double amount = round2(toDouble(str(p, "pa"), "pa"));
        if (amount <= 0)
            throw new Fail(ERR_BAD_REQUEST, "amount must be positive");
        int mask = optNum(p, "ccmask");
        if (mode == 0 && credit < amount)
            throw new Fail(ERR_INSUF_CREDIT, "insufficient credit");
        Movement m = new Movement();
        m.az = az;
        m.de = de;
        m.ut = ut;
        m.amount = mode == 1 ? amount : -amount;
        m.mask = mode == 1 ? MASK_DEPOSIT : mode == 2 ? mask | MASK_CASH : mask & ~MASK_CASH;
        m.note = optStr(p, "note");
        m.day = num(p, "giorno");
        m.time = num(p, "ora");
        movements.add(m);
        a.put("total", credit(az, ut));
        return a;
    }

    /** Newest first: movements of ente id2 (and user id3 if given) in the date range id4..id5. */
    private Object getMovements(Map<String, String> p, Map<String, Object> a) {
        int az = num(p, "id2"), ut = num(p, "id3"), from = optNum(p, "id4"), to = optNum(p, "id5");
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = movements.size() - 1; i >= 0; i--) {
            Movement m = movements.get(i);
            if ((az > 0 && m.az != az) || (ut > 0 && m.ut != ut) || !inRange(m.day, from, to))
                continue;
            Device d = devices.get(m.de);
            User u = users.get(m.ut);
            out.add(row("de_id", m.de, "de_nome", d == null ? "" : d.name, "ut_id", m.ut,
                    "ut_nome", u == null ? "" : u.name, "mv_mask", m.mask, "mv_imp", m.amount,
                    "mv_note", m.note, "mv_giorno", m.day, "mv_ora", m.time));
        }
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> -(int) m.get("mv_giorno"))
                .thenComparingInt(m -> -(int) m.get("mv_ora")));
        return out;
    }

    // ---------------------------------------------------------------- JSON output

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Double) {
            sb.append(BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString());
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
