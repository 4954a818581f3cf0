package com.torvedex.cordova.crlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kxml2.io.KXmlParser;

import com.sun.net.httpserver.HttpServer;

public class CLAdParserTest {
    /**
     * Keys are request paths and must begin with /craigslist to match base; an unknown path is
     * answered with status 404 and the text null as body.
     */
    static final Map<String, String> PAGES = new HashMap<String, String>();
    static HttpServer server;
    static String base;

    /**
     * Besides one element per field, this page has a maps link outside small and a non-map link
     * inside small, so the mapUrl assertion only passes when the maps link inside small is chosen.
     */
    static final String AD = "<span class=\"price\">$1200</span><span id=\"titletextonly\">Sunny room</span>"
            + "<p class=\"attrgroup\"><b>1BR</b></p><p class=\"attrgroup\">cats ok</p>"
            + "<div class=\"mapaddress\">12 Main St</div>"
            + "<a href=\"https://maps.google.com/?q=outside\">x</a>"
            + "<small><a href=\"https://example.org/map\">y</a><a href=\"https://maps.google.com/?q=12+Main\">map</a></small>"
            + "<a id=\"replylink\" href=\"/reply.html\">reply</a>"
            + "<script>var imgList = [{\"thumb\":\"t1.jpg\",\"url\":\"u1.jpg\"},{\"thumb\":\"t2.jpg\",\"url\":\"u2.jpg\"}];</script>";

    @BeforeClass
    public static void serve() throws Exception {
        // With this link the test expects the description to be the contact page's body markup,
        // not text from the ad page.
        PAGES.put("/craigslist/ad.html", AD + "<a class=\"showcontact\" href=\"/contact.html\">show contact info</a>");
        PAGES.put("/craigslist/contact.html", "<p>Call 555-0100</p>");
        // The div of the other class comes first, so replyTo must be taken from the anonemail div
        // alone.
        PAGES.put("/craigslist/reply.html", "<div class=\"other\">no</div><div class=\"anonemail\">abc@reply.test</div>");
        // Used twice in body.html: once outside postingbody and once inside it, where the expected
        // description shows only the inner one rewritten to a window.open call.
        String contact = "<a href=\"/scripted.html\" class=\"showcontact\" title=\"click to show contact info\" rel=\"nofollow\">show contact info</a>";
        PAGES.put("/craigslist/body.html", "<span id=\"titletextonly\">Body</span>" + contact
                + "<section id=\"postingbody\">QR Code Link to This PostNice room. " + contact + "</section>");
        // This page holds only a script element, and for body.html the test expects the
        // postingbody fallback.
        PAGES.put("/craigslist/scripted.html", "<script src=\"x.js\"></script>");
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = PAGES.get(exchange.getRequestURI().getPath());
            // String concatenation turns a missing page into the text null, and the byte length is
            // needed up front for the fixed-length response.
            byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The real port is known only after binding, so base is built here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/craigslist";
    }

    @AfterClass
    public static void stop() {
        // Zero means the server does not wait for open exchanges before stopping.
        server.stop(0);
    }

    @Test
    public void parseReadsEveryPartOfTheAd() throws Exception {
        CLAd ad = CLAdParser.parse(base + "/ad.html");
        assertEquals("$1200", ad.getString("price"));
        assertEquals("Sunny room", ad.getString("title"));
        assertEquals(new JSONArray("[\"<b>1BR</b>\",\"cats ok\"]").toString(), ad.getJSONArray("attrgroup").toString());
        assertEquals("12 Main St", ad.getString("address"));
        assertEquals("https://maps.google.com/?q=12+Main", ad.getString("mapUrl"));
        assertEquals("<p>Call 555-0100</p>", ad.getString("description"));
        assertEquals("abc@reply.test", ad.getString("replyTo"));
        assertEquals("[\"t1.jpg\",\"t2.jpg\"]", ad.getJSONArray("images").toString());
        assertEquals("[\"u1.jpg\",\"u2.jpg\"]", ad.getJSONArray("bigImages").toString());
    }

    @Test
    public void descriptionFallsBackToPostingBodyWithContactLinkOpenedOutside() throws Exception {
        String description = CLAdParser.parse(base + "/body.html").getString("description");
        assertEquals("Nice room. <a onClick=\"window.open('" + base + "/scripted.html','_blank');\">show contact info</a>", description);
    }

    @Test
    public void unreachablePageGivesAnEmptyAd() throws Exception {
        int port;
        // The port is bound and released at once, so the parse connects to a port where nothing
        // listens, and the test expects an empty ad rather than an exception.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(0, CLAdParser.parse("http://127.0.0.1:" + port + "/craigslist/ad.html").length());
    }

    @Test
    public void parseAdActionOfTheRegisteredPluginAnswersTheAdOrAnError() throws Exception {
        KXmlParser xml = new KXmlParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        // Only the first entry is read, so config.xml must list CLAdParser first.
        PluginEntry entry = config.getPluginEntries().get(0);
        assertEquals("CLAdParser", entry.service);
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();

        final List<PluginResult> results = new ArrayList<PluginResult>();
        // The null web view is never used because sendPluginResult is overridden to collect every
        // result in order.
        CallbackContext callbackContext = new CallbackContext("CLAdParser1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        assertTrue(plugin.execute("parseAd", new JSONArray().put(base + "/ad.html").toString(), callbackContext));
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // The message is a JSON object whose result key holds the ad.
        JSONObject ad = new JSONObject(results.get(0).getStrMessage()).getJSONObject("result");
        assertEquals("Sunny room", ad.getString("title"));
        assertEquals("$1200", ad.getString("price"));

        // The 404 page still counts as a handled action, so execute returns true but sends an
        // ERROR result.
        assertTrue(plugin.execute("parseAd", new JSONArray().put(base + "/missing.html").toString(), callbackContext));
        assertEquals(2, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());

        // An unknown action returns false and sends nothing, so the result count stays at two.
        assertFalse(plugin.execute("parseAds", new JSONArray().put(base + "/ad.html").toString(), callbackContext));
        assertEquals(2, results.size());
    }

    @Test
    public void mainPrintsTheAdOfItsArgument() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // Restoring System.out in finally keeps later tests printing normally even if main throws.
        try {
            CLAdParser.main(new String[] {base + "/ad.html"});
        } finally {
            System.setOut(out);
        }
        // Only the last printed line is parsed as the ad's JSON, so earlier output lines do not
        // matter.
        String[] lines = printed.toString("UTF-8").trim().split("\n");
        assertEquals("Sunny room", new JSONObject(lines[lines.length - 1]).getJSONObject("result").getString("title"));
    }
}
