// Backend stand-in, settings area: the app's settings list, answered from this state: the help
// page's address (a plain page served here), whether a newer version than the one the app sends
// exists and its download address (the newest is the app's own until a test's own call publishes
// one, publishVersion), and the two withdrawal tips, which state Wallet's fee rule.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static backend.Backend.answer;
import static backend.Backend.str;

public class Settings {
    private final Backend backend;
    private String version, downUrl = "";

    Settings(Backend backend) {
        this.backend = backend;
        backend.files.put("help.html", ("<html><head><meta charset=\"utf-8\"><title>帮助</title></head><body><h1>帮助</h1>"
                + "<p>提现：" + Wallet.TIPS[0] + "，" + Wallet.TIPS[1] + "。</p></body></html>").getBytes(StandardCharsets.UTF_8));
        backend.on("user_set_info_list", (me, req) -> {
            List<Object> list = new ArrayList<>();
            list.add(set("help_url", "http://127.0.0.1:" + backend.port() + "/help.html"));
            list.add(set("is_new_version", version != null && later(version, str(req, "clientVersion")) ? "1" : "0"));
            list.add(set("down_url", downUrl));
            list.add(set("tixian1", Wallet.TIPS[0]));
            list.add(set("tixian2", Wallet.TIPS[1]));
            return list;
        });
    }

    /** Publishes a newer version of the app and its download address, as its developer does. */
    public void publishVersion(String version, String downUrl) {
        synchronized (backend) {
            this.version = version;
            this.downUrl = downUrl;
        }
    }

    private static Object set(String name, String value) {
        return answer("name", name, "value", value);
    }

    /** Whether version a is later than b, number by number ("1.10" after "1.9"). */
    static boolean later(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }
}
