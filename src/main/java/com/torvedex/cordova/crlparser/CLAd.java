/*
 * Keeps one parsed ad as a JSONObject whose keys are filled by its setters, so the ad itself is
 * the JSON handed back. Each setter stores its value under one fixed key, replacing any earlier
 * value for that key; the list setters copy their strings into a JSONArray first.
 */
package com.torvedex.cordova.crlparser;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One parsed ad; it is its own JSON form, a value never set is left out. */
public class CLAd extends JSONObject {

    public void setPrice(String price) throws JSONException {
        put("price", price);
    }

    public void setTitle(String title) throws JSONException {
        put("title", title);
    }

    /**
     * The strings keep their Vector order in the array, for example two groups become
     * ["<b>1BR</b>","cats ok"].
     */
    public void setAttrgroup(Vector<String> attrgroup) throws JSONException {
        put("attrgroup", new JSONArray(attrgroup));
    }

    public void setAddress(String address) throws JSONException {
        put("address", address);
    }

    public void setMapUrl(String mapUrl) throws JSONException {
        put("mapUrl", mapUrl);
    }

    public void setDescription(String description) throws JSONException {
        put("description", description);
    }

    public void setReplyTo(String replyTo) throws JSONException {
        put("replyTo", replyTo);
    }

    public void setImages(Vector<String> images) throws JSONException {
        put("images", new JSONArray(images));
    }

    public void setBigImages(Vector<String> bigImages) throws JSONException {
        put("bigImages", new JSONArray(bigImages));
    }
}
