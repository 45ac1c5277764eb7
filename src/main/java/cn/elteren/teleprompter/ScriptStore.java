/*
 * Keeps all scripts as one JSON array string in private SharedPreferences and rewrites that string
 * on every change. save and delete each read the whole list through all(), edit it in memory and
 * write it back with a synchronous commit, so read and write failures reach the caller as
 * IllegalStateException. all() returns scripts sorted newest first.
 */
package cn.elteren.teleprompter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScriptStore {
    static final class Script {
        /**
         * updated holds milliseconds since the epoch, used only to order the list.
         */
        String id, title, body; long updated;
        Script(String id, String title, String body, long updated) { this.id = id; this.title = title; this.body = body; this.updated = updated; }
    }

    private final SharedPreferences prefs;

    ScriptStore(Context context) { prefs = context.getSharedPreferences("scripts", Context.MODE_PRIVATE); }

    List<Script> all() {
        ArrayList<Script> list = new ArrayList<>();
        // Corrupt data throws instead of being read as an empty list, so a
        // later save cannot overwrite the stored scripts.
        try {
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new Script(o.getString("id"), o.getString("title"), o.getString("body"), o.getLong("updated")));
            }
        } catch (JSONException error) {
            throw new IllegalStateException("稿件数据读取失败，请保留应用数据", error);
        }
        list.sort((a, b) -> Long.compare(b.updated, a.updated));
        return list;
    }

    Script save(String id, String title, String body) {
        List<Script> list = all();
        // A null id creates a script with a random UUID; an existing id is removed and re-added at
        // the front with a fresh timestamp, and a blank title gets a default.
        String key = id == null ? UUID.randomUUID().toString() : id;
        list.removeIf(item -> item.id.equals(key));
        Script script = new Script(key, title.trim().isEmpty() ? "未命名脚本" : title.trim(), body, System.currentTimeMillis());
        list.add(0, script);
        write(list);
        return script;
    }

    void delete(String id) {
        List<Script> list = all();
        list.removeIf(item -> item.id.equals(id));
        write(list);
    }

    private void write(List<Script> list) {
        JSONArray array = new JSONArray();
        try {
            for (Script item : list) {
                JSONObject o = new JSONObject();
                o.put("id", item.id); o.put("title", item.title); o.put("body", item.body); o.put("updated", item.updated);
                array.put(o);
            }
        } catch (JSONException error) { throw new IllegalStateException(error); }
        // Fail if the data could not be committed.
        if (!prefs.edit().putString("items", array.toString()).commit()) throw new IllegalStateException("保存失败，请检查手机存储空间");
    }

    void ensureDemo() {
        // The flag stays true after seeding, so deleting the demo script does not bring it back.
        if (prefs.getBoolean("initialized", false)) return;
        save(null, "第一次跟读测试", "这是一次离线提词测试。\n我说快一点，文字就跟着往前走。\n我停下来想一想，文字也应该停下来。\n接下来，打开手机原生相机，开始录像。\n一边看着镜头，一边自然地把这段话读完。\n最后检查视频里有没有声音，提词有没有跟上。\n现在，测试结束了。");
        prefs.edit().putBoolean("initialized", true).apply();
    }
}
