package nl.melvadex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the home router, a device: not app code. TR-064 on port 49000 behind HTTP digest
 * login (RFC 2617, MD5, qop auth) for the user and password it is started with, answering
 * DeviceInfo GetInfo and WLANConfiguration GetInfo, SetEnable and SetSSID from its own state, and a plain
 * web page on port 80 (any other path is a 404 with a body).
 */
public class Router {
    private static final String REALM = "wifiwijzer-router";
    private final HttpServer tr064, web;
    private final String gebruiker, wachtwoord;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final long gestart = System.currentTimeMillis();
    private volatile boolean wifiAan = true;
    private volatile String ssid = "Thuis";

    private Router(String host, String gebruiker, String wachtwoord) throws Exception {
        this.gebruiker = gebruiker;
        this.wachtwoord = wachtwoord;
        tr064 = HttpServer.create(new InetSocketAddress(host, 49000), 0);
        tr064.createContext("/", this::soap);
        web = HttpServer.create(new InetSocketAddress(host, 80), 0);
        web.createContext("/", this::pagina);
        tr064.start();
        web.start();
    }

    static Router start(String host, String gebruiker, String wachtwoord) throws Exception {
        return new Router(host, gebruiker, wachtwoord);
    }

    void stop() {
        tr064.stop(0);
        web.stop(0);
    }

    private void pagina(HttpExchange h) throws java.io.IOException {
        String pad = h.getRequestURI().getPath();
        if (pad.equals("/")) {
            antwoord(h, 200, "text/html", "<html><body><h1>Router</h1><p>Wifi: "
                    + (wifiAan ? "aan" : "uit") + "</p></body></html>");
        } else {
            antwoord(h, 404, "text/plain", "Niet gevonden: " + pad);
        }
    }

    private void soap(HttpExchange h) throws java.io.IOException {
        String body = new String(h.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!ingelogd(h.getRequestMethod(), h.getRequestHeaders().getFirst("Authorization"))) {
            byte[] n = new byte[16];
            new SecureRandom().nextBytes(n);
            String nonce = hex(n);
            nonces.add(nonce);
            h.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
            antwoord(h, 401, "text/plain", "Unauthorized");
            return;
        }
        // SOAPACTION: "urn:...:service:Name:1#Action"
        String[] kop = String.valueOf(h.getRequestHeaders().getFirst("SOAPACTION"))
                .replace("\"", "").split("#", 2);
        String dienst = kop[0], actie = kop.length > 1 ? kop[1] : "";
        Map<String, String> in = new HashMap<>();
        Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find()) in.put(m.group(1), ontXml(m.group(2)));

        Map<String, String> uit = new LinkedHashMap<>();
        if (dienst.contains(":DeviceInfo:") && actie.equals("GetInfo")) {
            uit.put("NewModelName", "Wifiwijzer Router");
            uit.put("NewSoftwareVersion", "1.0");
            uit.put("NewUpTime", String.valueOf((System.currentTimeMillis() - gestart) / 1000));
        } else if (dienst.contains(":WLANConfiguration:") && actie.equals("GetInfo")) {
            uit.put("NewEnable", wifiAan ? "1" : "0");
            uit.put("NewStatus", wifiAan ? "Up" : "Disabled");
            uit.put("NewSSID", ssid);
            // NewChannel is fixed at 36 in this stub whatever its state, whereas a TR-064 router
            // reports the channel its radio uses.
            uit.put("NewChannel", "36");
        } else if (dienst.contains(":WLANConfiguration:") && actie.equals("SetEnable")
                && in.containsKey("NewEnable")) {
            wifiAan = in.get("NewEnable").equals("1");
        } else if (dienst.contains(":WLANConfiguration:") && actie.equals("SetSSID")
                && in.containsKey("NewSSID")) {
            ssid = in.get("NewSSID");
        } else {
            antwoord(h, 500, "text/xml", envelop("<s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\""
                    + "urn:dslforum-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail>"
                    + "</s:Fault>"));
            return;
        }
        StringBuilder b = new StringBuilder("<u:" + actie + "Response xmlns:u=\"" + dienst + "\">");
        uit.forEach((k, v) -> b.append('<').append(k).append('>')
                .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(k).append('>'));
        antwoord(h, 200, "text/xml", envelop(b.append("</u:").append(actie).append("Response>")
                .toString()));
    }

    /** Checks a Digest Authorization as RFC 2617 computes it. */
    private boolean ingelogd(String methode, String auth) {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> v = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
        while (m.find()) v.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String nonce = v.get("nonce");
        if (!gebruiker.equals(v.get("username")) || !REALM.equals(v.get("realm"))
                || nonce == null || !nonces.contains(nonce)) return false;
        String ha1 = md5(gebruiker + ":" + REALM + ":" + wachtwoord);
        String ha2 = md5(methode + ":" + v.get("uri"));
        String verwacht = v.containsKey("qop")
                ? md5(ha1 + ":" + nonce + ":" + v.get("nc") + ":" + v.get("cnonce") + ":"
                        + v.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return verwacht.equals(v.get("response"));
    }

    private static String envelop(String inhoud) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/"
                + "envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + inhoud + "</s:Body></s:Envelope>";
    }

    private static String ontXml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void antwoord(HttpExchange h, int code, String soort, String tekst)
            throws java.io.IOException {
        byte[] b = tekst.getBytes(StandardCharsets.UTF_8);
        h.getResponseHeaders().add("Content-Type", soort + "; charset=utf-8");
        h.sendResponseHeaders(code, b.length);
        try (OutputStream o = h.getResponseBody()) { o.write(b); }
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
