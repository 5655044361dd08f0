/*
 * Installations are saved with no check of the application id header or of deviceType, both of
 * which Parse Server requires, and field values are stored with no schema or type checks.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The backend stand-in's share of Parse Server's REST API (see BackendServer) under /parse/: the
 * installation's create and update as Parse's Android SDK sends them (POST classes/_Installation,
 * PUT classes/_Installation/{objectId}), with the field operations it encodes (Delete, Add,
 * AddUnique, Remove, Increment, Batch). The installations are kept under data key
 * "installations", added as devices save theirs.
 */
class ParseApi {

    private static final String INSTALLATIONS = "/parse/classes/_Installation";

    private final BackendServer backend;

    ParseApi(BackendServer backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("POST", INSTALLATIONS, this::create);
        backend.routePrefix("PUT", INSTALLATIONS + "/", this::update);
    }

    private JSONArray installations() throws Exception {
        JSONArray array = backend.data.optJSONArray("installations");
        if (array == null) {
            array = new JSONArray();
            backend.data.put("installations", array);
        }
        return array;
    }

    private JSONObject find(String key, String value) throws Exception {
        JSONArray array = installations();
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key, null))) return array.getJSONObject(i);
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A new installation; one whose installationId is already stored is updated instead, as Parse Server does. */
    private BackendServer.Response create(BackendServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject installation = find("installationId", body.optString("installationId", null));
        if (installation != null) {
            apply(installation, body);
            return BackendServer.Response.ok(new JSONObject().put("objectId", installation.getString("objectId"))
                    .put("updatedAt", installation.getString("updatedAt")));
        }
        // The id here is the first ten characters of a UUID, hex digits with a hyphen in ninth
        // place, unlike Parse Server's ids of ten letters and digits.
        installation = new JSONObject().put("objectId", java.util.UUID.randomUUID().toString().substring(0, 10))
                .put("createdAt", now());
        apply(installation, body);
        installations().put(installation);
        return BackendServer.Response.json(201, new JSONObject().put("objectId", installation.getString("objectId"))
                .put("createdAt", installation.getString("createdAt")));
    }

    /** An update; an objectId this stand-in has not seen (it keeps no data between runs) is stored as new. */
    private BackendServer.Response update(BackendServer.Request req) throws Exception {
        String objectId = req.path.substring((INSTALLATIONS + "/").length());
        JSONObject body = req.json();
        JSONObject installation = find("objectId", objectId);
        if (installation == null) installation = find("installationId", body.optString("installationId", null));
        if (installation == null) {
            installation = new JSONObject().put("objectId", objectId).put("createdAt", now());
            installations().put(installation);
        }
        apply(installation, body);
        return BackendServer.Response.ok(new JSONObject().put("updatedAt", installation.getString("updatedAt")));
    }

    private void apply(JSONObject installation, JSONObject body) throws Exception {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            apply(installation, key, body.get(key));
        }
        installation.put("updatedAt", now());
        backend.log("Installation " + installation.optString("installationId") + " channels "
                + installation.optJSONArray("channels"));
    }

    private void apply(JSONObject installation, String key, Object value) throws Exception {
        JSONObject op = value instanceof JSONObject ? (JSONObject) value : null;
        if (op == null || !op.has("__op")) {
            installation.put(key, value);
            return;
        }
        JSONArray objects = op.optJSONArray("objects");
        switch (op.getString("__op")) {
            case "Delete":
                installation.remove(key);
                break;
            case "Increment":
                // A missing field, or one that does not read as a number, counts as 0 here, where
                // Parse Server refuses to increment a field that is not a number.
                installation.put(key, installation.optDouble(key, 0) + op.optDouble("amount"));
                break;
            case "Batch":
                for (int i = 0; i < op.getJSONArray("ops").length(); i++) {
                    apply(installation, key, op.getJSONArray("ops").get(i));
                }
                break;
            case "Add":
            case "AddUnique":
                JSONArray list = installation.optJSONArray(key);
                if (list == null) list = new JSONArray();
                for (int i = 0; objects != null && i < objects.length(); i++) {
                    if (op.getString("__op").equals("Add") || !contains(list, objects.get(i))) list.put(objects.get(i));
                }
                installation.put(key, list);
                break;
            case "Remove":
                JSONArray kept = new JSONArray();
                JSONArray old = installation.optJSONArray(key);
                for (int i = 0; old != null && i < old.length(); i++) {
                    if (objects == null || !contains(objects, old.get(i))) kept.put(old.get(i));
                }
                installation.put(key, kept);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        }
        return false;
    }
}
