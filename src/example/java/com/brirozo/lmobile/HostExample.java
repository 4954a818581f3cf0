package com.brirozo.lmobile;

import java.io.FileReader;
import java.lang.reflect.Proxy;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.kxml2.io.KXmlParser;

/**
 * Example only: does the Cordova host's part on a plain JVM, where no device runs.
 * Reads the app's config.xml, creates the plugin registered for service CLAdParser and
 * calls it as Cordova's PluginManager does; the web view only prints each result.
 * Arguments: the ad URL, then the action (default parseAd).
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        String action = args.length > 1 ? args[1] : "parseAd";
        KXmlParser xml = new KXmlParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);

        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
                (proxy, method, margs) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) margs[0];
                        System.out.println(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                    }
                    return null;
                });

        for (PluginEntry entry : config.getPluginEntries()) {
            if (entry.service.equals("CLAdParser")) {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
                CallbackContext callbackContext = new CallbackContext("CLAdParser1", webView);
                if (!plugin.execute(action, new JSONArray().put(args[0]).toString(), callbackContext)) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            }
        }
    }
}
