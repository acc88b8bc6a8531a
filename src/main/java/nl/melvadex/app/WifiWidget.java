package nl.melvadex.app;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import com.getcapacitor.JSObject;

/**
 * Android-widget: laat de wifi-status op je beginscherm zien.
 *
 * Je ziet netwerknaam, signaalsterkte (als balk) en sterkte in dBm,
 * plus hoe goed je verbinding is. Tikken op de achtergrond ververst de
 * widget; tikken op het logo opent de app.
 */
public class WifiWidget extends AppWidgetProvider {

    static final String VERVERS = "nl.melvadex.app.VERVERS";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            m.updateAppWidget(id, bouw(ctx));
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super must run first so the standard widget broadcasts still reach onUpdate.
        super.onReceive(ctx, intent);
        if (VERVERS.equals(intent.getAction())) {
            werkAllesBij(ctx);
        }
    }

    /** Werk alle geplaatste wifi-widgets op het beginscherm bij. */
    static void werkAllesBij(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Returns an empty array when no widget is placed, so nothing is updated.
        int[] ids = m.getAppWidgetIds(new ComponentName(ctx, WifiWidget.class));
        for (int id : ids) {
            m.updateAppWidget(id, bouw(ctx));
        }
    }

    /** Bouw de weergave van de widget met de huidige wifi-status. */
    private static RemoteViews bouw(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_wifi);

        // Checked on every build, so granting or revoking location takes effect at the next
        // refresh.
        boolean toestemming = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        JSObject s = WifiPlugin.leesStatus(ctx, toestemming);

        if (s.optBoolean("verbonden", false)) {
            int rssi = s.optInt("rssi", -100);
            int freq = s.optInt("frequentie", 0);
            // Maps -100 dBm to 0% and -50 dBm to 100%, clamped to that range. For example, -67 dBm
            // gives 66%. A missing rssi falls back to -100, which shows an empty bar and "Zwak".
            int pct = Math.max(0, Math.min(100, (rssi + 100) * 2));
            String naam = s.optString("ssid", "");
            v.setTextViewText(R.id.w_naam, naam.isEmpty() ? "Wifi" : naam);
            v.setTextViewText(R.id.w_dbm, rssi + " dBm");
            v.setProgressBar(R.id.w_balk, 100, pct, false);
            // Frequency is in MHz. 5925 and up counts as 6 GHz, 4900 and up as 5 GHz. A missing
            // frequency (0) shows as 2,4 GHz.
            String band = freq >= 5925 ? "6 GHz" : freq >= 4900 ? "5 GHz" : "2,4 GHz";
            // Thresholds are inclusive, so exactly -55 dBm is "Uitstekend".
            String oordeel = rssi >= -55 ? "Uitstekend" : rssi >= -67 ? "Goed"
                    : rssi >= -75 ? "Matig" : "Zwak";
            v.setTextViewText(R.id.w_regel, oordeel + " · " + band + " · "
                    + s.optInt("snelheid", 0) + " Mbps");
        } else {
            v.setTextViewText(R.id.w_naam, "Geen wifi");
            v.setTextViewText(R.id.w_dbm, "–");
            v.setProgressBar(R.id.w_balk, 100, 0, false);
            v.setTextViewText(R.id.w_regel, "Tik om te verversen");
        }

        // Tikken op de achtergrond ververst de widget.
        int vlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent ververs = new Intent(ctx, WifiWidget.class).setAction(VERVERS);
        v.setOnClickPendingIntent(R.id.w_wortel,
                PendingIntent.getBroadcast(ctx, 1, ververs, vlag));

        // Tikken op het logo opent de app.
        Intent app = new Intent(ctx, MainActivity.class);
        v.setOnClickPendingIntent(R.id.w_logo,
                PendingIntent.getActivity(ctx, 2, app, vlag));

        return v;
    }
}
