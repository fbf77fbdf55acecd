/*
 * Stand-in for the DataOne collection API: a POST must carry the registered client_id/client_secret in
 * its query and a body {logtype, data:[{logtype, message:{dbname, tablename, ctime, keyvalue}}]};
 * the records (keyvalue parsed as JSON) are kept per table and answered with errcode 0, anything else
 * is refused with an errcode and description.
 */
package kd.bos.stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DataOneServer extends HttpStub {

    private final String path;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();

    public DataOneServer(String path, String clientId, String clientSecret) {
        this.path = path;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public List<JSONObject> records(String tableName) {
        return records.getOrDefault(tableName, new CopyOnWriteArrayList<>());
    }

    @Override
    protected void routes() {
        route(path, ex -> {
            Map<String, String> query = query(ex);
            if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))) {
                send(ex, 200, answer(401, "invalid client"));
                return;
            }
            JSONArray data = JSONObject.parseObject(body(ex)).getJSONArray("data");
            if (data == null || data.isEmpty()) {
                send(ex, 200, answer(400, "no data"));
                return;
            }
            for (Object o : data) {
                JSONObject message = ((JSONObject) o).getJSONObject("message");
                records.computeIfAbsent(message.getString("tablename"), k -> new CopyOnWriteArrayList<>())
                        .add(JSONObject.parseObject(message.getString("keyvalue")));
            }
            send(ex, 200, answer(0, "ok"));
        });
    }

    private static JSONObject answer(int code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }
}
