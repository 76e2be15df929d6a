// Backend stand-in, other apps area: the registry of third-party apps (filled by a test's own
// call, as the service's developer console would), their authorization codes and shared images.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static backend.Backend.answer;
import static backend.Backend.str;

public class OtherApps {
    private final Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
    /** code -> {appid, uid} */
    private final Map<String, String[]> codes = new LinkedHashMap<>();

    OtherApps(Backend backend) {
        // GET sns?grant_type=authorization_app&appid=...
        backend.onOpen("sns?authorization_app", (none, req) -> answer("data", app(str(req, "appid"))));
        backend.on("user_oauth2_code", (me, req) -> {
            String appid = str(req, "appid");
            app(appid);
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, new String[] {appid, me.id});
            return code;
        });
        backend.on("user_upload_image", (me, req) -> backend.storeImage(str(req, "image")));
    }

    /** Registers an app, as its developer does in the console. */
    public synchronized void registerApp(String appid, String name, String logo) {
        apps.put(appid, answer("name", name, "logo", logo));
    }

    /** The app and user a code was given for, or null. */
    public synchronized String[] code(String code) {
        return codes.get(code);
    }

    private synchronized Map<String, Object> app(String appid) {
        Map<String, Object> app = apps.get(appid);
        if (app == null) {
            throw new Backend.Refused(1, "应用不存在");
        }
        return app;
    }
}
