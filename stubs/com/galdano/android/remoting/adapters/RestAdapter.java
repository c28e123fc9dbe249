/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the contract's routes over OkHttp. The URL is the root given at construction plus the
 * route's pattern, its ":name" tokens filled from the parameters. GET sends the parameters not
 * used in the path as query parameters (maps and lists as JSON text); POST, PUT and PATCH send all
 * parameters as a JSON body; DELETE sends neither. Every header set with addHeader goes with each
 * request. Replies and failures reach the callback on the main thread: a 2xx body as text, a
 * network failure as OkHttp's IOException, any other status as the registered error class filled
 * from the body's "error" object.
 */
public class RestAdapter extends Adapter {

    private static final String TAG = "RestAdapter";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Pattern TOKEN = Pattern.compile(":(\\w+)");

    public enum ParameterEncoding { JSON }

    /**
     * Base of the errors made from non-2xx replies.
     */
    public static class Error extends Exception {
        public Error() {
        }

        public Error(String message, IOException cause) {
            super(message, cause);
        }
    }

    public static class UnauthorizedException extends Exception {
    }

    private final Context context;
    private final String url;
    private final OkHttpClient client;
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final RestContract contract = new RestContract();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Class<? extends Error> errorClass;
    private boolean loggingEnabled;

    public RestAdapter(Context context, String url) {
        this.context = context;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.client = createClient(context);
    }

    /**
     * The client used for every call; subclasses may add to it.
     */
    public OkHttpClient createClient(Context context) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Sends the header with every later request; a null value stops sending it.
     */
    public void addHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void registerErrorClass(Class<? extends Error> errorClass) {
        this.errorClass = errorClass;
    }

    protected RestContract getContract() {
        return contract;
    }

    @Override
    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters, Callback callback) {
        invoke(method, parameters, callback);
    }

    @Override
    public void invokeInstanceMethod(String method, Map<String, ? extends Object> constructorParameters,
                                     Map<String, ? extends Object> parameters, Callback callback) {
        HashMap<String, Object> all = new HashMap<>();
        if (constructorParameters != null) {
            all.putAll(constructorParameters);
        }
        if (parameters != null) {
            all.putAll(parameters);
        }
        invoke(method, all, callback);
    }

    private void invoke(String method, Map<String, ? extends Object> parameters, Callback callback) {
        String verb = contract.getVerbForMethod(method).toUpperCase();
        String pattern = contract.getPatternForMethod(method);
        int query = pattern.indexOf('?');
        HashMap<String, Object> unused = new HashMap<>();
        if (parameters != null) {
            unused.putAll(parameters);
        }
        StringBuilder path = new StringBuilder();
        Matcher m = TOKEN.matcher(pattern);
        int last = 0;
        while (m.find()) {
            String name = m.group(1);
            if (parameters == null || !parameters.containsKey(name)) {
                continue;
            }
            path.append(literal(pattern.substring(last, m.start()), query >= 0 && last > query));
            path.append(encode(String.valueOf(parameters.get(name)), ""));
            unused.remove(name);
            last = m.end();
        }
        path.append(literal(pattern.substring(last), query >= 0 && last > query));
        Map<String, ? extends Object> sent = "GET".equals(verb) ? unused
                : hasBody(verb) ? (parameters != null ? parameters : unused) : null;
        request(Uri.parse(url + (pattern.startsWith("/") ? "" : "/") + path), verb, sent, ParameterEncoding.JSON,
                new CallbackHandler(callback));
    }

    /**
     * Pattern text: as it is in the path; in the query everything but "=" and "&" is
     * percent-encoded (e.g. the braces and quotes of a literal filter).
     */
    private static String literal(String text, boolean inQuery) {
        int q = inQuery ? 0 : text.indexOf('?');
        if (q < 0) {
            return text;
        }
        if (!inQuery) {
            return text.substring(0, q + 1) + encode(text.substring(q + 1), "=&");
        }
        return encode(text, "=&");
    }

    private static String encode(String text, String keep) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : text.getBytes("UTF-8")) {
                char c = (char) (b & 0xff);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || "-_.~".indexOf(c) >= 0 || (c < 128 && keep.indexOf(c) >= 0)) {
                    sb.append(c);
                } else {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasBody(String verb) {
        return "POST".equals(verb) || "PUT".equals(verb) || "PATCH".equals(verb);
    }

    /**
     * Sends one request to an absolute URL: for GET (and DELETE) the parameters are appended as
     * query parameters, otherwise they form the JSON body.
     */
    public void request(Uri uri, String verb, Map<String, ? extends Object> parameters, ParameterEncoding encoding,
                        CallbackHandler handler) {
        verb = verb.toUpperCase();
        StringBuilder target = new StringBuilder(uri.toString());
        RequestBody body = null;
        Request request;
        try {
            if (hasBody(verb)) {
                body = RequestBody.create(JSON, JsonUtil.toJson(parameters != null ? parameters : new HashMap<String, Object>()).toString());
            } else if (parameters != null) {
                char separator = target.indexOf("?") >= 0 ? '&' : '?';
                for (Map.Entry<String, ? extends Object> e : parameters.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    Object value = e.getValue() instanceof String || e.getValue() instanceof Number
                            || e.getValue() instanceof Boolean ? e.getValue() : JsonUtil.toJson(e.getValue());
                    target.append(separator).append(encode(e.getKey(), "")).append('=').append(encode(String.valueOf(value), ""));
                    separator = '&';
                }
            }
            Request.Builder builder = new Request.Builder().url(target.toString()).method(verb, body)
                    .header("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            request = builder.build();
        } catch (JSONException | IllegalArgumentException e) {
            handler.deliver(null, e);
            return;
        }
        if (loggingEnabled) {
            Log.d(TAG, verb + " " + target);
        }
        client.newCall(request).enqueue(handler);
    }

    /**
     * Hands OkHttp's outcome to an Adapter.Callback on the main thread.
     */
    public class CallbackHandler implements okhttp3.Callback {

        private final Callback callback;

        public CallbackHandler(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            deliver(null, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            String body;
            try (ResponseBody responseBody = response.body()) {
                body = responseBody != null ? responseBody.string() : "";
            } catch (IOException e) {
                deliver(null, e);
                return;
            }
            if (loggingEnabled) {
                Log.d(TAG, response.code() + " " + body);
            }
            deliver(response.isSuccessful() ? body : null,
                    response.isSuccessful() ? null : createError(response.code(), response.message(), body));
        }

        void deliver(final String body, final Throwable error) {
            mainHandler.post(() -> {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(body);
                }
            });
        }
    }

    /**
     * The registered error class (or Error) filled from the body's "error" object, with
     * statusCode set from the HTTP status when the body has none.
     */
    private Throwable createError(int status, String reason, String body) {
        HashMap<String, Object> fields = new HashMap<>();
        try {
            Object json = new JSONTokener(body).nextValue();
            if (json instanceof JSONObject && ((JSONObject) json).optJSONObject("error") != null) {
                fields.putAll(JsonUtil.fromJson(((JSONObject) json).optJSONObject("error")));
            }
        } catch (JSONException e) {
            // not JSON: the status and text alone describe the error
        }
        if (fields.get("statusCode") == null) {
            fields.put("statusCode", status);
        }
        if (fields.get("message") == null) {
            fields.put("message", body.length() > 0 ? body : reason);
        }
        try {
            Error error = errorClass != null ? BeanUtil.newInstance(errorClass)
                    : new Error("HTTP " + status + " " + fields.get("message"), null);
            BeanUtil.setProperties(error, fields, true);
            return error;
        } catch (RuntimeException e) {
            return e;
        }
    }
}
