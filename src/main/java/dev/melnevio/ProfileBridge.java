/*
 * Exposes saved server profiles and per-profile UI settings as JSON, reading from ServerSettings
 * and checking reachability through StatusClient. list and settings always work on whichever
 * profile is active at call time, while status takes an explicit profile id.
 */
package dev.melnevio;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileBridge {
    static JSONObject list(Context context) throws Exception {
        JSONArray profiles = new JSONArray();
        String active = ServerSettings.activeId(context);
        for (ServerSettings.Profile profile : ServerSettings.profiles(context)) {
            boolean credentialError = true, paired = false;
            // credential_error ends up true only when ServerSettings.snapshot throws for this
            // profile, and in that case paired stays false.
            try {
                ServerSettings.Snapshot saved = ServerSettings.snapshot(context, profile.id);
                credentialError = false;
                paired = !saved.token.isEmpty();
            } catch (Exception ignored) {
            }
            profiles.put(new JSONObject()
                .put("id", profile.id)
                .put("name", profile.name)
                .put("url", profile.url)
                .put("paired", paired)
                .put("credential_error", credentialError)
                .put("active", active.equals(profile.id)));
        }
        return new JSONObject().put("profiles", profiles).put("active", active);
    }

    static JSONObject settings(Context context, JSONObject body) throws Exception {
        String active = ServerSettings.activeId(context);
        SharedPreferences preferences = context.getSharedPreferences(
            "profile_ui-" + active, Context.MODE_PRIVATE);
        if (body != null) {
            // Rejects a save aimed at a profile that is no longer active, so the settings cannot
            // land in another profile's file.
            if (!active.equals(body.getString("profile")))
                throw new Exception("服务器已切换，设置未保存");
            // BackupRules.ui runs before anything is written, so if it throws, the stored settings
            // stay unchanged.
            BackupRules.ui(body.getString("theme"), body.getInt("frequency"));
            if (!preferences.edit().putString("settings", body.toString()).commit())
                throw new Exception("设置保存失败");
        }
        // Returns the stored body, or an empty object when none exists, with "profile" overwritten
        // by the active id.
        return new JSONObject(preferences.getString("settings", "{}"))
            .put("profile", active);
    }

    static JSONObject status(Context context, String profile) throws Exception {
        ServerSettings.Snapshot snapshot = ServerSettings.snapshot(context, profile);
        JSONObject result = new JSONObject().put("id", profile);
        try {
            // Any request failure, including a response that is not a JSON object, reports online
            // false; a failure in snapshot above is not caught and propagates.
            new JSONObject(StatusClient.request(snapshot, "GET", "/api/status", ""));
            result.put("online", true);
        } catch (Exception ignored) {
            result.put("online", false);
        }
        return result;
    }
}
