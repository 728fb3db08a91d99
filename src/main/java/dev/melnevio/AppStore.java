/*
 * The page's app shortcuts, kept as a JSON array in private preferences.
 */
package dev.melnevio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the page's app shortcuts as one JSON array string under the key "apps" in private
 * preferences. json turns entries into that array, which both save and the bridge's apps call use,
 * and load parses it back into entries.
 */
final class AppStore {
    static final class Entry {
        final String name, url;
        final boolean inline;

        Entry(String name, String url, boolean inline) {
            this.name = name;
            this.url = url;
            this.inline = inline;
        }
    }

    private final SharedPreferences preferences;

    AppStore(Context context) { preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE); }

    List<Entry> load() throws Exception {
        // With nothing saved yet, the default "[]" makes load return an empty list. An object
        // lacking name, url or inline makes getString or getBoolean throw, and then the whole load
        // fails.
        JSONArray values = new JSONArray(preferences.getString("apps", "[]"));
        List<Entry> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.add(new Entry(value.getString("name"), value.getString("url"), value.getBoolean("inline")));
        }
        return result;
    }

    static JSONArray json(List<Entry> entries) throws Exception {
        JSONArray values = new JSONArray();
        for (Entry entry : entries) {
            values.put(new JSONObject().put("name", entry.name).put("url", entry.url).put("inline", entry.inline));
        }
        return values;
    }

    void save(List<Entry> entries) throws Exception {
        // commit writes synchronously and returns false when the write fails; that false becomes
        // an exception, which the bridge reports to the page.
        if (!preferences.edit().putString("apps", json(entries).toString()).commit()) throw new Exception("保存应用入口失败");
    }
}
