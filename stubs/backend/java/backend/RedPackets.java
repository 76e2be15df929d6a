// Backend stand-in, red-packet area: packets paid from the sender's balance, private (toType 2, for
// toId) or for the members of group toId (toType 1), optionally for one member (toUid); 拼手气
// (type 2) splits the total at random, 普通 (type 1) gives count shares of money each. After 24 hours
// (Backend.clock) a packet expires and its remainder goes back to the sender.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static backend.Backend.answer;
import static backend.Backend.money;
import static backend.Backend.str;

class RedPackets {
    static final long DAY = 24L * 3600 * 1000;

    private static class Claim {
        Backend.User user;
        long cents, time;
    }

    private static class Packet {
        String id, toId, toUid, message;
        Backend.User sender;
        int type, toType, count;
        long total, time;
        boolean expired;
        final List<Long> shares = new ArrayList<>();
        final List<Claim> claims = new ArrayList<>();
    }

    private final Backend backend;
    private final Map<String, Packet> packets = new LinkedHashMap<>();
    private final Random random = new Random();

    RedPackets(Backend backend) {
        this.backend = backend;
        backend.wallet.on("redpackage_fa", this::send);
        backend.wallet.on("redpackage_status", (me, req) -> {
            Packet p = packet(req);
            return answer("redPackage", info(p), "data", claims(p));
        });
        backend.wallet.on("redpackage_chai", this::claim);
        backend.wallet.on("trade_redpackage_in", (me, req) -> records(me, req, true));
        backend.wallet.on("trade_redpackage_out", (me, req) -> records(me, req, false));
    }

    /** Settles the packets that are 24 hours old and not all taken: the remainder back to the sender. */
    void expire() {
        for (Packet p : packets.values()) {
            if (!p.expired && p.claims.size() < p.count && backend.clock.getAsLong() - p.time >= DAY) {
                p.expired = true;
                long left = p.total;
                for (Claim c : p.claims) {
                    left -= c.cents;
                }
                p.sender.money1 += left;
                backend.wallet.trade(p.sender, 10, 14, left, p.id, null);
            }
        }
    }

    private Object send(Backend.User me, JsonObject req) {
        String deviceInfo = str(req, "deviceInfo");
        if (!str(req, "payPwd").isEmpty() || deviceInfo.isEmpty()) {
            Wallet.checkPayPwd(me, str(req, "payPwd"));
        } else if (!backend.wallet.fingerprint(me, deviceInfo)) {
            throw new Backend.Refused(1, "该设备未开通指纹支付");
        }
        Packet p = new Packet();
        p.type = number(str(req, "type"));
        p.count = number(str(req, "count"));
        if (p.count <= 0) {
            throw new Backend.Refused(1, "红包个数无效");
        }
        long money = Wallet.positive(str(req, "money"));
        p.total = p.type == 2 ? money : money * p.count;
        if (p.total > me.money1) {
            throw new Backend.Refused(1, "零钱不够发红包");
        }
        if (p.total < p.count) {
            throw new Backend.Refused(1, "单个红包金额不可低于0.01元");
        }
        long left = p.total;
        for (int i = p.count; i > 1; i--) {
            long share = p.type == 2 ? 1 + (long) (random.nextDouble() * Math.min(left - (i - 1), 2 * left / i)) : money;
            p.shares.add(share);
            left -= share;
        }
        p.shares.add(left);
        p.id = backend.newId();
        p.sender = me;
        p.toType = number(str(req, "toType"));
        p.toId = str(req, "toId");
        p.toUid = str(req, "toUid");
        p.message = str(req, "message");
        p.time = backend.clock.getAsLong();
        packets.put(p.id, p);
        me.money1 -= p.total;
        backend.wallet.trade(me, 40, kind(p), -p.total, p.id, null);
        return answer("redPackageId", p.id, "resMsg", p.count + "个红包，共" + money(p.total) + "元");
    }

    private Object claim(Backend.User me, JsonObject req) {
        Packet p = packet(req);
        if (p.toType == 2 && !me.id.equals(p.toId)) {
            throw new Backend.Refused(1, "该红包不是发给你的");
        }
        for (Claim c : p.claims) {
            if (c.user == me) {
                throw new Backend.Refused(1, "你已领取过该红包");
            }
        }
        if (!p.toUid.isEmpty() && !p.toUid.equals(me.id)) {
            throw new Backend.Refused(1, "这是专属红包，你不能领取");
        }
        if (p.toType == 1) {
            Set<String> members = backend.groups.members(p.toId);
            if (members == null || !members.contains(me.id)) {
                throw new Backend.Refused(1, "你不在该群中");
            }
        }
        if (p.claims.size() == p.count) {
            throw new Backend.Refused(1, "红包已被抢光");
        }
        if (p.expired) {
            throw new Backend.Refused(1, "红包已过期");
        }
        Claim c = new Claim();
        c.user = me;
        c.cents = p.shares.get(p.claims.size());
        c.time = backend.clock.getAsLong();
        p.claims.add(c);
        me.money1 += c.cents;
        backend.wallet.trade(me, 20, kind(p), c.cents, p.id, p.sender);
        return claims(p);
    }

    /** The user's received (claims) or sent packets of the asked year, newest first, with totals. */
    private Object records(Backend.User me, JsonObject req, boolean in) {
        List<Object> rows = new ArrayList<>();
        long sum = 0;
        int best = 0;
        List<Packet> all = new ArrayList<>(packets.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Packet p = all.get(i);
            if (in) {
                for (Claim c : p.claims) {
                    if (c.user == me && Wallet.time(c.time).startsWith(str(req, "year"))) {
                        rows.add(row(20, p, c.cents, c.time));
                        sum += c.cents;
                        best += c == best(p) ? 1 : 0;
                    }
                }
            } else if (p.sender == me && Wallet.time(p.time).startsWith(str(req, "year"))) {
                rows.add(row(40, p, p.total, p.time));
                sum += p.total;
            }
        }
        return answer("moneyTotal", money(sum), "recordTotal", String.valueOf(rows.size()),
                "maxCount", String.valueOf(best), "data", Wallet.page(rows, req));
    }

    private Object row(int type, Packet p, long cents, long time) {
        return answer("type", String.valueOf(type), "type2", String.valueOf(kind(p)), "status", 0,
                "money", money(cents), "createTime", Wallet.time(time), "ext1", p.id, "name", p.sender.name,
                "sendUid", p.sender.id, "sendName", p.sender.name);
    }

    private Packet packet(JsonObject req) {
        Packet p = packets.get(str(req, "redPackageId"));
        if (p == null) {
            throw new Backend.Refused(1, "红包不存在");
        }
        return p;
    }

    /** 0 open, 1 all taken, 2 expired. */
    private static int status(Packet p) {
        return p.claims.size() == p.count ? 1 : p.expired ? 2 : 0;
    }

    /** The record's type2: 21 普通, 22 拼手气, 23 专属. */
    private static int kind(Packet p) {
        return !p.toUid.isEmpty() ? 23 : p.type == 2 ? 22 : 21;
    }

    /** The best share of a 拼手气 packet of several, once all are taken; else null. */
    private static Claim best(Packet p) {
        Claim best = null;
        if (p.type == 2 && p.count > 1 && status(p) == 1) {
            for (Claim c : p.claims) {
                best = best == null || c.cents > best.cents ? c : best;
            }
        }
        return best;
    }

    private static Object info(Packet p) {
        return answer("id", p.id, "uid", p.sender.id, "name", p.sender.name, "head", p.sender.head,
                "type", String.valueOf(p.type), "toType", String.valueOf(p.toType), "toUid", p.toUid,
                "message", p.message, "status", String.valueOf(status(p)), "allCount", String.valueOf(p.count),
                "money", money(p.total));
    }

    private static List<Object> claims(Packet p) {
        List<Object> list = new ArrayList<>();
        Claim best = best(p);
        for (Claim c : p.claims) {
            list.add(answer("uid", c.user.id, "name", c.user.name, "head", c.user.head, "money", money(c.cents),
                    "createTime", Wallet.time(c.time), "max", c == best ? "1" : "0"));
        }
        return list;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
