/*
 * Base class for the network managers. It builds one OkHttpClient with a header interceptor and a
 * logging interceptor, and one Gson that reads and writes Date values as UTC timestamp strings.
 * Subclasses call executeListRequest, which sends a request asynchronously, unwraps the server's
 * HttpResponse envelope, optionally descends into a named root node, and converts the data into a
 * list of the requested class. executeObjectRequest builds on it and accepts only a list of
 * exactly one element. Results and errors reach the caller's callback on OkHttp's callback thread,
 * and MuseNetworkCode separates local, server and parsing failures.
 */
package com.ixnelin.muse.managers;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.network.ConfigureHeadersInterceptor;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.network.LoggingInterceptor;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BaseManager {
    public static final String LOG_TAG = "MS:BaseManager";

    protected Gson gson;
    protected OkHttpClient httpClient;

    /**
     * Both constructors call this after gson is set, so each manager instance gets its own client;
     * interceptors run in the order added, with headers before logging.
     */
    protected void init() {
        httpClient = new OkHttpClient();
        httpClient.interceptors().add(new ConfigureHeadersInterceptor(MuseApplication.globalAppContext()));
        httpClient.interceptors().add(new LoggingInterceptor());
    }

    public BaseManager() {
        // 'T' and 'Z' are quoted, so both are matched as literal text. The trailing 'Z' marks the
        // server's times as UTC, so they are read and written in UTC.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // nullSafe() writes JSON null for a null Date and returns null when it reads a null, so
        // write and read below never receive null.
        gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                // SimpleDateFormat is not thread-safe, and this one instance serves every call
                // through this Gson, so each use locks on it.
                synchronized (dateFormat) {
                    out.value(dateFormat.format(value));
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                synchronized (dateFormat) {
                    try {
                        return dateFormat.parse(in.nextString());
                    } catch (ParseException e) {
                        // JsonSyntaxException is a JsonParseException, so executeListRequest
                        // reports an unparsable date as UNEXPECTED_RESPONSE.
                        throw new JsonSyntaxException(e);
                    }
                }
            }
        }.nullSafe()).create();

        this.init();
    }

    /**
     * Uses the caller's Gson instead, so Date fields follow whatever adapters that Gson has.
     */
    public BaseManager(Gson gson) {
        this.gson = gson;

        this.init();
    }

    /**
     * Worked cases: data {"categories":[{..},{..}]} with dataNodeName "categories" gives a list of
     * two; data {"id":1} without that key gives a list of one; data that is null, a string or a
     * number gives onSuccess(null).
     */
    protected <T> void executeListRequest(String method, String urlString, RequestBody body, final String dataNodeName, final Class<T> listObjClass, final MuseManagerCallback<T> callback) {
        Request request = new Request.Builder()
                .method(method, body)
                .url(urlString)
                .build();


        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Connection-level failures carry server code 0 and no envelope.
                callback.onFailure(MuseNetworkCode.LOCAL_NETWORK_GENERAL_ERROR, 0, null, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // fetch results
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it.
                    String body = response.body().string();

                    // A body that is not the expected JSON is reported as an unexpected response.
                    try {
                        HttpResponse httpResponse = gson.fromJson(body, HttpResponse.class);
                        Object data = httpResponse.response.data;


                        // An error object that has a message key means a server failure even on a
                        // 2xx status; the parsed envelope is passed on so the caller can read it.
                        if (httpResponse.response.error.containsKey("message")) {
                            callback.onFailure(MuseNetworkCode.SERVER_ERROR, response.code(), httpResponse, null);

                        } else {
                            // Only one level is unwrapped, and only when the key exists; otherwise
                            // the map itself is treated as the single object.
                            if (data instanceof Map) {
                                Map dataMap = (Map)data;

                                // is this a map with a root node that needs to be extracted?
                                if (dataMap.containsKey(dataNodeName)) {
                                    data = dataMap.get(dataNodeName);
                                }
                            }

                            if (data instanceof Map) {
                                Map dataObj = (Map)data;

                                // Writing the generic map back to JSON and parsing it again
                                // converts it to listObjClass with this Gson, including its Date
                                // adapter.
                                String json = gson.toJson(dataObj);
                                T obj = gson.fromJson(json, listObjClass);

                                List<T> outList = new ArrayList<T>();
                                outList.add(obj);

                                callback.onSuccess(outList);
                            } else if (data instanceof List) {
                                List<T> outList = new ArrayList<T>();

                                // Every array element is taken to be a JSON object; any other
                                // element is reported as an unexpected response.
                                List<Map<String, Object>> objectList = (List<Map<String, Object>>)data;
                                for (Map dataObj : objectList) {
                                    String json = gson.toJson(dataObj);
                                    T obj = gson.fromJson(json, listObjClass);

                                    outList.add(obj);
                                }

                                callback.onSuccess(outList);
                            } else {
                                // Null, string or number data reaches the callback as a null list,
                                // not an empty one.
                                callback.onSuccess(null);
                            }
                        }
                    } catch (JsonParseException | ClassCastException e) {
                        // Parsing failures carry the HTTP code but no envelope.
                        callback.onFailure(MuseNetworkCode.UNEXPECTED_RESPONSE, response.code(), null, e);
                    }

                } else {
                    // Non-2xx statuses are reported without reading the body.
                    callback.onFailure(MuseNetworkCode.SERVER_ERROR, response.code(), null, null);
                }
            }
        });
    }

    /**
     * A list holding one Source succeeds with that Source; a null list, an empty list or two
     * elements each give UNEXPECTED_RESPONSE with server code 0.
     */
    protected <T> void executeObjectRequest(String method, String urlString, RequestBody body, final String dataNodeName, final Class<T> objClass, final MuseManagerObjectCallback<T> callback) {
        executeListRequest(method, urlString, body, dataNodeName, objClass, new MuseManagerCallback<T>() {
            @Override
            public void onSuccess(List<T> results) {
                if (results != null && results.size() == 1) {

                    if (callback != null) {
                        callback.onSuccess(results.get(0));
                    }

                } else if (callback != null) {
                    callback.onFailure(MuseNetworkCode.UNEXPECTED_RESPONSE, 0, null, null);
                }
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e) {
                // Failures are passed through unchanged.
                callback.onFailure(museNetworkCode, serverCode, response, e);
            }
        });

    }

    /**
     * In the shown code, onBegin is called before the work starts and onCompletion is called once
     * with the outcome.
     */
    public interface MuseSyncCallback {
        public void onBegin();
        public void onCompletion(Boolean success, Exception e);
    }

    public interface MuseManagerCallback<T> {
        public void onSuccess(List<T> results);
        public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e);
    }

    public interface MuseManagerObjectCallback<T> {
        public void onSuccess(T result);
        public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception e);
    }
}
