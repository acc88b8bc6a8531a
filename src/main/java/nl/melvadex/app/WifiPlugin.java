/*
 * Gives the web layer of a Capacitor app access to wifi status, nearby-network scans, a sweep of
 * addresses 1 to 254 on the own subnet, pings, HTTP and TR-064 SOAP requests to local hosts,
 * settings screens and the widget. Quick answers are resolved on the calling thread, while network
 * work is handed to the shared cached pool werk and resolves or rejects its PluginCall from there
 * when done. leesStatus is static, so it works without a plugin call, and apparaten reuses it to
 * learn its own IP and gateway. Credentials saved by routerInlog in the "router" preferences are
 * read again by tr064 for digest login.
 */
package nl.melvadex.app;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capacitor-plugin voor de wifiwijzer-app: wifi-status, scannen van netwerken in de buurt,
 * apparaten op het eigen netwerk, ping, routertoegang en de widget.
 */
@CapacitorPlugin(
        name = "Wifi",
        permissions = {
                @Permission(alias = "locatie", strings = {Manifest.permission.ACCESS_FINE_LOCATION})
        }
)
public class WifiPlugin extends Plugin {

    // Werk dat achter de schermen moet draaien (ping, apparaten, router).
    // Alles loopt asynchroon en antwoordt pas met call.resolve/reject als het klaar is.
    private final ExecutorService werk = Executors.newCachedThreadPool();

    // Looks the service up through the application context, the same way leesStatus does.
    private WifiManager wifi() {
        return (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    // ---------------------------------------------------------------- toestemming

    @PluginMethod
    public void vraagToestemming(PluginCall call) {
        // If permission is already granted, the call resolves at once with gegeven=true. Otherwise
        // the system dialog is shown and this same call is finished later in naToestemming, whose
        // method name must match the string passed here.
        if (getPermissionState("locatie") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("gegeven", true));
        } else {
            requestPermissionForAlias("locatie", call, "naToestemming");
        }
    }

    // Runs after the permission dialog closes and reads the state again, so a refusal still
    // resolves, with gegeven=false, instead of rejecting.
    @PermissionCallback
    private void naToestemming(PluginCall call) {
        boolean gegeven = getPermissionState("locatie") == PermissionState.GRANTED;
        call.resolve(new JSObject().put("gegeven", gegeven));
    }

    // -------------------------------------------------------------------- status

    @PluginMethod
    public void status(PluginCall call) {
        // Status is resolved with or without location permission, and the permission flag is
        // passed along with the rest of the values.
        boolean gegeven = getPermissionState("locatie") == PermissionState.GRANTED;
        call.resolve(leesStatus(getContext(), gegeven));
    }

    /** De status uitlezen, los van een plugin-oproep. */
    static JSObject leesStatus(Context ctx, boolean gegeven) {
        // Builds a single JSObject. Its fixed keys are always present, the connection keys appear
        // only when connected, and the network keys appear only when a wifi-transport network
        // exists.
        WifiManager wm =
                (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        JSObject uit = new JSObject();
        uit.put("toestemming", gegeven);
        uit.put("wifiAan", wm.isWifiEnabled());

        // Staat locatie aan (isLocationEnabled bestaat pas vanaf API 28)
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Before API 28 there is no isLocationEnabled, so locatieAan is reported as true there.
        // The short-circuit keeps the newer call from running on older devices.
        boolean locatie = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || lm.isLocationEnabled();
        uit.put("locatieAan", locatie);

        // Below API 31 the 2.4 GHz check does not exist and band24 is assumed true. band5 has no
        // version check, and band6 is false below API 30.
        uit.put("band24", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || wm.is24GHzBandSupported());
        uit.put("band5", wm.is5GHzBandSupported());
        uit.put("band6", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wm.is6GHzBandSupported());

        // Verbonden als er een netwerk-id en een geldig signaal is,
        // of anders een frequentie en een geldig signaal.
        WifiInfo info = wm.getConnectionInfo();
        // Connected means a network id other than -1 with rssi above -127, or, without a usable
        // id, a positive frequency with rssi above -127. Example: id -1, frequency 5180 and rssi
        // -60 counts as connected by the second test, while rssi -127 fails both tests.
        boolean verbonden = info != null && info.getNetworkId() != -1 && info.getRssi() > -127;
        if (info != null && !verbonden && info.getFrequency() > 0 && info.getRssi() > -127)
            verbonden = true;
        uit.put("verbonden", verbonden);

        if (verbonden) {
            String ssid = info.getSSID();
            // Strips one pair of surrounding quotes, so "\"Thuis\"" becomes "Thuis". An SSID that
            // has no quotes is kept as it is.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // Null and the "<unknown ssid>" marker both become "", so the web side only has to
            // test for an empty string.
            if (ssid == null || ssid.equals("<unknown ssid>")) ssid = "";
            uit.put("ssid", ssid);

            String bssid = info.getBSSID();
            // Null and the fixed value 02:00:00:00:00:00 are both reported as an empty bssid.
            if (bssid == null || bssid.equals("02:00:00:00:00:00")) bssid = "";
            uit.put("bssid", bssid);

            uit.put("rssi", info.getRssi());
            uit.put("frequentie", info.getFrequency());
            uit.put("snelheid", info.getLinkSpeed()); // Mbps
            // tx and rx exist only from API 29 and standaard only from API 30. On older devices
            // these keys are left out rather than set to zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uit.put("tx", info.getTxLinkSpeedMbps());
                uit.put("rx", info.getRxLinkSpeedMbps());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                uit.put("standaard", info.getWifiStandard());
            }
        }

        // IP-adres, gateway en DNS van de wifi-netwerken via ConnectivityManager.
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network with wifi transport is visited and its values are put under the same keys,
        // so a later wifi network overwrites an earlier one. Within one network, the last IPv4
        // link address wins for ip and prefix. Without any wifi network, ip, gateway, dns and
        // internet are all absent, and apparaten relies on that absent ip.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            // internet follows NET_CAPABILITY_VALIDATED, meaning the system has confirmed that
            // this network reaches the internet.
            uit.put("internet", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            LinkProperties lp = cm.getLinkProperties(n);
            // Without link properties, only internet is set for this network.
            if (lp == null) continue;
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    uit.put("ip", la.getAddress().getHostAddress());
                    uit.put("prefix", la.getPrefixLength());
                }
            }
            for (RouteInfo r : lp.getRoutes()) {
                // Only IPv4 default routes give a gateway, so an IPv6 default route is ignored.
                if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                    uit.put("gateway", r.getGateway().getHostAddress());
                }
            }
            // The dns array is rebuilt for each wifi network and can be empty.
            JSArray dns = new JSArray();
            for (InetAddress d : lp.getDnsServers()) dns.put(d.getHostAddress());
            uit.put("dns", dns);
        }

        return uit;
    }

    // -------------------------------------------------------------------- scannen

    @PluginMethod
    public void scan(PluginCall call) {
        // Unlike status, scan rejects outright when location permission is missing.
        if (getPermissionState("locatie") != PermissionState.GRANTED) {
            call.reject("geen-toestemming");
            return;
        }
        final WifiManager wm = wifi();
        final Context ctx = getContext().getApplicationContext();
        // klaar is shared by the receiver, the not-started path and the timeout. Whichever sees it
        // still false first unregisters the receiver and resolves. The receiver and the delayed
        // runnable both run on the main thread, so their checks cannot interleave.
        final AtomicBoolean klaar = new AtomicBoolean(false);
        final Handler h = new Handler(Looper.getMainLooper());

        // A one-element array lets the afmelden lambda refer to the receiver that is assigned only
        // afterwards.
        final BroadcastReceiver[] ontvanger = new BroadcastReceiver[1];
        final Runnable afmelden = () -> {
            // compareAndSet makes the unregister happen exactly once, even if both the timeout and
            // a broadcast reach this point.
            if (!klaar.compareAndSet(false, true)) return; // alleen de eerste meldt terug
            // Errors from unregistering, such as a receiver that is already gone, are swallowed.
            try { ctx.unregisterReceiver(ontvanger[0]); } catch (Exception ignored) {}
        };

        ontvanger[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (klaar.get()) return; // al teruggemeld; geen dubbele resolve
                // EXTRA_RESULTS_UPDATED is false when the system only delivered older results, and
                // that flag is passed on as vers.
                boolean vers = i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                afmelden.run();
                call.resolve(scanUit(wm, vers));
            }
        };
        // The receiver is registered before startScan, so a broadcast that arrives quickly is not
        // missed.
        ctx.registerReceiver(ontvanger[0], new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Vraag een nieuwe scan aan
        boolean gestart = false;
        // A false return and a thrown exception are both treated as a scan that did not start.
        try { gestart = wm.startScan(); } catch (Exception ignored) {}

        // No broadcast is awaited on this path. afmelden still unregisters the receiver and sets
        // klaar, so a later stray broadcast does nothing.
        if (!gestart) {
            // Scan niet gestart: geef direct de bewaarde resultaten terug
            afmelden.run();
            call.resolve(scanUit(wm, false));
            return;
        }

        // Startte wel: wacht op de nieuwe uitslag, met max. 9 s
        h.postDelayed(() -> {
            // After 9000 ms without a broadcast, the cached results are returned with vers=false.
            // When a broadcast came first, this runnable still fires and returns here.
            if (klaar.get()) return;
            afmelden.run();
            call.resolve(scanUit(wm, false));
        }, 9000L);
    }

    /** De bewaarde scanresultaten uitlezen. */
    private JSObject scanUit(WifiManager wm, boolean vers) {
        // getScanResults can throw SecurityException, which is turned into an empty list.
        JSArray lijst = new JSArray();
        List<ScanResult> res;
        try {
            res = wm.getScanResults();
        } catch (SecurityException e) {
            res = new ArrayList<>();
        }

        // Leeftijd van elk netwerk: tijd sinds het gezien is
        long nu = SystemClock.elapsedRealtime();

        // One object is made per ScanResult, with no merging, so an SSID served by several access
        // points appears several times, each with its own bssid.
        for (ScanResult r : res) {
            JSObject o = new JSObject();
            o.put("ssid", r.SSID == null ? "" : r.SSID);
            o.put("bssid", r.BSSID);
            o.put("rssi", r.level);
            o.put("frequentie", r.frequency);
            o.put("breedte", r.channelWidth);                       // uit ScanResult.CHANNEL_WIDTH_*
            o.put("midden0", r.centerFreq0);
            o.put("midden1", r.centerFreq1);
            o.put("beveiliging", r.capabilities == null ? "" : r.capabilities); // bv. [WPA2-PSK][ESS]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                o.put("standaard", r.getWifiStandard());
            }
            // timestamp is in microseconds since boot, on the same clock as elapsedRealtime in
            // milliseconds. Example: nu=100000 ms and timestamp=95000000 µs gives 95000 ms, so
            // (100000-95000)/1000 = 5 s. A timestamp in the future is clamped to 0.
            o.put("leeftijd", Math.max(0L, (nu - r.timestamp / 1000L) / 1000L)); // sec oud
            lijst.put(o);
        }
        return new JSObject().put("netwerken", lijst).put("vers", vers);
    }

    // -------------------------------------------------------- wie zit op mijn wifi

    /**
     * Alle adressen 1..254 van het eigen subnet nagaan en wat antwoordt terugmelden
     * met responstijd en, als die er is, een naam. Het eigen adres staat er altijd bij.
     */
    @PluginMethod
    public void apparaten(PluginCall call) {
        // Called with gegeven=true only to read ip and gateway. A missing ip means there is no
        // wifi network.
        JSObject st = leesStatus(getContext(), true);
        String ip = st.getString("ip");
        if (ip == null) { call.reject("geen-wifi"); return; }
        String gateway = st.getString("gateway", "");
        String basis = ip.substring(0, ip.lastIndexOf('.') + 1);

        // The sweep runs on werk so the plugin call returns at once, and each call creates its own
        // pool of 48 threads.
        werk.execute(() -> {
            // Maximaal 48 adressen tegelijk
            ExecutorService pool = Executors.newFixedThreadPool(48);
            // 48 workers add to this list at the same time. Iterating it below has to hold its
            // lock.
            List<JSObject> gevonden = Collections.synchronizedList(new ArrayList<>());
            for (int i = 1; i < 255; i++) {
                final String doel = basis + i;
                pool.execute(() -> {
                    long ms = bereik(doel, 500);
                    // Silent addresses are skipped, except the own IP, which is always listed. Its
                    // ms of -1 is clamped to 0.
                    if (ms < 0 && !doel.equals(ip)) return;  // leeg adres
                    JSObject o = new JSObject();
                    o.put("ip", doel);
                    o.put("ms", Math.max(ms, 0));
                    o.put("zelf", doel.equals(ip));
                    o.put("router", doel.equals(gateway));
                    try {
                        // Zonder gevonden naam komt het IP-adres terug
                        String naam = InetAddress.getByName(doel).getCanonicalHostName();
                        if (naam != null && !naam.equals(doel)) o.put("naam", naam);
                    } catch (Exception ignored) {}
                    gevonden.add(o);
                });
            }
            // shutdown lets the queued addresses finish, and the wait is capped at 40 s. Whatever
            // has been found by then is returned, in order of completion rather than address
            // order. Worst case per address is 500 ms plus 5×250 ms, which is 1750 ms; with 254
            // addresses over 48 threads that is about 6 rounds, or roughly 10.5 s before lookups.
            pool.shutdown();
            try { pool.awaitTermination(40, TimeUnit.SECONDS); } catch (InterruptedException e) {}
            JSArray uit = new JSArray();
            synchronized (gevonden) { for (JSObject o : gevonden) uit.put(o); }
            call.resolve(new JSObject().put("apparaten", uit));
        });
    }

    // Tried in this order after isReachable fails. The first port that accepts or refuses a
    // connection ends the probe.
    private static final int[] POORTEN = {80, 443, 62078, 445, 22};

    /**
     * Responstijd (ms) voor één adres, of -1. Eerst isReachable, en zo niet dan
     * een paar veelvoorkomende poorten proberen. Een geaccepteerde of geweigerde
     * verbinding telt als "er zit iemand".
     */
    private static long bereik(String host, int wacht) {
        long t0 = System.nanoTime();
        try {
            // A failing lookup or probe falls through to the port tests instead of returning.
            if (InetAddress.getByName(host).isReachable(wacht))
                return (System.nanoTime() - t0) / 1_000_000;
        } catch (Exception ignored) {}
        for (int poort : POORTEN) {
            t0 = System.nanoTime();
            // Each port gets a fresh socket with a 250 ms connect timeout, and try-with-resources
            // closes it.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, poort), 250);
                return (System.nanoTime() - t0) / 1_000_000;
            } catch (ConnectException ja) {
                // A refusal is an answer from a live host, so its time counts. A timeout moves on
                // to the next port.
                return (System.nanoTime() - t0) / 1_000_000;  // geweigerd = er is iemand
            } catch (Exception ignored) {}
        }
        // Reached only when isReachable and all five ports fail.
        return -1;
    }

    /**
     * Beste responstijd van drie pogingen naar een adres.
     * Met poort → TCP-verbinding, zonder → isReachable.
     */
    @PluginMethod
    public void ping(PluginCall call) {
        // A poort of 0, which is also the default, selects isReachable instead of a TCP connect.
        final String host = call.getString("host", "");
        final int poort = call.getInt("poort", 0);
        werk.execute(() -> {
            long beste = -1;
            // Three tries, keeping the smallest time that is not negative; a failed try does not
            // reset the best. Example: -1, 23 and 18 gives 18.
            for (int i = 0; i < 3; i++) {
                long ms = -1, t0 = System.nanoTime();
                try {
                    if (poort > 0) {
                        try (Socket s = new Socket()) {
                            s.connect(new InetSocketAddress(host, poort), 1500);
                            // Only the connect is timed, and the socket is closed right after.
                            ms = (System.nanoTime() - t0) / 1_000_000;
                        }
                    } else if (InetAddress.getByName(host).isReachable(1500)) {
                        ms = (System.nanoTime() - t0) / 1_000_000;
                    }
                } catch (Exception ignored) {}
                if (ms >= 0 && (beste < 0 || ms < beste)) beste = ms;
            }
            // Resolves even when all three tries fail, with -1 in ms rather than a rejection.
            call.resolve(new JSObject().put("ms", beste));  // -1 = niet te bereiken
        });
    }

    // -------------------------------------------------------------------- router

    private SharedPreferences prefs() {
        // Both router fields live in this one "router" preferences file, which routerUitlog clears
        // completely.
        return getContext().getSharedPreferences("router", Context.MODE_PRIVATE);
    }

    // Inloggegevens voor de router, bewaard in de app-voorkeuren op dit toestel.

    @PluginMethod
    public void routerInlog(PluginCall call) {
        // Missing fields are stored as empty strings. apply writes in the background, but later
        // prefs() reads already see the new values.
        prefs().edit()
                .putString("gebruiker", call.getString("gebruiker", ""))
                .putString("wachtwoord", call.getString("wachtwoord", ""))
                .apply();
        call.resolve();
    }

    @PluginMethod
    public void routerUitlog(PluginCall call) {
        prefs().edit().clear().apply();
        call.resolve();
    }

    @PluginMethod
    public void routerIngelogd(PluginCall call) {
        // Logged in means a non-empty saved password, and gebruiker may still be empty.
        call.resolve(new JSObject()
                .put("ingelogd", !prefs().getString("wachtwoord", "").isEmpty())
                .put("gebruiker", prefs().getString("gebruiker", "")));
    }

    /** Alleen adressen op het lokale netwerk (site-local of link-local) zijn toegestaan. */
    private static boolean lokaal(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            // Resolving a name can do a DNS lookup. Only site-local addresses, such as 10/8 and
            // 192.168/16, and link-local addresses, such as 169.254/16 and fe80::/10, pass. Any
            // failure counts as not local.
            return a.isSiteLocalAddress() || a.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** HTTP GET naar een lokaal adres; geeft statuscode en tekst terug. */
    @PluginMethod
    public void haalTekst(PluginCall call) {
        // The url defaults to "", which makes new URL throw, and the call is then rejected with
        // "mislukt".
        final String adres = call.getString("url", "");
        werk.execute(() -> {
            try {
                URL url = new URL(adres);
                // The host is checked before any connection is opened.
                if (!lokaal(url.getHost())) { call.reject("niet-lokaal"); return; }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(8000);
                // getResponseCode sends the request. HTTP errors are resolved with their status
                // and body rather than rejected, and the error body is read from the error stream,
                // which lees turns into "" when it is null.
                int code = c.getResponseCode();
                String tekst = lees(code < 400 ? c.getInputStream() : c.getErrorStream());
                call.resolve(new JSObject().put("status", code).put("tekst", tekst));
            } catch (Exception e) {
                call.reject("mislukt", e);
            }
        });
    }

    /**
     * TR-064 SOAP-oproep naar de router op poort 49000, met digest-inloggen
     * als de router daarom vraagt. Velden "New..." uit het antwoord komen terug.
     */
    @PluginMethod
    public void tr064(PluginCall call) {
        // All inputs and the saved credentials are read on the calling thread before the work is
        // handed to the pool.
        final String host = call.getString("host", "");
        final String dienst = call.getString("dienst", "");
        final String pad = call.getString("pad", "");
        final String actie = call.getString("actie", "");
        final JSObject args = call.getObject("args", new JSObject());
        final String gebruiker = prefs().getString("gebruiker", "");
        final String wachtwoord = prefs().getString("wachtwoord", "");

        werk.execute(() -> {
            try {
                if (!lokaal(host)) { call.reject("niet-lokaal"); return; }
                StringBuilder b = new StringBuilder();
                // Each key in args becomes an element holding its escaped value inside the action
                // element. For example, {NewIndex: 3} becomes <NewIndex>3</NewIndex>.
                b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                 .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                 .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                 .append("<u:").append(actie).append(" xmlns:u=\"").append(dienst).append("\">");
                Iterator<String> it = args.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    b.append('<').append(k).append('>')
                     .append(xml(String.valueOf(args.get(k)))).append("</").append(k).append('>');
                }
                b.append("</u:").append(actie).append("></s:Body></s:Envelope>");
                // The UTF-8 byte length is used by soap for fixed-length streaming, so it must
                // match the bytes that are written.
                byte[] body = b.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL("http://" + host + ":49000" + pad);

                // The first attempt carries no Authorization header.
                HttpURLConnection c = soap(url, dienst, actie, body, null);
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String kop = c.getHeaderField("WWW-Authenticate");
                    // The 401 body is read and discarded, which also closes its stream, before the
                    // same body is posted again on a new connection.
                    lees(c.getErrorStream());
                    // Geen wachtwoord opgeslagen of geen digest-vraag: inloggen melden
                    if (wachtwoord.isEmpty() || kop == null) { call.reject("inloggen"); return; }
                    c = soap(url, dienst, actie, body,
                            digest(kop, gebruiker, wachtwoord, pad));
                    // Only a second 401 becomes "wachtwoord-fout". Any other code goes on to the
                    // normal handling below.
                    code = c.getResponseCode();
                    // Verkeerd wachtwoord
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        call.reject("wachtwoord-fout");
                        return;
                    }
                }

                String tekst = lees(code < 400 ? c.getInputStream() : c.getErrorStream());
                // For a SOAP fault, the errorDescription text becomes the rejection. For example,
                // a 500 containing <errorDescription>Invalid Action</errorDescription> rejects
                // with "Invalid Action", and without such a tag it rejects with "fout-500".
                if (code >= 400) {
                    Matcher f = Pattern.compile("<errorDescription>([^<]*)</errorDescription>")
                            .matcher(tekst);
                    call.reject(f.find() ? f.group(1) : ("fout-" + code));
                    return;
                }
                JSObject uit = new JSObject();
                // The back-reference \1 requires the closing tag to have the same name. Only
                // unprefixed elements that start with New and hold plain text match, and a
                // repeated name overwrites the earlier value.
                Matcher m = Pattern.compile("<(New[\\w-]+)>([^<]*)</\\1>").matcher(tekst);
                while (m.find()) uit.put(m.group(1), ontXml(m.group(2)));
                call.resolve(uit);
            } catch (Exception e) {
                call.reject("mislukt", e);
            }
        });
    }

    // Opens a new connection for each request, and writing the body sends the request.
    // setFixedLengthStreamingMode must come before getOutputStream. The SOAPACTION header is the
    // quoted "dienst#actie", and auth null means no Authorization header.
    private static HttpURLConnection soap(URL url, String dienst, String actie,
                                          byte[] body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + dienst + "#" + actie + "\"");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream o = c.getOutputStream()) { o.write(body); }
        return c;
    }

    /** Bouwt de Authorization-kop voor HTTP-digest (MD5) uit de WWW-Authenticate-vraag. */
    private static String digest(String vraag, String gebruiker, String wachtwoord, String uri)
            throws Exception {
        // Fields that are missing from the challenge come back as null.
        String realm = veld(vraag, "realm");
        String nonce = veld(vraag, "nonce");
        String qop = veld(vraag, "qop");
        String opaque = veld(vraag, "opaque");
        // HA1 hashes user:realm:password. HA2 uses the method POST, the same method soap() sends,
        // with uri being only the pad.
        String ha1 = md5(gebruiker + ":" + realm + ":" + wachtwoord);
        String ha2 = md5("POST:" + uri);
        StringBuilder a = new StringBuilder("Digest username=\"" + gebruiker + "\", realm=\""
                + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
        // A qop that contains "auth", such as "auth" or "auth,auth-int", selects the qop=auth
        // form. nc is fixed at 00000001 because each header is built for one request, and cnonce
        // is the hex of nanoTime. Otherwise the response is md5(HA1:nonce:HA2).
        if (qop != null && qop.contains("auth")) {
            String nc = "00000001", cnonce = Long.toHexString(System.nanoTime());
            a.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
             .append("\", response=\"")
             .append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2))
             .append("\"");
        } else {
            a.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append("\"");
        }
        // opaque is echoed back only when the challenge had one.
        if (opaque != null) a.append(", opaque=\"").append(opaque).append("\"");
        return a.toString();
    }

    private static String veld(String kop, String naam) {
        // Matches name=, an optional quote, and then the value up to the next quote or comma.
        // Example: on Digest realm="x", nonce="ABC", a search for nonce returns ABC.
        Matcher m = Pattern.compile(naam + "=\"?([^\",]*)\"?").matcher(kop);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5")
                .digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        // %02x turns a signed byte into two lowercase hex digits; for example, -1 gives "ff". The
        // 16 bytes give 32 characters.
        for (byte x : d) b.append(String.format("%02x", x));
        return b.toString();
    }

    // Used only for element text, where quotes need no escaping.
    private static String xml(String s) {
        // & is replaced first so that the &lt; and &gt; produced afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Only these five named entities are decoded, so numeric references stay as they are.
    private static String ontXml(String s) {
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // A null stream, such as a missing error stream, reads as "".
    private static String lees(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) uit.write(buf, 0, n);
        in.close();
        // The bytes are always decoded as UTF-8, whatever charset the response declares.
        return uit.toString("UTF-8");
    }

    @PluginMethod
    public void open(PluginCall call) {
        // Opent een instellingenscherm of een webpagina
        String wat = call.getString("wat", "");
        Intent i;
        // wat chooses the screen, and any other value, including "", is treated as a web address
        // taken from url.
        if (wat.equals("wifi")) {
            // From API 29 the wifi panel is used, and below that the full wifi settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Vanaf Android 10 het wifi-schuifpaneel
                i = new Intent(Settings.Panel.ACTION_WIFI);
            } else {
                i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }
        } else if (wat.equals("locatie")) {
            i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if (wat.equals("app")) {
            // Onze eigen app-instellingen
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        } else {
            // Een gewone webpagina
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url", "")));
        }
        try {
            // Started from the activity, so no new-task flag is needed. If the start fails, for
            // example because nothing handles the intent, the call is rejected with "mislukt".
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("mislukt", e);
        }
    }

    // ---------------------------------------------------------------- widget

    /** Vraagt de launcher om de widget op het beginscherm te zetten. */
    @PluginMethod
    public void widgetVastzetten(PluginCall call) {
        AppWidgetManager m = AppWidgetManager.getInstance(getContext());
        // gevraagd only tells whether the request was sent, not whether the user placed the
        // widget.
        boolean mocht = m.isRequestPinAppWidgetSupported();
        if (mocht) m.requestPinAppWidget(new ComponentName(getContext(),
                WifiWidget.class), null, null);
        call.resolve(new JSObject().put("gevraagd", mocht));
    }

    /** Vernieuwt de widget nu meteen. */
    @PluginMethod
    public void widgetBijwerken(PluginCall call) {
        // Makes the same WifiWidget.werkAllesBij call as the activity's onPause, here with the
        // plugin context.
        WifiWidget.werkAllesBij(getContext());
        call.resolve();
    }
}
