/*
 * Scrapes a single classified-ad page into a CLAd object and hands it to a Cordova caller as JSON.
 * execute (or main, from the command line) calls parse, which fetches the page with jsoup and
 * fills the ad field by field from tag and attribute matches. It can make two further requests,
 * getDescription for the contact page and getReply for the reply page, both addressed from the
 * page's base URL. Image URLs come from the inline script holding imgList, cut out by plain string
 * scans in parseImages and parseBigImages. A failure inside the fetch-and-parse block leaves the
 * ad partly filled rather than raising.
 */
package com.torvedex.cordova.crlparser;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CLAdParser extends CordovaPlugin {
    /**
     * Markers that open a JSON string value inside the imgList script; the scanners take the text
     * after each marker up to the next double quote.
     */
    static String thumbPattern = "\"thumb\":\"";
    static String urlPattern = "\"url\":\"";

    public static void main(String[] args) {
        try {
            JSONObject jsonObject = new JSONObject();
            // With no argument a built-in ad URL is used, and the result is printed as one JSON
            // object under the key result.
            jsonObject.put("result", parse(args.length > 0 ? args[0] : "https://toronto.craigslist.ca/bra/reb/5949900677.html"));
            String myJson = jsonObject.toString();
            System.out.println(myJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // False is returned for any action other than parseAd, which tells Cordova the action is
        // unknown; parseAd returns true even when it reports an error, since the callback has then
        // been answered.
        boolean ret = false;
        if (action.equals("parseAd")) {

            JSONObject json = new JSONObject();
            CLAd ad = parse(args.getString(0));
            json.put("result", ad);
            String jsonStr = json.toString();
            if (ad.length() == 0) {
                // nothing could be read: the page was not reached, or holds no ad
                callbackContext.error("Could not read an ad from " + args.getString(0));
            } else {
                callbackContext.success(jsonStr);
            }
            ret = true;
        }
        return ret;
    }

    public static CLAd parse(String aUrl) {
        CLAd ad = new CLAd();

        int idx = aUrl.indexOf("craigslist");
        int idx2 = aUrl.indexOf("/", idx);
        String baseUrl = aUrl.substring(0, idx2);

        System.out.println("DBG :: " + baseUrl);

        try {
            Document doc = Jsoup
                .connect(aUrl)
                    .userAgent("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19")
                .referrer("http://www.google.com")
                .timeout(10 * 1000)
                .get();

            Elements elements = doc.select("span");

            // attr returns the whole class string, so only spans whose class is exactly price
            // match; later matches overwrite earlier ones, and the same last-wins rule holds for
            // the title, address and postingbody loops below.
            for (Element element : elements) {
                String cl = element.attr("class");
                if (cl.equals("price")) {
                    System.out.println("DBG :: Price: " + element.text());
                    ad.setPrice(element.text());
                }
            }

            for (Element element : doc.select("span")) {
                String cl = element.attr("id");
                if (cl.equals("titletextonly")) {
                    System.out.println("DBG :: Title: " + element.html());
                    ad.setTitle(element.html());
                }
            }

            // Unlike the single-value fields, every paragraph whose class is exactly attrgroup is
            // kept, in document order, as raw inner HTML.
            Vector<String> attrGroup = new Vector<String>();
            for (Element element : doc.select("p")) {
                String cl = element.attr("class");
                if (cl.equals("attrgroup")) {
                    attrGroup.add(element.html());
                }
            }
            ad.setAttrgroup(attrGroup);

            for (Element element : doc.select("div")) {
                String cl = element.attr("class");
                if (cl.equals("mapaddress")) {
                    System.out.println("DBG :: Address: " + element.html());
                    ad.setAddress(element.html());
                }
            }

            // maps.google
            elements = doc.select("small");

            // found carries the inner break out of the outer loop, so only the first maps link
            // inside any small element is used.
            boolean found = false;
            for (Element element : elements) {
                try {
                    Elements links = element.select("a");
                    for (Element anEl : links) {
                        if (anEl.attr("href").startsWith("https://maps.google.com/")) {
                            System.out.println("DBG :: MapUrl: " + anEl.attr("href"));
                            ad.setMapUrl(anEl.attr("href"));
                            found = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                if (found)
                    break;
            }

            String clearTextUrl = "";
            String description = null;
            elements = doc.select("a");

            // Only the first showcontact anchor is followed; its href is relative, so it is
            // appended to baseUrl, while clearTextUrl keeps the bare href for the link rewrite
            // below.
            for (Element element : elements) {
                String cl = element.attr("class");
                if (cl.equals("showcontact")) {
                    clearTextUrl = element.attr("href");
                    description = getDescription(baseUrl + element.attr("href"), aUrl);
                    break;
                }
            }

            // description
            if( description == null ){
	            // The posting body becomes the description only when the contact page gave
	            // nothing, either because there was no such link or because getDescription
	            // returned null.
	            for (Element element : doc.select("section")) {
	                String cl = element.attr("id");
	                if (cl.equals("postingbody")) {
	                    description = element.html();
	                }
	            }
            }
            
            if (description != null) {
                // replaceAll takes a regular expression, but this text has no special characters,
                // so it removes the phrase literally.
                description = description.replaceAll("QR Code Link to This Post", "");
                // open the contact link in an external window
                if (description.contains("class=\"showcontact\"")) {
                    // The rewrite fires only when the anchor markup is exactly this string; any
                    // difference in attributes or their order leaves the original link unchanged.
                    String stringToBeReplaced = "<a href=\"" + clearTextUrl + "\" class=\"showcontact\" title=\"click to show contact info\" rel=\"nofollow\">show contact info</a>";
                    String stringReplacement = "<a onClick=\"window.open('" + baseUrl + clearTextUrl + "','_blank');\">show contact info</a>";
                    description = description.replace(stringToBeReplaced, stringReplacement);
                }
            }

            // set description
            ad.setDescription(description);

            // reply
            String reply = null;
            // Every replylink anchor triggers a fetch and the last result is kept; reply stays
            // null when there is no such link or the fetch fails.
            for (Element element : doc.select("a")) {
                String cl = element.attr("id");
                if (cl.equals("replylink")) {
                    reply = getReply(baseUrl + element.attr("href"), aUrl);
                }
            }           
            System.out.println("DBG :: Reply: " + reply);
            ad.setReplyTo(reply);
            // images
            Elements scripts = doc.getElementsByTag("script");
        	// Only script data containing "var imgList =" is scanned; if several scripts match,
        	// the last one sets both image lists.
        	for (Element element : scripts) {
        		List<DataNode> dataNodes = element.dataNodes();
        		for( DataNode aNode : dataNodes) {
        			String data = aNode.getWholeData();
        			if( data.contains("var imgList =") ){
			            Vector<String> aImages = parseImages(data);
			            ad.setImages(aImages);
			            Vector<String> aBigImages = parseBigImages(data);
			            ad.setBigImages(aBigImages);
        			}
        		}      
			}
        } catch (Exception e) {
            // Fields set before the failure stay on the returned ad.
            e.printStackTrace(System.out);
        }
        return ad;
    }

    public static String getDescription(String url, String referrer) {
        System.out.println("DBG :: getDescription: " + url);
        String description = null;
        try {
            // Uses a one-second timeout, against ten seconds for the main page; a timeout lands in
            // the catch and yields null.
            Document doc = Jsoup
                .connect(url)
                .method(Connection.Method.GET)
                    .userAgent("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19")
                .referrer(referrer)
                .timeout(1000)
                .get();

            Element element = doc.select("body").get(0);
            description = element.html();

            // A body that starts with a script tag counts as no description, so parse falls back
            // to the postingbody section.
            if (description.toLowerCase(Locale.US).startsWith("<script ") ){
            	description = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace(System.out);
            description = null;
        }
        return description;
    }

    public static String getReply(String url, String referrer) {
        System.out.println("DBG :: getReply: " + url);
        try {
            Document doc = Jsoup
                .connect(url)
                .method(Connection.Method.GET)
                    .userAgent("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19")
                .referrer(referrer)
                .timeout(1000)
                .get();

            // Returns the inner HTML of the first div whose class is exactly anonemail, or null
            // when there is none or the request fails.
            Iterator<Element> iterator = doc.select("div").iterator();
            while (iterator.hasNext()) {
                Element element = iterator.next();
                String cl = element.attr("class");
                if (cl.equals("anonemail")) {
                    return element.html();
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

    // "thumb":"http://images.craigslist.org/00101_jK6x774MDwJz_300x300.jpg",
    public static Vector<String> parseImages(String txt) {
        // For text holding "thumb":"a.jpg","url":"b.jpg", idx0 points at the marker and idx1 at
        // the quote after a.jpg, so a.jpg is added and the search resumes from idx1. A marker with
        // no closing quote gives idx1 of -1, and substring throws into parse's catch.
        Vector<String> res = new Vector<String>(10);
        int idx0 = txt.indexOf(thumbPattern);
        while (idx0 > -1) {
            int idx1 = txt.indexOf("\"", idx0 + thumbPattern.length());
            res.add(txt.substring(idx0 + thumbPattern.length(), idx1));
            idx0 = txt.indexOf(thumbPattern, idx1);
        }
        return res;
    }

    public static Vector<String> parseBigImages(String txt) {
        // Same scan as parseImages using the url marker, collecting every value that follows it in
        // order.
        Vector<String> res = new Vector<String>(10);
        int idx0 = txt.indexOf(urlPattern);
        while (idx0 > -1) {
            int idx1 = txt.indexOf("\"", idx0 + urlPattern.length());
            res.add(txt.substring(idx0 + urlPattern.length(), idx1));
            idx0 = txt.indexOf(urlPattern, idx1);
        }
        return res;
    }

}
