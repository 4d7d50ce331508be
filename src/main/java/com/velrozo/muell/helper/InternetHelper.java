/*
 * Fetches a town's news, feedback reasons, waste separation rules, containers, calendar, FAQ,
 * points of interest and town details from the backend, and posts feedback and device
 * registrations to it. There are two transports. Ion requests take callbacks that store results in
 * ApplicationData or post EventBus events. AsyncTask subclasses run a blocking Apache HttpClient
 * from getClient in doInBackground and return the parsed Gson model. Every Apache request gets
 * getClient's wildcard-aware hostname check and user agent, and the Ion loaders read the currently
 * selected town from ApplicationData. Most failures are logged or printed and end in a null result
 * or null event rather than a thrown exception.
 */
package com.velrozo.muell.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.ApplicationDefines;
import com.velrozo.muell.busevents.NewsLoadedEvent;
import com.velrozo.muell.busevents.RefreshOverviewFragmentEvent;
import com.velrozo.muell.container.busevents.ContainerLoadedEvent;
import com.velrozo.muell.datatypes.Question;
import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.container.JSONContainerModel;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.news.NewsCategory;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class InternetHelper {

    /**
     * Hands every check to the platform's default HttpsURLConnection verifier and adds no rule of
     * its own.
     */
    private final static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    private static final String TAG = "InternetHelper";
    /**
     * Shared default bus. The Ion callbacks post their results here, so a subscriber must be
     * registered before a load finishes to receive it.
     */
    private static final EventBus bus = EventBus.getDefault();

    /**
     * Runs a blocking GET through getClient and returns the body as text. It returns null for any
     * status of 300 or above and an empty string when the request throws. Only the doInBackground
     * methods below call it, through getJSONObjectFromURL.
     */
    private static String getJSONStringFromURL(String url) {
        try {
            HttpClient client = getClient();
            HttpGet request = getHttpGet(url);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() >= 300) {
                return null;
            }
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            Log.d(TAG, "" + e.getMessage());
        }
        return "";
    }

    /**
     * Both failure values of getJSONStringFromURL end in null here, through the isJsonNull check
     * or the catch. A body whose top level is an array also ends in null, because getAsJsonObject
     * throws and the catch returns null.
     */
    private static JsonObject getJSONObjectFromURL(String url) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(getJSONStringFromURL(url));

            if (element.isJsonNull()) {
                return null;
            } else {
                return element.getAsJsonObject();
            }
        } catch (Exception e) {
            Log.d(TAG, "getJSONObjectFromURL: " + e.getMessage());
        }
        return null;
    }

    /**
     * Posts the selected town's address id and area ids to the news endpoint. On success it stores
     * the news in that town's data and posts NewsLoadedEvent and RefreshOverviewFragmentEvent.
     * When no town or town object is selected, it returns at once and sends no request.
     */
    public static void loadNews(Context ctx) {
        if (ApplicationData.getSelectedTownData() == null || ApplicationData.getSelectedTownData().getTown() == null) {
            return;
        }
        final TownData townData = ApplicationData.getSelectedTownData();
        final int townIndex = ApplicationData.getSelectedTownIndex();
        final Town town = townData.getTown();
        final List<Trash> selectedTrashAreas = townData.getTrashAreas();
        // Request body, sent as the form field data. address_id and area_ids are each left out
        // when their source is null.
        final JsonObject jsonObject = new JsonObject();
        final JsonArray area_ids = new JsonArray();
        final String addressId = townData.getAddressId();
        if (addressId != null) {
            jsonObject.addProperty("address_id", addressId);
        }
        if (selectedTrashAreas != null) {
            // Flattens every area id of every selected trash entry in order and keeps repeats:
            // entries with ids [1, 2] and [2] give [1, 2, 2].
            for (Trash trash : selectedTrashAreas) {
                for (String area_id : trash.area_ids) {
                    area_ids.add(area_id);
                }
            }
            jsonObject.add("area_ids", area_ids);
        }

        // The town id is appended to the path and the JSON body travels as the body parameter
        // data. The response is parsed as a JsonObject before onCompleted runs.
        Ion.with(ctx)
                .load("https://backend.example/api/news/" + town.getId())
                .setBodyParameter("data", jsonObject.toString())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        // This branch only prints. Processing continues, so a null response fails
                        // on getAsJsonArray inside the try below, and the catch then posts the
                        // null news event.
                        if (e != null || jsonObject == null) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // News dates in the response are read with the yyyy-MM-dd pattern.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                            News[] news = gson.fromJson(jsonObject.getAsJsonArray("news"), News[].class);
                            NewsCategory[] categories = gson.fromJson(jsonObject.getAsJsonArray("categories"), NewsCategory[].class);

                            // create news view model
                            JsonNewsModel newsModel = new JsonNewsModel();
                            // Both arrays are copied into ArrayLists so the stored lists are
                            // growable, unlike the fixed-size Arrays.asList view.
                            newsModel.news = new ArrayList<>(Arrays.asList(news));
                            newsModel.categories = new ArrayList<>(Arrays.asList(categories));

                            // The result goes to the town it was asked for, even if another is
                            // selected meanwhile. It is saved before the events are posted, so
                            // subscribers reading ApplicationData see the new news.
                            ApplicationData.getTownDataForIndex(townIndex).setNews(newsModel);
                            ApplicationData.saveData();

                            bus.post(new NewsLoadedEvent(newsModel));
                            bus.post(new RefreshOverviewFragmentEvent());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // no news could be read: the news screen shows its no-news dialog
                            bus.post(new NewsLoadedEvent(null));
                        }
                    }
                });
    }

    /**
     * Fetches the selected town's feedback reasons and hands them to ApplicationData keyed by that
     * town's id. Nothing is posted on the bus, and a failed or null response only prints a stack
     * trace.
     */
    public static void loadFeedbackReasons(Context ctx) {
        // The town is read once, before the request, so the result is filed under the town
        // selected at call time even if the selection changes before the callback runs.
        final Town townObject = ApplicationData.getSelectedTownData().getTown();
        Ion.with(ctx)
                .load("https://backend.example/api/feedback_reasons/" + townObject.getId())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        // Only prints. A null response then fails inside the try below and is
                        // swallowed there.
                        if (e != null || jsonObject == null) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            ApplicationData.updateFeedbackReasonsForTownsWithTownId(townObject.getId(), new com.google.gson.Gson().fromJson(jsonObject.getAsJsonArray("feedback_reasons"), Reason[].class));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Same flow as loadFeedbackReasons but for the waste_separation object, again keyed by the
     * town id read at call time.
     */
    public static void loadWasteSeparation(Context ctx) {
        final Town townObject = ApplicationData.getSelectedTownData().getTown();
        Ion.with(ctx)
                .load("https://backend.example/api/waste_separation/" + townObject.getId())
                .as(new TypeToken<JsonObject>() {
                })
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        // As in loadFeedbackReasons, a null response fails in the try below and is
                        // only printed.
                        if (e != null || jsonObject == null) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            ApplicationData.updateWasteSeparationForTownsWithTownId(townObject.getId(), new com.google.gson.Gson().fromJson(jsonObject.getAsJsonObject("waste_separation"), WasteSeparation.class));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Requests the selected town's containers with a 20000 ms timeout and explicit Authorization,
     * Host and User-Agent headers, parsing straight into JSONContainerModel. It returns without a
     * request when no town or town object is selected.
     */
    public static void loadContainers(Context ctx) {
        if (ApplicationData.getSelectedTownData() == null) return;
        if (ApplicationData.getSelectedTownData().getTown() == null) return;

        String url = "https://backend.example/api/containers/" + ApplicationData.getSelectedTownData().getTown().getId();

        Ion.with(ctx)
                .load(url)
                .setTimeout(20000)
                .setHeader("Authorization", ApplicationDefines.AUTHORIZATION)
                .setHeader("Host", InternetHelper.getHost(url))
                .setHeader("User-Agent", getUserAgentString())
                .as(new TypeToken<JSONContainerModel>() {
                })
                .setCallback(new FutureCallback<JSONContainerModel>() {
                    @Override
                    public void onCompleted(Exception e, JSONContainerModel containerModel) {
                        // The event below is posted in every case. On an error or empty response,
                        // ContainerLoadedEvent therefore carries null, and subscribers must read
                        // that as a failed load.
                        if (e != null || containerModel == null) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                        ContainerLoadedEvent event = new ContainerLoadedEvent(containerModel);
                        bus.post(event);
                    }
                });
    }

    /**
     * Builds a fresh DefaultHttpClient on each call. It wraps the https socket factory's hostname
     * verifier in a MyVerifier and sets the shared user agent string.
     */
    private static HttpClient getClient() {
        DefaultHttpClient client = new DefaultHttpClient();

        SSLSocketFactory sf = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        X509HostnameVerifier verifier = sf.getHostnameVerifier();
        // The instanceof check keeps a factory that already holds a MyVerifier from being wrapped
        // again. If the same factory is reused across calls, this stops verifiers from nesting one
        // inside another.
        if (!(verifier instanceof MyVerifier)) {
            sf.setHostnameVerifier(new MyVerifier(verifier));
        }

        // set user agent
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgentString());


        return client;
    }

    /**
     * Produces AbfallV/<versionCode> (<manufacturer> <model>; Android <release>). If the package
     * lookup throws, the version part reads null. ContextHelper must already hold the app context.
     */
    private static String getUserAgentString() {
        String appName = "AbfallV";
        String appVersion = null;
        try {
            appVersion = "" + ContextHelper.getAppContext().getPackageManager().getPackageInfo(ContextHelper.getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String phoneNameManufacturer = Build.MANUFACTURER;
        String phoneNameModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        return appName + "/" + appVersion + " (" + phoneNameManufacturer + " " + phoneNameModel + "; Android " + osVersion + ")";
    }

    private static HttpPost getHttpPost(String url) {
        HttpPost httpPost = new HttpPost(url);

        setHttpPostHeader(httpPost);

        return httpPost;
    }

    private static HttpGet getHttpGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        setHttpGetHeader(httpGet);
        return httpGet;
    }

    public static String getHost(String urlStr)
    {
        if (urlStr == null || urlStr.length() == 0)
        {
            return "";
        }
        int ib = urlStr.indexOf("//");
        if (ib == -1)
        {
            ib = 0;
        } else
        {
            ib = ib + 2; // Search past the //
        }
        final int ie = urlStr.indexOf('/', ib); // find the next /
        int in = (ie < 0) ? urlStr.length() : ie;
        // The search starts past //, so the scheme's colon is never taken for a port separator.
        final int port = urlStr.indexOf(':', ib); // find the port :
        // The port > 0 test also rules out the not-found result -1.
        if ((port > 0) && (port < in))
        {
            in = port; // Pick the smaller
        }
        return urlStr.substring(ib, in);
    }

    private static void setHttpGetHeader(HttpGet httpGet) {
    }

    private static void setHttpPostHeader(HttpPost httpPost) {
    }

    /**
     * Asks the wrapped verifier first. Only if it rejects does it retry once per common name that
     * starts with *., with those two characters removed. For CN *.backend.example the retry checks
     * backend.example, so host backend.example passes. If no retry passes, the original exception
     * is rethrown.
     */
    static class MyVerifier extends AbstractVerifier {
        private final X509HostnameVerifier delegate;

        public MyVerifier(X509HostnameVerifier base) {
            this.delegate = base;
        }

        @Override
        public void verify(String host, String[] cns,
                           String[] subjectAlts) throws SSLException {
            try {
                delegate.verify(host, cns, subjectAlts);
            } catch (SSLException e) {
                boolean match = false;
                for (String cn : cns) {
                    if (cn.startsWith("*.")) {
                        try {
                            delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
                            // match turns true only after a retry returns without throwing. Later
                            // wildcard names are still tried but cannot reset it.
                            match = true;
                        } catch (Exception f) {

                            e.printStackTrace();
                        }
                    }
                }

                if (match == false)
                    throw e;
            }

        }
    }

    /**
     * Builds a JSON body from the indexed town's area ids and the caller's source, and POSTs it as
     * the form field data to the calendar endpoint. For a status below 300 it returns the parsed
     * JsonCalendar. It returns null when the index has no town data or the request or parse fails.
     */
    public static class getCalendarUpdate extends AsyncTask<CalendarUpdateParameter, Void, JsonCalendar> {
        @Override
        protected JsonCalendar doInBackground(CalendarUpdateParameter... params) {

            final JSONArray area_ids = new JSONArray();
            // Looks the town up by index rather than by the current selection, so a caller can
            // refresh any stored town.
            TownData townData = ApplicationData.getTownDataForIndex(params[0].townIndex);

            if (townData == null) return null;

            // The area list is iterated without a null check, and the town lookup for the URL sits
            // outside the try, so both must be set for this town.
            final List<Trash> selectedTrashAreas = townData.getTrashAreas();
            Iterator<Trash> iterator = selectedTrashAreas.iterator();
            while (iterator.hasNext()) {
                for (String area_id : iterator.next().area_ids) {
                    area_ids.put(area_id);
                }
            }

            List<BasicNameValuePair> apiParams = new ArrayList<>();
            JSONObject data = new JSONObject();

            HttpClient client = getClient();
            HttpPost post = getHttpPost("https://backend.example/api/calendar/" + townData.getTown().getId());

            try {
                data.put("area_ids", area_ids);
                data.put("source", params[0].source);
                apiParams.add(new BasicNameValuePair("data", data.toString()));

                // The form body is encoded as UTF-8, so non-ASCII text in the data field is sent
                // intact.
                post.setEntity(new UrlEncodedFormEntity(apiParams, HTTP.UTF_8));
                HttpResponse response = client.execute(post);

                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() < 300) {

                    String res = EntityUtils.toString(response.getEntity());
                    return new com.google.gson.Gson().fromJson(res, JsonCalendar.class);
                } else {
                    Log.d(TAG, "statusCode >= 300: " + status.getReasonPhrase());
                }
            } catch (Exception e) {
                Log.d(TAG, "getCalendar: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * POSTs one feedback report. The params are positional: 0 is text, 1 reason_id, 2 address, 3
     * phone, 4 name and 5 email. Any exception is logged, the response is not read, and the task
     * always returns null.
     */
    public static class InsertionFeedback extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            HttpClient client = getClient();
            HttpPost post = getHttpPost("https://backend.example/api/feedback/");
            List<BasicNameValuePair> apiParams = new ArrayList<>();
            JSONObject data = new JSONObject();
            // With fewer than six params, the first missing index throws here. The fields put
            // before it are kept and the request is still sent; with five params, only reason_id
            // goes out.
            try {
                data.put("reason_id", params[1]);

                data.put("email", params[5]);
                data.put("address", params[2]);
                data.put("phone", params[3]);
                data.put("name", params[4]);
                data.put("text", params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String dataString = data.toString();
            apiParams.add(new BasicNameValuePair("data", dataString));
            try {
                // The explicit content type names UTF-8 to match the entity encoding set on the
                // next line.
                post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                post.setEntity(new UrlEncodedFormEntity(apiParams, HTTP.UTF_8));
                client.execute(post);

            } catch (Exception e) {
                Log.e(TAG, "InsertionFeedback: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Sends a token to the registration endpoint together with the stored town ids plus one extra
     * id. When consent is set, it records acceptance in the default SharedPreferences after the
     * request.
     */
    public static class RegisterDevice extends AsyncTask<String, Void, Void> {
        private final Context ctx;
        private final boolean consent;

        public RegisterDevice(Context context, boolean consent) {
            this.ctx = context;
            this.consent = consent;
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the token, and without it nothing is sent. params[1] is the extra town
            // id appended to the list.
            if (params[0] == null || params[0].isEmpty()) {
                return null;
            }

            HttpClient client = getClient();
            HttpPost post = getHttpPost("https://backend.example/api/register_device/");
            List<BasicNameValuePair> apiParams = new ArrayList<>();
            JSONObject data = new JSONObject();
            try {
                data.put("token", params[0]);

                List<String> townIds = ApplicationData.getTownIds();
                // Appends to whatever list getTownIds returns, before that list is serialised as
                // the town_ids array.
                townIds.add(params[1]);
                data.put("town_ids", new JSONArray(townIds));


                // consent is sent only when true. When it is false, the key is left out rather
                // than sent as false.
                if (this.consent) {
                    data.put("consent", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String dataString = data.toString();
            apiParams.add(new BasicNameValuePair("data", dataString));
            try {
                post.setEntity(new UrlEncodedFormEntity(apiParams));
                HttpResponse response = client.execute(post);
                String res = EntityUtils.toString(response.getEntity());

                // The flag is written only after execute and the body read return without
                // throwing, so a failed request leaves the stored acceptance unchanged. The
                // response status plays no part here.
                if (this.consent) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("USER_PROFILE_DSGVO_ACCEPTED", true);
                    editor.apply();
                }

            } catch (Exception e) {
                Log.e(TAG, "RegisterDevice: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reads the faq array for the id in params[0]. Any failure, including an error status or a
     * non-object body, yields null.
     */
    public static class getFaq extends AsyncTask<String, Void, Question[]> {
        @Override
        protected Question[] doInBackground(String... params) {
            try {
                JsonObject jsonObj = getJSONObjectFromURL("https://backend.example/api/faq/" + params[0]);
                if (jsonObj != null) {
                    return new com.google.gson.Gson().fromJson(jsonObj.getAsJsonArray("faq"), Question[].class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getFaq: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Parses the whole response object as one Poi for the id in params[0], or returns null on any
     * failure.
     */
    public static class getPOIs extends AsyncTask<String, Void, Poi> {
        @Override
        protected Poi doInBackground(String... params) {
            try {
                JsonObject jsonObj = getJSONObjectFromURL("https://backend.example/api/poi_with_types/" + params[0]);

                if (jsonObj != null) {
                    return new com.google.gson.Gson().fromJson(jsonObj, Poi.class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getPOIs: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Blocking counterpart of loadFeedbackReasons. It returns the reasons array to the caller
     * instead of storing it.
     */
    public static class getReasons extends AsyncTask<String, Void, Reason[]> {
        @Override
        protected Reason[] doInBackground(String... params) {
            try {
                JsonObject jsonObj = getJSONObjectFromURL("https://backend.example/api/feedback_reasons/" + params[0]);
                if (jsonObj != null) {
                    return new com.google.gson.Gson().fromJson(jsonObj.getAsJsonArray("feedback_reasons"), Reason[].class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getReasons: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Returns the first entry of the partner array. An empty array throws inside the try and
     * yields null, as every other failure does.
     */
    public static class getSingleTown extends AsyncTask<String, Void, Town> {
        @Override
        protected Town doInBackground(String... params) {
            try {
                JsonObject jsonObj = getJSONObjectFromURL("https://backend.example/api/towns/" + params[0]);
                if (jsonObj != null) {
                    return new com.google.gson.Gson().fromJson(jsonObj.getAsJsonArray("partner"), Town[].class)[0];
                }
            } catch (Exception e) {
                Log.d(TAG, "getSingleTowns: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Blocking counterpart of loadWasteSeparation. It returns the object instead of storing it.
     */
    public static class getWasteSeparation extends AsyncTask<String, Void, WasteSeparation> {
        @Override
        protected WasteSeparation doInBackground(String... params) {
            try {
                JsonObject jsonObj = getJSONObjectFromURL("https://backend.example/api/waste_separation/" + params[0]);
                if (jsonObj != null) {
                    return new com.google.gson.Gson().fromJson(jsonObj.getAsJsonObject("waste_separation"), WasteSeparation.class);
                }
            } catch (Exception e) {
                Log.d(TAG, "getWasteSeparation: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Input for getCalendarUpdate. townIndex picks the stored town through getTownDataForIndex,
     * and source is copied into the request body.
     */
    public static class CalendarUpdateParameter {
        public int townIndex;
        public String source;
    }
}
