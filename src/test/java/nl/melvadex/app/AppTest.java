/*
 * Exercises each plugin call the page can make, and the home-screen widget. Every test first sets
 * the device up with Start.richtIn, using stubs/apparaat.json with chosen keys overridden. Most
 * tests then launch MainActivity with Start.start, post calls through Start.roep, and check the
 * fromNative payload's data or its error message. Widget tests read the placed widget's views
 * through Start.widgetTekst. The JSON file is read from a path relative to the working directory,
 * so the tests must run from the project root.
 */
package nl.melvadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The jobs on the phone itself, started as the README's start does, on stubs/apparaat.json. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The example device, with the given keys changed. */
    static JSONObject apparaat(Object... sleutelWaarde) throws Exception {
        // The file is read anew on every call, so changes one test makes to the description never
        // carry over into the next.
        JSONObject d = new JSONObject(Files.readString(Paths.get("stubs/apparaat.json")));
        // Arguments are key, value pairs: apparaat("widget", true) sets widget to true. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key. A key given JSONObject.NULL
        // is kept with that value, which optJSONObject then reads as absent.
        for (int i = 0; i < sleutelWaarde.length; i += 2) d.put((String) sleutelWaarde[i], sleutelWaarde[i + 1]);
        return d;
    }

    /** What the page receives for a call: the fromNative payload. */
    static JSONObject roep(String methode, String opties) throws Exception {
        // The options are spliced in as raw text, so opties must itself be a valid JSON object
        // literal.
        String js = Start.roep("{\"pluginId\":\"Wifi\",\"methodName\":\"" + methode + "\",\"options\":" + opties + "}");
        // Start.roep returns the script evaluated for this callback, a call whose single argument
        // is the payload, so the text between the first '(' and the last ')' is that JSON.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /**
     * Fails the test with the whole payload as its message when success is false; returns null
     * when the payload has no data object.
     */
    static JSONObject data(String methode, String opties) throws Exception {
        JSONObject a = roep(methode, opties);
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.optJSONObject("data");
    }

    /**
     * Only for calls expected to fail: a payload without error makes getJSONObject throw
     * JSONException.
     */
    static String fout(String methode, String opties) throws Exception {
        return roep(methode, opties).getJSONObject("error").getString("message");
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The WifiInfo that richtIn gave the shadow WifiManager; the tests move the signal the app
     * reads next by changing this object's shadow.
     */
    static WifiInfo verbinding() {
        return ((WifiManager) ctx().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    @Test
    public void startBouwtDeBrugMetPluginWifi() throws Exception {
        Start.richtIn(apparaat());
        // getPlugin looks the plugin up by the pluginId the page posts, so this pins that
        // WifiPlugin is registered under "Wifi".
        assertTrue(Start.start().getBridge().getPlugin("Wifi").getInstance() instanceof WifiPlugin);
        // A freshly started app has no router login.
        assertFalse(data("routerIngelogd", "{}").getBoolean("ingelogd"));
    }

    @Test
    public void bronnenHebbenDeNummersVanR() throws Exception {
        int geschreven = 0;
        for (Class<?> soort : R.class.getDeclaredClasses()) {
            for (java.lang.reflect.Field f : soort.getFields()) {
                // Resource names with dots, such as the style AppTheme.NoActionBarLaunch, appear
                // in R with underscores, so the dotted form is tried first and the plain name
                // second.
                int id = ctx().getResources().getIdentifier(f.getName().replace('_', '.'),
                        soort.getSimpleName(), ctx().getPackageName());
                if (id == 0) id = ctx().getResources().getIdentifier(f.getName(), soort.getSimpleName(), ctx().getPackageName());
                if (id != 0) geschreven++;
                // A name that resolves must resolve to the very number R holds; a name that
                // resolves to nothing is let through.
                assertTrue(f.getName(), id == 0 || id == f.getInt(null));
            }
        }
        // 19 is how many R fields resolve this way; adding or removing a resource changes it.
        assertEquals(19, geschreven);
        Start.richtIn(apparaat());
        // The theme the manifest gives MainActivity must be the launch style.
        assertEquals(R.style.AppTheme_NoActionBarLaunch, ctx().getPackageManager()
                .getActivityInfo(new android.content.ComponentName(ctx(), MainActivity.class), 0).getThemeResource());
    }

    @Test
    public void naarDeAchtergrondWerktDeWidgetBij() throws Exception {
        Start.richtIn(apparaat("widget", true));
        Start.start();
        // The signal changes only after the app has started, so only an update on pause can bring
        // -50 into the widget.
        shadowOf(verbinding()).setRssi(-50);
        Start.app.pause();
        // startsWith leaves out the rest of the summary line, the band and the speed.
        assertTrue(Start.widgetTekst(), Start.widgetTekst().startsWith("Thuis | -50 dBm | 100% | Uitstekend"));
    }

    @Test
    public void toestemming() throws Exception {
        Start.richtIn(apparaat("toestemming", true));
        Start.start();
        // The permission is already granted, so the answer is yes and no dialog is requested.
        assertTrue(data("vraagToestemming", "{}").getBoolean("gegeven"));
        assertNull(shadowOf(Start.app.get()).getLastRequestedPermission());

        // Revokes the permission while the app keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Start.apparaat is the object passed to richtIn, so this changes the reply Start.roep
        // gives the dialog inside the next call.
        Start.apparaat.put("antwoord", false);
        assertFalse(data("vraagToestemming", "{}").getBoolean("gegeven"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(Start.app.get()).getLastRequestedPermission().requestedPermissions);
        // The next call makes a new request, which roep sees as different from the one it already
        // answered, so it answers again, now with yes.
        Start.apparaat.put("antwoord", true);
        assertTrue(data("vraagToestemming", "{}").getBoolean("gegeven"));
    }

    @Test
    public void status() throws Exception {
        Start.richtIn(apparaat("toestemming", true));
        Start.start();
        JSONObject s = data("status", "{}");
        // Comparing the whole string also pins the key order, which Android's org.json keeps as
        // inserted. Every value traces back to the description through richtIn: ip and prefix come
        // from one LinkAddress, gateway from its route, and rssi -61 and 5180 MHz from the
        // connection.
        assertEquals("{\"toestemming\":true,\"wifiAan\":true,\"locatieAan\":true,\"band24\":false,"
                + "\"band5\":true,\"band6\":false,\"verbonden\":true,\"ssid\":\"Thuis\","
                + "\"bssid\":\"a4:91:b1:7c:00:01\",\"rssi\":-61,\"frequentie\":5180,\"snelheid\":866,"
                + "\"tx\":866,\"rx\":780,\"standaard\":5,\"internet\":true,\"ip\":\"192.168.77.2\","
                + "\"prefix\":24,\"gateway\":\"192.168.77.1\",\"dns\":[\"192.168.77.1\"]}", s.toString());
    }

    @Test
    public void statusRegels() throws Exception {
        Start.richtIn(apparaat());
        // These are the values Android reports when the app may not see the network's name and
        // address; the status turns them into empty strings.
        shadowOf(verbinding()).setSSID("<unknown ssid>");
        shadowOf(verbinding()).setBSSID("02:00:00:00:00:00");
        // A network id of -1 alone does not make the link count as disconnected.
        shadowOf(verbinding()).setNetworkId(-1);
        JSONObject s = WifiPlugin.leesStatus(ctx(), false);
        assertTrue(s.getBoolean("verbonden"));
        assertEquals("", s.getString("ssid"));
        assertEquals("", s.getString("bssid"));

        // A frequency of 0 does.
        shadowOf(verbinding()).setFrequency(0);
        assertFalse(WifiPlugin.leesStatus(ctx(), false).getBoolean("verbonden"));

        // Without a wifi network the mobile network's addresses are not reported.
        Start.richtIn(apparaat("adressen", JSONObject.NULL));
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network that richtIn left without capabilities becomes a cellular one that has an
        // address.
        Network mobiel = cm.getAllNetworks()[0];
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(mobiel, nc);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("10.20.30.40/8"));
        shadowOf(cm).setLinkProperties(mobiel, lp);
        s = WifiPlugin.leesStatus(ctx(), false);
        // has checks for the key, so these keys must be absent, not merely empty.
        assertFalse(s.has("ip") || s.has("gateway") || s.has("internet"));
    }

    @Test
    public void scan() throws Exception {
        Start.richtIn(apparaat("toestemming", true));
        Start.start();
        JSONObject s = data("scan", "{}");
        // A fresh result means the app waited for a scan to finish; Start.roep plays the results
        // broadcast that ends that wait.
        assertTrue(s.getBoolean("vers"));
        JSONArray n = s.getJSONArray("netwerken");
        assertEquals(2, n.length());
        // niveau in the description comes back as rssi; breedte, midden0 and midden1 pass through
        // as plain numbers.
        assertEquals("{\"ssid\":\"Thuis\",\"bssid\":\"a4:91:b1:7c:00:01\",\"rssi\":-61,\"frequentie\":5180,"
                + "\"breedte\":2,\"midden0\":5210,\"midden1\":0,\"beveiliging\":\"[WPA2-PSK-CCMP][ESS]\","
                + "\"standaard\":0,\"leeftijd\":3}", n.getJSONObject(0).toString());
        // leeftijd is in seconds, rebuilt from ScanResult.timestamp, which richtIn sets that many
        // seconds before the current uptime.
        assertEquals(12, n.getJSONObject(1).getInt("leeftijd"));
    }

    @Test
    public void scanRegels() throws Exception {
        Start.richtIn(apparaat("toestemming", false));
        Start.start();
        assertEquals("geen-toestemming", fout("scan", "{}"));

        // The scan does not start: the saved results at once, not fresh.
        Start.richtIn(apparaat("toestemming", true, "scanStart", false, "scanVers", false));
        JSONObject s = data("scan", "{}");
        assertFalse(s.getBoolean("vers"));
        assertEquals(2, s.getJSONArray("netwerken").length());

        // The scan starts but no results come: after 9 s, not fresh.
        Start.richtIn(apparaat("toestemming", true, "scanVers", false, "netwerken", new JSONArray()));
        // Start.roep moves the app's clock in step with the wall clock, so the app's wait costs
        // real time and this test takes at least 9 s.
        long t = System.currentTimeMillis();
        assertFalse(data("scan", "{}").getBoolean("vers"));
        assertTrue(System.currentTimeMillis() - t >= 9000);
    }

    @Test
    public void routerInlog() throws Exception {
        Start.richtIn(apparaat());
        Start.start();
        // This succeeds even though no Router is started in this class.
        data("routerInlog", "{\"gebruiker\":\"admin\",\"wachtwoord\":\"geheim\"}");
        JSONObject i = data("routerIngelogd", "{}");
        assertTrue(i.getBoolean("ingelogd"));
        assertEquals("admin", i.getString("gebruiker"));
        data("routerUitlog", "{}");
        // After logout the user is an empty string, not a missing key.
        assertEquals("{\"ingelogd\":false,\"gebruiker\":\"\"}", data("routerIngelogd", "{}").toString());
    }

    @Test
    public void open() throws Exception {
        Start.richtIn(apparaat());
        Start.start();
        // Each row holds the options, the expected Intent action and the expected data URI (null
        // for none).
        String[][] gevallen = {
                {"{\"wat\":\"wifi\"}", Settings.Panel.ACTION_WIFI, null},
                {"{\"wat\":\"locatie\"}", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
                {"{\"wat\":\"app\"}", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:nl.melvadex.app"},
                {"{\"url\":\"https://example.org/\"}", Intent.ACTION_VIEW, "https://example.org/"}};
        for (String[] g : gevallen) {
            data("open", g[0]);
            // getNextStartedActivity takes intents off a queue, so each row sees only the intent
            // its own call started.
            Intent i = shadowOf(Start.app.get()).getNextStartedActivity();
            assertEquals(g[1], i.getAction());
            assertEquals(g[2], i.getDataString());
        }
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves; open reports that as mislukt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("mislukt", fout("open", "{\"wat\":\"wifi\"}"));
    }

    @Test
    public void widgetVastzetten() throws Exception {
        Start.richtIn(apparaat("vastzetten", true));
        Start.start();
        // vastzetten sets whether the launcher supports pinning, and gevraagd follows it.
        assertTrue(data("widgetVastzetten", "{}").getBoolean("gevraagd"));
        // richtIn runs again while the same app keeps running, and the new setting takes effect at
        // once.
        Start.richtIn(apparaat("vastzetten", false));
        assertFalse(data("widgetVastzetten", "{}").getBoolean("gevraagd"));
    }

    @Test
    public void widget() throws Exception {
        Start.richtIn(apparaat("widget", true));
        Start.start();
        // The text joins name, dBm, bar percent and summary line, as Start.widgetTekst builds it.
        assertEquals("Thuis | -61 dBm | 78% | Goed · 5 GHz · 866 Mbps", Start.widgetTekst());

        shadowOf(verbinding()).setRssi(-75);
        data("widgetBijwerken", "{}");
        assertEquals("Thuis | -75 dBm | 50% | Matig · 5 GHz · 866 Mbps", Start.widgetTekst());

        shadowOf(verbinding()).setRssi(-80);
        // A tap on the widget's root redraws it too.
        Start.tik(R.id.w_wortel);
        assertEquals("Thuis | -80 dBm | 40% | Zwak · 5 GHz · 866 Mbps", Start.widgetTekst());

        // The logo starts MainActivity instead, which is read from the application's queue of
        // started activities.
        Start.tik(R.id.w_logo);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetRegels() throws Exception {
        Start.richtIn(apparaat("widget", true));
        // The rows sit on both sides of each boundary. The summary changes between -55 and -56 and
        // between -67 and -68. The band changes between 4899 and 4900 and between 5924 and 5925,
        // and 0 counts as 2,4 GHz. The percentages fit 2 × (rssi + 100) held to 0–100: -67 gives
        // 66, -40 gives 100 and -101 gives 0. The last two rows stop before the band.
        Object[][] gevallen = {
                {-55, 4900, "-55 dBm | 90% | Uitstekend · 5 GHz"},
                {-56, 4899, "-56 dBm | 88% | Goed · 2,4 GHz"},
                {-67, 5924, "-67 dBm | 66% | Goed · 5 GHz"},
                {-68, 5925, "-68 dBm | 64% | Matig · 6 GHz"},
                {-76, 0, "-76 dBm | 48% | Zwak · 2,4 GHz"},
                {-40, 2412, "-40 dBm | 100% | Uitstekend"},
                {-101, 2412, "-101 dBm | 0% | Zwak"}};
        for (Object[] g : gevallen) {
            shadowOf(verbinding()).setRssi((Integer) g[0]);
            shadowOf(verbinding()).setFrequency((Integer) g[1]);
            // werkAllesBij redraws every placed widget directly, with no activity started in this
            // test.
            WifiWidget.werkAllesBij(ctx());
            assertTrue(Start.widgetTekst(), Start.widgetTekst().startsWith("Thuis | " + g[2]));
        }
        // richtIn places a new widget; with no connection, its first drawing already shows the
        // no-wifi state.
        Start.richtIn(apparaat("widget", true, "verbinding", JSONObject.NULL));
        assertEquals("Geen wifi | – | 0% | Tik om te verversen", Start.widgetTekst());
    }
}
