/*
 * Stand-in for the download service (Xunlei remote download, homecloud.yuancheng.xunlei.com) the
 * toolbox's offline space uses, over its own state (started from data/xunlei.json, kept in memory):
 * checkbind?account (is the Mi account bound to a Xunlei account; its token), userinfo?token,
 * tasklist?token / bttasklist?token&taskid (the offline tasks, a BT task's files), bind?token&boxname&key
 * (binds the device with that activation code), listPeer?token (bound devices), boxSpace?token&pid,
 * spacelist?token&pid&paths, urlResolve?token&pid&url, createTask?token&pid&path&url&name&size (kept in the
 * device's task list, its space taken); peer?key (the device's binding, asked by the TV's downloader).
 * Answers {"rtn":0,"data":...}; rtn 4 for an unknown token. The authorisation page (HTTPS
 * open-api-auth.xunlei.com/platform?m=BindOauth, cookie userId = the Mi account) binds the account
 * and calls the page's bridge BindCallback.onResult with {"token":...}.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class XunleiCloud {
    /** The state: accounts (Mi account -> {token, userid, nickname}), tasks, peers. */
    public static JSONObject state;

    interface Op {
        Object answer(Map<String, String> q, JSONObject user) throws Exception;
    }

    /** Back to the state of data/xunlei.json (for tests). */
    public static synchronized void reset() throws IOException {
        try {
            state = new JSONObject(CloudStandIn.data("xunlei.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void register(HttpServer http) throws IOException {
        reset();
        op(http, "checkbind", false, (q, u) -> {
            JSONObject account = state.getJSONObject("accounts").optJSONObject(q.getOrDefault("account", ""));
            return account == null ? new JSONObject().put("bound", false)
                    : new JSONObject().put("bound", true).put("token", account.getString("token"));
        });
        op(http, "userinfo", true, (q, u) -> new JSONObject().put("userid", u.getString("userid"))
                .put("nickname", u.getString("nickname")).put("vip", true));
        op(http, "tasklist", true, (q, u) -> page(state.getJSONArray("tasks")));
        op(http, "bttasklist", true, (q, u) -> {
            JSONObject task = find(state.getJSONArray("tasks"), "taskid", q.get("taskid"));
            return task == null ? 2 : page(task.getJSONArray("files"));
        });
        op(http, "bind", true, (q, u) -> {
            JSONObject peer = find(state.getJSONArray("peers"), "code", q.get("key"));
            if (peer == null) return 2;
            peer.put("userid", u.getString("userid")).put("name", q.getOrDefault("boxname", ""));
            CloudStandIn.log("xunlei: bound " + peer.getString("pid") + " to " + u.getString("userid"));
            return new JSONObject();
        });
        op(http, "listPeer", true, (q, u) -> {
            JSONArray peers = new JSONArray();
            JSONArray all = state.getJSONArray("peers");
            for (int i = 0; i < all.length(); i++) {
                if (u.getString("userid").equals(all.getJSONObject(i).optString("userid"))) peers.put(all.getJSONObject(i));
            }
            return new JSONObject().put("peers", peers);
        });
        op(http, "boxSpace", true, (q, u) -> {
            JSONObject peer = peer(q, u);
            return peer == null ? 3 : new JSONObject().put("default_path", peer.getString("default_path"));
        });
        op(http, "spacelist", true, (q, u) -> {
            JSONObject peer = peer(q, u);
            if (peer == null) return 3;
            JSONArray spaces = new JSONArray();
            for (String path : q.getOrDefault("paths", "").split(",")) {
                if (peer.getJSONObject("spaces").has(path)) {
                    spaces.put(new JSONObject().put("path", path).put("remain", peer.getJSONObject("spaces").getLong(path)));
                }
            }
            return new JSONObject().put("spaces", spaces);
        });
        op(http, "urlResolve", true, (q, u) -> {
            JSONObject task = byUrl(state.getJSONArray("tasks"), q.get("url"));
            return task == null ? 1001 : new JSONObject().put("cid", "cid-" + task.getString("taskid"))
                    .put("mc", "mc-" + task.getString("taskid")).put("name", task.getString("name")).put("size", task.getLong("size"));
        });
        op(http, "createTask", true, (q, u) -> {
            JSONObject peer = peer(q, u);
            if (peer == null) return 3;
            JSONObject spaces = peer.getJSONObject("spaces");
            String path = q.getOrDefault("path", "");
            long size = Long.parseLong(q.getOrDefault("size", "0"));
            String root = path.indexOf('/') > 0 ? path.substring(0, path.indexOf('/') + 1) : path;
            if (!spaces.has(root) || spaces.getLong(root) < size) return 5;
            spaces.put(root, spaces.getLong(root) - size);
            JSONObject task = new JSONObject().put("name", q.get("name")).put("url", q.get("url")).put("path", path).put("size", size);
            if (!peer.has("created")) peer.put("created", new JSONArray());
            peer.getJSONArray("created").put(task);
            CloudStandIn.log("xunlei: task " + q.get("name") + " created on " + peer.getString("pid") + " in " + path);
            return new JSONObject();
        });
        op(http, "peer", false, (q, u) -> {
            JSONObject peer = find(state.getJSONArray("peers"), "code", q.get("key"));
            return peer == null ? 2 : new JSONObject().put("bound", peer.has("userid")).put("userid", peer.optString("userid", null));
        });
        CloudTls.route("/platform", XunleiCloud::authorize);
    }

    private static void op(HttpServer http, String name, boolean needsToken, Op op) {
        CloudStandIn.route(http, "/" + name, ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            Object answer;
            synchronized (XunleiCloud.class) {
                JSONObject user = user(q.get("token"));
                try {
                    answer = needsToken && user == null ? 4 : op.answer(q, user);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            try {
                JSONObject reply = answer instanceof Integer ? new JSONObject().put("rtn", answer)
                        : new JSONObject().put("rtn", 0).put("data", answer);
                CloudStandIn.json(ex, reply.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static JSONObject user(String token) {
        JSONObject accounts = state.optJSONObject("accounts");
        for (java.util.Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            JSONObject account = accounts.optJSONObject(it.next());
            if (account.optString("token").equals(token)) return account;
        }
        return null;
    }

    private static JSONObject peer(Map<String, String> q, JSONObject user) throws JSONException {
        JSONObject peer = find(state.getJSONArray("peers"), "pid", q.get("pid"));
        return peer != null && user.getString("userid").equals(peer.optString("userid")) ? peer : null;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject byUrl(JSONArray tasks, String url) throws JSONException {
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            if (!t.optString("lixian_url").isEmpty() && t.getString("lixian_url").equals(url)) return t;
            JSONObject file = t.has("files") ? byUrl(t.getJSONArray("files"), url) : null;
            if (file != null) return file;
        }
        return null;
    }

    private static JSONObject page(JSONArray tasks) throws JSONException {
        return new JSONObject().put("total", tasks.length()).put("tasks", tasks);
    }

    /** The bind page: binds the Mi account of the cookie to a Xunlei account and hands the token to the page's bridge. */
    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = CloudStandIn.query(ex);
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String account = cookie.replaceAll(".*userId=([^;]*).*", "$1");
        if (!"BindOauth".equals(q.get("m")) || !cookie.contains("userId=")) {
            CloudStandIn.reply(ex, 400, "text/html", "<html><body>not signed in</body></html>");
            return;
        }
        String token;
        try {
        synchronized (XunleiCloud.class) {
            JSONObject accounts = state.getJSONObject("accounts");
            if (!accounts.has(account)) {
                int n = accounts.length() + 1;
                accounts.put(account, new JSONObject().put("token", "xltoken-" + n).put("userid", "xl-100" + n)
                        .put("nickname", "迅雷用户" + n));
                CloudStandIn.log("xunlei: " + account + " bound to xl-100" + n);
            }
            token = accounts.getJSONObject(account).getString("token");
        }
        CloudStandIn.reply(ex, 200, "text/html; charset=utf-8", "<html><body><script>BindCallback.onResult('"
                + new JSONObject().put("token", token) + "');</script></body></html>");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
