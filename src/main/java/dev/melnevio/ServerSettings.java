/*
 * Keeps the saved server profiles (id, name, canonical url) and the active profile id in private
 * preferences. A Snapshot pins one profile's endpoint and credential at the time it is taken;
 * current tells whether it still names the active profile, its url and its credential. Legacy
 * single-server data becomes the first profile.
 */
package dev.melnevio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerSettings {
    static final class Profile {
        final String id, name, url;

        Profile(String id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    static final class Snapshot {
        final String profile;
        final ServerEndpoint endpoint;
        final String token;

        Snapshot(String profile, ServerEndpoint endpoint, String token) {
            this.profile = profile;
            this.endpoint = endpoint;
            this.token = token;
        }
    }

    private static synchronized SharedPreferences prefs(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("servers", Context.MODE_PRIVATE);
        String legacy = context.getSharedPreferences("paired", Context.MODE_PRIVATE).getString("server", "");
        // The legacy single server becomes the first profile, taking its credential along.
        if (!prefs.contains("profiles") && !legacy.isEmpty()) {
            ServerEndpoint endpoint = ServerEndpoint.parse(legacy);
            String id = UUID.randomUUID().toString();
            SecretStore.migrate(context, id);
            write(prefs, List.of(new Profile(id, endpoint.host, endpoint.canonical)), id);
        }
        return prefs;
    }

    private static void write(SharedPreferences prefs, List<Profile> profiles, String active) throws Exception {
        JSONArray values = new JSONArray();
        for (Profile profile : profiles) {
            values.put(new JSONObject().put("id", profile.id).put("name", profile.name).put("url", profile.url));
        }
        if (!prefs.edit().putString("profiles", values.toString()).putString("active", active).commit())
            throw new Exception("保存服务器配置失败");
    }

    static String activeId(Context context) throws Exception {
        return prefs(context).getString("active", "");
    }

    static List<Profile> profiles(Context context) throws Exception {
        JSONArray values = new JSONArray(prefs(context).getString("profiles", "[]"));
        List<Profile> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.add(new Profile(value.getString("id"), value.getString("name"), value.getString("url")));
        }
        return result;
    }

    private static int index(List<Profile> profiles, String id) throws Exception {
        for (int index = 0; index < profiles.size(); index++) if (profiles.get(index).id.equals(id)) return index;
        throw new Exception("请先添加并选择服务器");
    }

    private static Profile profile(Context context, String id) throws Exception {
        List<Profile> profiles = profiles(context);
        return profiles.get(index(profiles, id));
    }

    static Snapshot snapshot(Context context) throws Exception {
        return snapshot(context, activeId(context));
    }

    /**
     * Throws when the profile is unknown or its credential cannot be decrypted.
     */
    static Snapshot snapshot(Context context, String id) throws Exception {
        Profile profile = profile(context, id);
        return new Snapshot(id, ServerEndpoint.parse(profile.url), SecretStore.read(context, id));
    }

    static boolean current(Context context, Snapshot snapshot) {
        try {
            return snapshot.profile.equals(activeId(context))
                    && profile(context, snapshot.profile).url.equals(snapshot.endpoint.canonical)
                    && SecretStore.read(context, snapshot.profile).equals(snapshot.token);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Adds a profile when id is empty, else edits that one; a changed url drops its credential.
     * The first profile saved becomes the active one.
     */
    static synchronized Profile save(Context context, String id, String name, String url) throws Exception {
        if (name == null || name.trim().isEmpty() || name.length() > 64) throw new IllegalArgumentException("服务器名称需为 1 到 64 个字符");
        String canonical = ServerEndpoint.parse(url).canonical;
        List<Profile> profiles = profiles(context);
        Profile saved = new Profile(id.isEmpty() ? UUID.randomUUID().toString() : id, name.trim(), canonical);
        int index = id.isEmpty() ? -1 : index(profiles, id);
        if (index < 0) {
            profiles.add(saved);
        } else {
            if (!profiles.get(index).url.equals(canonical)) SecretStore.clear(context, id);
            profiles.set(index, saved);
        }
        String active = activeId(context);
        write(prefs(context), profiles, active.isEmpty() ? saved.id : active);
        return saved;
    }

    static synchronized void activate(Context context, String id) throws Exception {
        profile(context, id);
        write(prefs(context), profiles(context), id);
    }

    /**
     * Refused while the transfer queue holds a record of this profile; its credential and page
     * settings go with it.
     */
    static synchronized void remove(Context context, String id, TransferStore transfers) throws Exception {
        List<Profile> profiles = profiles(context);
        int index = index(profiles, id);
        transfers.requireProfileEmpty(id);
        SecretStore.clear(context, id);
        context.getSharedPreferences("profile_ui-" + id, Context.MODE_PRIVATE).edit().clear().commit();
        profiles.remove(index);
        String active = activeId(context);
        write(prefs(context), profiles, !active.equals(id) ? active : profiles.isEmpty() ? "" : profiles.get(0).id);
    }
}
