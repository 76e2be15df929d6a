package com.bradanix.im.lezhuan.redpackage;

import com.bradanix.im.lezhuan.Server;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.function.LongSupplier;

import backend.Backend.User;

import static com.bradanix.im.lezhuan.redpackage.Packets.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backend's red packet rules. */
@RunWith(RobolectricTestRunner.class)
public class RedPackageRulesTest {

    @Test
    public void sendRefusesMoreThanTheBalanceAndNoCountElsePays() throws Exception {
        User me = Packets.user(500);
        String friend = Packets.user(0).id;
        assertEquals("零钱不够发红包", error(Packets.fa(me, 1, "5.01", 1, 2, friend, "")));
        assertEquals("红包个数无效", error(Packets.fa(me, 2, "1.00", 0, 2, friend, "")));
        assertEquals(500, me.money1);
        Packets.send(me, 1, "2.00", 1, 2, friend, "");
        JsonObject trade = Packets.post(me, "trade_all", "year", "", "page", 1).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("40|-2.00", trade.get("type").getAsString() + "|" + trade.get("money").getAsString());
        assertEquals(300, me.money1);
    }

    /** 拼手气 shares are at least 0.01 and sum to the total, the best one counts in the records; 普通 ones are equal. */
    @Test
    public void shares() throws Exception {
        User sender = Packets.user(10000);
        User[] members = {Packets.user(0), Packets.user(0), Packets.user(0), Packets.user(0), Packets.user(0)};
        String group = Packets.group(sender, members);
        String lucky = Packets.send(sender, 2, "10.00", 5, 1, group, "");
        BigDecimal sum = BigDecimal.ZERO;
        for (String share : shares(lucky, members).split(" ")) {
            assertTrue(share, new BigDecimal(share).compareTo(new BigDecimal("0.01")) >= 0);
            sum = sum.add(new BigDecimal(share));
        }
        assertEquals("10.00", sum.toPlainString());
        int best = 0;
        for (JsonElement claim : Packets.post(sender, "redpackage_status", "redPackageId", lucky).getAsJsonArray("data")) {
            User member = Server.BACKEND.users.get(claim.getAsJsonObject().get("uid").getAsString());
            String maxCount = Packets.post(member, "trade_redpackage_in", "year", "", "page", 1).get("maxCount").getAsString();
            assertEquals(claim.getAsJsonObject().get("max").getAsString(), maxCount);
            best += Integer.parseInt(maxCount);
        }
        assertEquals(1, best);
        assertEquals("0.01 0.01 0.01 0.01 0.01", shares(Packets.send(sender, 2, "0.05", 5, 1, group, ""), members));
        assertEquals("0.30 0.30 0.30", shares(Packets.send(sender, 1, "0.30", 3, 1, group, ""), members));
        assertEquals("10.95", Packets.post(sender, "trade_redpackage_out", "year", "", "page", 1).get("moneyTotal").getAsString());
    }

    @Test
    public void claimRefusals() throws Exception {
        User sender = Packets.user(10000);
        User ann = Packets.user(0);
        User bob = Packets.user(0);
        String group = Packets.group(sender, ann, bob);
        String single = Packets.send(sender, 1, "1.00", 1, 2, ann.id, "");
        assertEquals("该红包不是发给你的", claim(sender, single));
        assertEquals("", claim(ann, single));
        assertEquals("你已领取过该红包", claim(ann, single));
        String directed = Packets.send(sender, 1, "1.00", 1, 1, group, bob.id);
        assertEquals("这是专属红包，你不能领取", claim(ann, directed));
        assertEquals("你不在该群中", claim(Packets.user(0), Packets.send(sender, 1, "1.00", 1, 1, group, "")));
        assertEquals("", claim(bob, directed));
        String one = Packets.send(sender, 1, "1.00", 1, 1, group, "");
        claim(ann, one);
        assertEquals("红包已被抢光", claim(bob, one));
        assertEquals(10000 - 400, sender.money1);
    }

    /** After 24 hours a packet expires: no more claims, the remainder back to the sender as a type2 14 trade. */
    @Test
    public void expiryReturnsTheRemainder() throws Exception {
        User sender = Packets.user(1000);
        User ann = Packets.user(0);
        User bob = Packets.user(0);
        String id = Packets.send(sender, 1, "0.40", 2, 1, Packets.group(sender, ann, bob), "");
        claim(ann, id);
        LongSupplier clock = Server.BACKEND.clock;
        long later = System.currentTimeMillis() + 24L * 3600 * 1000;
        try {
            Server.BACKEND.clock = () -> later;
            assertEquals("红包已过期", claim(bob, id));
            assertEquals("2", Packets.post(ann, "redpackage_status", "redPackageId", id)
                    .getAsJsonObject("redPackage").get("status").getAsString());
            JsonObject back = Packets.post(sender, "trade_all", "year", "", "page", 1).getAsJsonArray("data").get(0).getAsJsonObject();
            assertEquals("14|0.40", back.get("type2").getAsString() + "|" + back.get("money").getAsString());
            assertEquals(1000 - 40, sender.money1);
        } finally {
            Server.BACKEND.clock = clock;
        }
    }

    /** Every member in turn claims the packet; answers the shares as taken. */
    private static String shares(String id, User... members) throws Exception {
        StringBuilder list = new StringBuilder();
        for (User member : members) {
            JsonObject reply = Packets.post(member, "redpackage_chai", "redPackageId", id);
            JsonElement data = reply.get("data");
            if (data != null) {
                list.setLength(0);
                for (JsonElement claim : data.getAsJsonArray()) {
                    list.append(list.length() == 0 ? "" : " ").append(claim.getAsJsonObject().get("money").getAsString());
                }
            }
        }
        return list.toString();
    }

    private static String claim(User user, String id) throws Exception {
        return error(Packets.post(user, "redpackage_chai", "redPackageId", id));
    }
}
