/*
 * Part of the stand-in REST server (see StubServer): projects, lifecycle, settlement and agreements.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class ProjectsApi {
    private ProjectsApi() {}

    static void register(StubServer s) {
        Store store = s.store;
        s.on("GET", "api/v1/projects", req -> {
            JsonArray data = new JsonArray();
            for (JsonObject p : visibleProjects(store, req.user)) data.add(p.deepCopy());
            return StubServer.Reply.ok(null, data);
        });
    }

    /** The projects a user may see: all, or only those in a restricted user's allowed list. */
    public static List<JsonObject> visibleProjects(Store store, JsonObject user) {
        JsonArray allowed = AuthApi.allowedProjects(user);
        if (AuthApi.isAdmin(user) || allowed.size() == 0) return store.table("projects");
        return store.where("projects", p -> {
            for (JsonElement id : allowed) if (id.getAsInt() == p.get("id").getAsInt()) return true;
            return false;
        });
    }
}
