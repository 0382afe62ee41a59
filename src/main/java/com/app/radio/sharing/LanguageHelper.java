/*
 * The first call reads the whole countries.json asset, turns each JSON object into a Language and
 * caches the list in a static field; every later call returns that cached list. The method is
 * synchronized, so concurrent first calls do not build two lists.
 */
package com.app.radio.sharing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The selectable countries, read once from assets/countries.json. The same list instance is
 * returned on every call, so its entries can be compared by reference.
 */
public class LanguageHelper {

    /**
     * Stays null until a load succeeds.
     */
    private static ArrayList<Language> languages;

    public static synchronized ArrayList<Language> languages(Context context) {
        if (languages == null) {
            ArrayList<Language> list = new ArrayList<>();
            try (InputStream input = context.getAssets().open("countries.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at the end of the stream; each chunk is appended in order.
                while ((read = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // getString throws JSONException when a key is missing, which becomes the
                    // IllegalStateException below.
                    list.add(new Language(item.getString("code"), item.getString("name"),
                            item.getString("nativeName"), item.getString("path")));
                }
            } catch (IOException | JSONException e) {
                // A failed load leaves the cache null, so the next call reads the file again.
                throw new IllegalStateException("countries.json cannot be read", e);
            }
            // Assigned only after the whole file has parsed, so a partial list is never cached.
            languages = list;
        }
        return languages;
    }
}
