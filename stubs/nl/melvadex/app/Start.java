package nl.melvadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the host's part, not app code. Runs the app in Robolectric (which stands in for the
 * phone), on a device set up from a description (stubs/apparaat.json shows every key), with the
 * router stand-in, and plays the part of the app's web page: each line read from standard input
 * is posted to Capacitor's bridge as native-bridge.js posts it, and what the page receives is
 * printed. The words pauze, tik and logo act as the person would. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<MainActivity> app;
    static JSONObject apparaat;
    static int widget;
    private static int volgnummer;
    private static List<ScanResult> scan;
    private static ShadowActivity.PermissionsRequest gevraagd;

    public static void main(String[] args) {
        System.setProperty("wifiwijzer.apparaat", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result uit = JUnitCore.runClasses(Start.class);
        for (Failure f : uit.getFailures()) System.err.println(f.getTrace());
        System.exit(uit.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void speel() throws Exception {
        richtIn(new JSONObject(Files.readString(Paths.get(System.getProperty("wifiwijzer.apparaat")))));
        JSONObject r = apparaat.optJSONObject("router");
        if (r != null) Router.start("192.168.77.1", r.getString("gebruiker"), r.getString("wachtwoord"));
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String regel; (regel = in.readLine()) != null; ) {
            regel = regel.trim();
            if (regel.isEmpty()) continue;
            if (regel.equals("pauze")) app.pause();
            else if (regel.equals("tik") || regel.equals("logo")) tik(regel.equals("tik") ? R.id.w_wortel : R.id.w_logo);
            else System.out.println(roep(regel));
            if (widget != 0) System.out.println("widget: " + widgetTekst());
            if (regel.equals("logo")) System.out.println("gestart: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** Sets the device up through Robolectric's shadows, as the description says. */
    static void richtIn(JSONObject d) throws Exception {
        apparaat = d;
        Application ctx = RuntimeEnvironment.getApplication();
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        // The WebView package and version are fixed here; on a phone they are those of whatever
        // WebView provider is installed.
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(d.optBoolean("wifiAan", true));
        shadowOf(wm).setIs5GHzBandSupported(d.optBoolean("band5", true));
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(d.optBoolean("locatieAan", true));
        if (d.optBoolean("toestemming")) shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else shadowOf(ctx).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JSONObject v = d.optJSONObject("verbinding");
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (v != null) {
            shadowOf(info).setSSID(v.optString("ssid"));
            shadowOf(info).setBSSID(v.optString("bssid", null));
            shadowOf(info).setRssi(v.optInt("rssi"));
            shadowOf(info).setFrequency(v.optInt("frequentie"));
            shadowOf(info).setLinkSpeed(v.optInt("snelheid"));
            shadowOf(info).setNetworkId(v.optInt("netwerkId", -1));
            info.setTxLinkSpeedMbps(v.optInt("tx"));
            info.setRxLinkSpeedMbps(v.optInt("rx"));
            info.setWifiStandard(v.optInt("standaard"));
        } else {
            shadowOf(info).setNetworkId(-1);
            shadowOf(info).setRssi(-127);
        }
        shadowOf(wm).setConnectionInfo(info);

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, null);
        JSONObject a = d.optJSONObject("adressen");
        if (a != null) {
            Network n = cm.getAllNetworks()[0];
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (a.optBoolean("gevalideerd")) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(n, nc);
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress(a.getString("ip")));
            lp.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddresses.parseNumericAddress(a.getString("gateway")), null));
            JSONArray dns = a.optJSONArray("dns");
            for (int i = 0; dns != null && i < dns.length(); i++) lp.addDnsServer(InetAddresses.parseNumericAddress(dns.getString(i)));
            shadowOf(cm).setLinkProperties(n, lp);
        }

        scan = new ArrayList<>();
        JSONArray netwerken = d.optJSONArray("netwerken");
        for (int i = 0; netwerken != null && i < netwerken.length(); i++) {
            JSONObject o = netwerken.getJSONObject(i);
            ScanResult s = new ScanResult();
            s.SSID = o.optString("ssid");
            s.BSSID = o.optString("bssid");
            s.level = o.optInt("niveau");
            s.frequency = o.optInt("frequentie");
            s.channelWidth = o.optInt("breedte");
            s.centerFreq0 = o.optInt("midden0");
            s.centerFreq1 = o.optInt("midden1");
            s.capabilities = o.optString("beveiliging");
            s.timestamp = (SystemClock.elapsedRealtime() - o.optLong("leeftijd") * 1000) * 1000;
            scan.add(s);
        }
        // With scanVers the networks come with the fresh results, else they are the saved ones.
        if (!d.optBoolean("scanVers")) shadowOf(wm).setScanResults(scan);
        shadowOf(wm).setStartScanSucceeds(d.optBoolean("scanStart", true));

        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        shadowOf(awm).setRequestPinAppWidgetSupported(d.optBoolean("vastzetten"));
        widget = d.optBoolean("widget") ? shadowOf(awm).createWidget(WifiWidget.class, R.layout.widget_wifi) : 0;
    }

    /** Launches MainActivity as Android does. */
    static MainActivity start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Posts a message as the web page does and waits, the clock running, for what the page receives. */
    static String roep(String bericht) throws Exception {
        JSONObject m = new JSONObject(bericht);
        if (!m.has("callbackId")) m.put("callbackId", "start" + ++volgnummer);
        String id = "\"callbackId\":\"" + m.getString("callbackId") + "\"";
        WebView web = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        Application a = RuntimeEnvironment.getApplication();
        Intent klaar = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        long t = System.currentTimeMillis(), einde = t + 60_000;
        while (System.currentTimeMillis() < einde) {
            Thread.sleep(5);
            long nu = System.currentTimeMillis();
            // The main looper's clock moves only here, by the wall time spent waiting, so between
            // calls it stands still, unlike a phone's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nu - t));
            t = nu;
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) return js;
            // The radio: fresh results arrive once a scan waits for them.
            if (apparaat.optBoolean("scanVers") && !shadowOf(a).getReceiversForIntent(klaar).isEmpty()) {
                shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
                // The results broadcast goes out only with scanVers set and only while a receiver
                // for it is registered, and it repeats on every pass while both hold. Android
                // sends it once for each finished scan, whether or not any app listens.
                a.sendBroadcast(klaar);
            }
            // The person answers the permission dialog, once the activity has shown it.
            ShadowActivity.PermissionsRequest vraag = shadowOf(app.get()).getLastRequestedPermission();
            if (vraag != null && vraag != gevraagd
                    && (boolean) ReflectionHelpers.getField(app.get(), "mHasCurrentPermissionsRequest")) {
                gevraagd = vraag;
                beantwoord(vraag, apparaat.optBoolean("antwoord"));
            }
        }
        return null;
    }

    /** Returns the dialog's answer to the activity as the system does. */
    static void beantwoord(ShadowActivity.PermissionsRequest vraag, boolean ja) {
        if (ja) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(vraag.requestedPermissions);
        int[] uitslag = new int[vraag.requestedPermissions.length];
        Arrays.fill(uitslag, ja ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent antwoord = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, vraag.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, uitslag);
        ReflectionHelpers.callInstanceMethod(Activity.class, app.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, vraag.requestCode), ClassParameter.from(Intent.class, antwoord));
    }

    static View widgetView() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget);
    }

    /** The placed widget's texts and bar: naam | dBm | balk % | regel. */
    static String widgetTekst() {
        View v = widgetView();
        return ((TextView) v.findViewById(R.id.w_naam)).getText() + " | "
                + ((TextView) v.findViewById(R.id.w_dbm)).getText() + " | "
                + ((ProgressBar) v.findViewById(R.id.w_balk)).getProgress() + "% | "
                + ((TextView) v.findViewById(R.id.w_regel)).getText();
    }

    /** A tap on a view of the placed widget. */
    static void tik(int id) {
        widgetView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
