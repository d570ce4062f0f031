// Stands in for the school server's track-the-van paths: the school's drivers, the driver each
// user follows, and each user's pick-up and drop points with their times. The van's position
// itself travels as a push on the driver's topic, not through this server.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class Tracker implements SchoolServer.Module {
    private final SchoolServer mServer;
    /** model/Driver: {name, mobile, license_number, vehicle_number}. */
    private final JsonArray mDrivers;
    /** Per user id, the mobile of the driver followed. */
    private final Map<String, String> mSelected = new HashMap<>();
    /** Per user id, model/PickDropModel as saved. */
    private final Map<String, JsonObject> mPickDrop = new HashMap<>();

    Tracker(SchoolServer server, Store store) {
        mServer = server;
        mDrivers = store.section("tracker").getAsJsonArray("drivers");
    }

    @Override
    public Object route(SchoolServer.Call c) {
        if (c.is("GET", "/api/v1/track-the-van/drivers")) {
            mServer.user(c);
            return mDrivers.deepCopy();
        } else if (c.is("POST", "/api/v1/track-the-van/select-driver")) {
            return select(mServer.user(c), c.json());
        } else if (c.is("GET", "/api/v1/track-the-van/pick-up-drop")) {
            JsonObject saved = mPickDrop.get(Store.str(mServer.user(c), "_id"));
            return saved == null ? JsonNull.INSTANCE : saved.deepCopy();
        } else if (c.is("POST", "/api/v1/track-the-van/pick-up-drop")) {
            return savePickDrop(mServer.user(c), c.json());
        }
        return null;
    }

    /** Follows the driver with this mobile; an empty mobile stops following. */
    private JsonElement select(JsonObject user, JsonObject body) {
        String mobile = Store.str(body, "driver_mobile").trim();
        if (mobile.isEmpty()) {
            mSelected.remove(Store.str(user, "_id"));
            return new JsonObject();
        }
        for (JsonObject driver : Store.objects(mDrivers)) {
            if (Store.str(driver, "mobile").equals(mobile)) {
                mSelected.put(Store.str(user, "_id"), mobile);
                return driver.deepCopy();
            }
        }
        throw new SchoolServer.ApiError(404, "No driver with mobile " + mobile);
    }

    /** {pick_up, drop}: at least one point chosen, and each chosen point with its time. */
    private JsonElement savePickDrop(JsonObject user, JsonObject body) {
        JsonObject saved = new JsonObject();
        for (String key : new String[]{"pick_up", "drop"}) {
            JsonObject point = body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : new JsonObject();
            if (Store.str(point, "lat").isEmpty() || Store.str(point, "lng").isEmpty()) {
                continue;
            }
            JsonObject time = point.has("time") && point.get("time").isJsonObject() ? point.getAsJsonObject("time") : null;
            if (time == null || !time.has("hours") || !time.has("minutes")
                    || time.get("hours").getAsInt() > 23 || time.get("minutes").getAsInt() > 59) {
                throw new SchoolServer.ApiError(400, "Please choose the " + key.replace('_', '-') + " time");
            }
            saved.add(key, point.deepCopy());
        }
        if (saved.size() == 0) {
            throw new SchoolServer.ApiError(400, "Please choose the pick-up or drop point");
        }
        mPickDrop.put(Store.str(user, "_id"), saved);
        return saved.deepCopy();
    }
}
