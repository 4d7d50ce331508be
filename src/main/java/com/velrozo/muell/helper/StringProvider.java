/*
 * Returns string resources, swapping in overrides from the strings_aws.xml asset when the selected
 * town reports isAWS. init stores the application context and loads the asset into a static map.
 * get throws until init has run; after that it looks the override up by the resource's entry name
 * and falls back to the app's own string.
 */
package com.velrozo.muell.helper;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.datatypes.TownData;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class StringProvider {
    /**
     * Holds the application context rather than the caller's, so this static field does not keep
     * an activity alive.
     */
    private static Context ctx;
    /**
     * Map from string name to override text. loadAwsStrings fills it and nothing clears it, so a
     * second init overwrites equal names and keeps the rest.
     */
    private static Map<String, String> awsStrings = new HashMap<>();

    public static void init(Context appContext) {
        ctx = appContext.getApplicationContext();
        loadAwsStrings();
    }

    /**
     * Collects the name attribute and text of every string element. A later element with the same
     * name replaces an earlier one. On a read or parse error it logs and keeps the entries read so
     * far.
     */
    private static void loadAwsStrings() {
        try (InputStream is = ctx.getAssets().open("strings_aws.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // nextText leaves the parser on the end tag, so the next() below moves past
                    // the element.
                    String value = parser.nextText();
                    awsStrings.put(name, value);
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            android.util.Log.e("StringProvider", "Fehler beim Laden von strings_aws.xml: " + e.getMessage());
        }
    }

    public static String get(int resId) {
        if (ctx == null) {
            throw new IllegalStateException("StringProvider.init(context) muss zuerst aufgerufen werden.");
        }

        TownData townData = ApplicationData.getSelectedTownData();
        // Overrides apply only when the town data, its town and the isAWS flag are all present and
        // true. With no town selected, the local string is used.
        boolean useAws = townData != null && townData.getTown() != null && townData.getTown().isAWS();

        // Ressourcennamen aus der lokalen strings.xml herausfinden
        String resourceName = ctx.getResources().getResourceEntryName(resId);

        // For example, if a resId's entry name is title, an AWS town gets the asset's title text
        // when the map has it, and the local title otherwise.
        if (useAws && awsStrings.containsKey(resourceName)) {
            return awsStrings.get(resourceName);
        }

        return ctx.getString(resId);
    }
}
