/*
 * Holds the app-wide static helpers: the translation download, null checks for text and resource
 * ids, and analytics logging. getTranslation fetches on OkHttp's callback thread and hands the
 * body to storeTranslations, which writes every language in one preferences commit. The sticky
 * EventGotTranslations then reaches subscribers whether they register before or after the
 * response.
 */
package com.peldafen.passenger.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Translation;
import com.peldafen.passenger.events.EventGotTranslations;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Fetches the translation document of this app's project and stores one Translation per
     * language in the "translations" preferences, where ManagerTranslations reads them. The
     * document is {"<language>": {"<key>": "<text>", ...}, ...}. Keys are stored lower-cased,
     * because lookups use the lower-cased key. The "default" entry is the document's own "default"
     * language, else "en", else the first language. The call is asynchronous; when it ends,
     * success or not, a sticky EventGotTranslations is posted so the splash can go on.
     */
    public static void getTranslation(Context context, OkHttpClient client) {
        // Only the application context is kept by the callback, which runs after the request and
        // possibly after the caller is gone.
        final Context appContext = context.getApplicationContext();
        // The localisation.url system property can replace the built-in URL; COMPANY_ID fills its
        // format placeholder.
        String url = String.format(System.getProperty("localisation.url", BuildConfig.LOCALISATION_URL), BuildConfig.COMPANY_ID);
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getTranslation: " + e);
                EventBus.getDefault().postSticky(new EventGotTranslations(false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = false;
                try {
                    // A non-2xx reply or a missing body stores nothing and reports false, like a
                    // network failure.
                    if (response.isSuccessful() && response.body() != null) {
                        storeTranslations(appContext, response.body().string());
                        success = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getTranslation: " + e);
                } finally {
                    // Closing in finally releases the connection even when reading or parsing
                    // throws.
                    response.close();
                }
                // Posted after the commit in storeTranslations, so a listener reading the
                // preferences on this event finds them written.
                EventBus.getDefault().postSticky(new EventGotTranslations(success));
            }
        });
    }

    /**
     * Every language goes into the same editor, which is committed once at the end, so an
     * exception during parsing leaves no language stored.
     */
    private static void storeTranslations(Context context, String body) {
        JsonObject document = JsonParser.parseString(body).getAsJsonObject();
        Gson gson = new Gson();
        SharedPreferences.Editor editor = context.getSharedPreferences("translations", Context.MODE_PRIVATE).edit();
        String defaultLanguage = null;
        for (Map.Entry<String, JsonElement> language : document.entrySet()) {
            if (!language.getValue().isJsonObject()) {
                continue;
            }
            String code = language.getKey().toLowerCase(Locale.ROOT);
            Translation translation = new Translation();
            for (Map.Entry<String, JsonElement> text : language.getValue().getAsJsonObject().entrySet()) {
                // JSON nulls are skipped; any other value goes through getAsString, which throws
                // for a nested object or array and so leaves the whole document unstored.
                if (!text.getValue().isJsonNull()) {
                    translation.put(text.getKey().toLowerCase(Locale.ROOT), text.getValue().getAsString());
                }
            }
            String json = gson.toJson(translation);
            editor.putString(code, json);
            // JsonObject keeps document order. E.g. with languages nl, en, de: nl is taken first,
            // en replaces it, and de does not. With nl, default, en, the "default" entry wins and
            // en no longer replaces it.
            if (defaultLanguage == null || "default".equals(code) || ("en".equals(code) && !"default".equals(defaultLanguage))) {
                defaultLanguage = code;
                editor.putString("default", json);
            }
        }
        // commit writes synchronously on this callback thread, so the data is on disk before the
        // event is posted.
        editor.commit();
    }

    /**
     * True for null, for empty text and for the text "null" (UserManager gives "null" for a
     * missing user id).
     */
    public static boolean isNull(Object object) {
        // E.g. null, "" and "null" give true; "0" or any object that is not text gives false.
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            String text = object.toString();
            return text.isEmpty() || "null".equals(text);
        }
        return false;
    }

    /**
     * For resource ids: getIdentifier gives 0 for a name it does not know.
     */
    public static boolean isNull(int value) {
        return value == 0;
    }

    public static void logFireBaseEvent(String name, Bundle params) {
        // Uses the application instance, so callers need no context.
        FirebaseAnalytics.getInstance(Application.getSharedInstance()).logEvent(name, params);
    }
}
