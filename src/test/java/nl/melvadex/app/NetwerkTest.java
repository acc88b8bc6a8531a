package nl.melvadex.app;

import static nl.melvadex.app.AppTest.apparaat;
import static nl.melvadex.app.AppTest.data;
import static nl.melvadex.app.AppTest.fout;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs on the local network, against the router stand-in at 192.168.77.1 (stubs/lokaal). */
@RunWith(RobolectricTestRunner.class)
public class NetwerkTest {
    /**
     * The host, control path and service that every WLANConfiguration call shares, spliced into
     * the option objects.
     */
    private static final String WLAN = "\"host\":\"192.168.77.1\",\"pad\":\"/upnp/control/wlanconfig1\","
            + "\"dienst\":\"urn:dslforum-org:service:WLANConfiguration:1\"";
    private Router router;

    @Before
    public void start() throws Exception {
        router = Router.start("192.168.77.1", "admin", "geheim");
        Start.richtIn(apparaat());
        Start.start();
    }

    @After
    public void routerUit() {
        router.stop();
    }

    @Test
    public void apparaten() throws Exception {
        JSONArray a = data("apparaten", "{}").getJSONArray("apparaten");
        assertEquals(2, a.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = a.getJSONObject(i);
            // The router's row is told apart by its ip, so the test accepts the two devices in
            // either order.
            boolean router = o.getString("ip").equals("192.168.77.1");
            assertEquals(router ? "192.168.77.1" : "192.168.77.2", o.getString("ip"));
            assertEquals(router, o.getBoolean("router"));
            // The other device must be the phone itself.
            assertEquals(!router, o.getBoolean("zelf"));
            assertTrue(o.getLong("ms") >= 0);
        }

        Start.richtIn(apparaat("adressen", JSONObject.NULL));
        // With no wifi addresses there is no network to list.
        assertEquals("geen-wifi", fout("apparaten", "{}"));
    }

    @Test
    public void ping() throws Exception {
        assertTrue(data("ping", "{\"host\":\"192.168.77.1\",\"poort\":49000}").getLong("ms") >= 0);
        // Without poort the call still reaches the router.
        assertTrue(data("ping", "{\"host\":\"192.168.77.1\"}").getLong("ms") >= 0);
        // Nothing listens on port 81, which gives ms -1 rather than an error.
        assertEquals(-1, data("ping", "{\"host\":\"192.168.77.1\",\"poort\":81}").getLong("ms"));
    }

    @Test
    public void haalTekst() throws Exception {
        JSONObject p = data("haalTekst", "{\"url\":\"http://192.168.77.1/\"}");
        assertEquals(200, p.getInt("status"));
        assertTrue(p.getString("tekst"), p.getString("tekst").contains("Wifi: aan"));
        // A 404 comes back as data, not as an error, with its status and body as sent; org.json
        // writes the slash as \/.
        assertEquals("{\"status\":404,\"tekst\":\"Niet gevonden: \\/status\"}",
                data("haalTekst", "{\"url\":\"http://192.168.77.1/status\"}").toString());
    }

    @Test
    public void haalTekstRegels() throws Exception {
        // Loopback and public addresses are both refused as not local.
        assertEquals("niet-lokaal", fout("haalTekst", "{\"url\":\"http://127.0.0.1/\"}"));
        assertEquals("niet-lokaal", fout("haalTekst", "{\"url\":\"http://203.0.113.5/\"}"));
        // A local address on a closed port fails as mislukt.
        assertEquals("mislukt", fout("haalTekst", "{\"url\":\"http://192.168.77.1:81/\"}"));
    }

    @Test
    public void tr064() throws Exception {
        data("routerInlog", "{\"gebruiker\":\"admin\",\"wachtwoord\":\"geheim\"}");
        JSONObject info = data("tr064", "{" + WLAN + ",\"actie\":\"GetInfo\"}");
        assertEquals("1", info.getString("NewEnable"));
        assertEquals("Thuis", info.getString("NewSSID"));
        // SetEnable changes the router's own state, which the next GetInfo reads back as "0".
        data("tr064", "{" + WLAN + ",\"actie\":\"SetEnable\",\"args\":{\"NewEnable\":0}}");
        assertEquals("0", data("tr064", "{" + WLAN + ",\"actie\":\"GetInfo\"}").getString("NewEnable"));
    }

    @Test
    public void tr064Regels() throws Exception {
        // Without routerInlog there are no credentials to send.
        assertEquals("inloggen", fout("tr064", "{" + WLAN + ",\"actie\":\"GetInfo\"}"));
        // The wrong password is only found out at the next tr064 call, when the router refuses the
        // login.
        data("routerInlog", "{\"gebruiker\":\"admin\",\"wachtwoord\":\"fout\"}");
        assertEquals("wachtwoord-fout", fout("tr064", "{" + WLAN + ",\"actie\":\"GetInfo\"}"));
        data("routerInlog", "{\"gebruiker\":\"admin\",\"wachtwoord\":\"geheim\"}");
        // The router's UPnP fault description becomes the error message.
        assertEquals("Invalid Action", fout("tr064", "{" + WLAN + ",\"actie\":\"Reboot\"}"));
        assertEquals("niet-lokaal", fout("tr064", "{\"host\":\"127.0.0.1\",\"actie\":\"GetInfo\"}"));

        // Arguments go out escaped and answers come back unescaped.
        data("tr064", "{" + WLAN + ",\"actie\":\"SetSSID\",\"args\":{\"NewSSID\":\"A&B <5G>\"}}");
        assertEquals("A&B <5G>", data("tr064", "{" + WLAN + ",\"actie\":\"GetInfo\"}").getString("NewSSID"));
    }
}
