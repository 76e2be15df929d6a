// Backend stand-in, wallet area: a ledger per user (balance in User.money1, bank cards, pay
// password, fingerprint devices) and a trade record for every movement. Paying in goes through a
// bank, which is billing and can't be had: an order stays unpaid unless a test's own call marks it
// paid (markPaid). The bank's SMS codes go through the backend's SMS gateway.
package backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.answer;
import static backend.Backend.cents;
import static backend.Backend.money;
import static backend.Backend.str;

public class Wallet {
    /** The supported banks: the codes utils.BankRes draws and their names. */
    private static final String[][] BANKS = {{"102", "中国工商银行"}, {"103", "中国农业银行"}, {"104", "中国银行"},
            {"105", "中国建设银行"}, {"301", "交通银行"}, {"302", "中信银行"}, {"303", "中国光大银行"}, {"306", "广发银行"},
            {"307", "平安银行"}, {"308", "招商银行"}, {"309", "兴业银行"}, {"310", "浦发银行"}, {"403", "中国邮政储蓄银行"}};
    static final int PAGE = 50;
    /** The withdrawal fee rule as the settings' tips state it; fee() applies it. */
    static final String[] TIPS = {"提现手续费为提现金额的1%，不足1分的部分按1分计", "手续费从零钱中另行扣除，提现金额全额到账"};

    static class Card {
        String uid, bankNo, bankCard, bankInfo, phone, realName, idcard;
    }

    private static class Order {
        String no, uid, phone, resToken;
        long cents;
        boolean paid;
    }

    private static class Trade {
        String uid, name, sendUid = "", sendName = "", ext1 = "";
        int type, type2, status;
        long cents, time;
    }

    private final Backend backend;
    private final List<Card> cards = new ArrayList<>();
    private final Map<String, Card> pendingCards = new HashMap<>();
    private final Map<String, Order> orders = new java.util.LinkedHashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<Trade> trades = new ArrayList<>();

    Wallet(Backend backend) {
        this.backend = backend;
        on("user_ling_qian", (me, req) -> answer("money", money(me.money1)));
        on("user_set_pay_pwd", (me, req) -> {
            me.payPwd = str(req, "payPwd");
            return answer("isBindCard", cards(me).isEmpty() ? 0 : 1);
        });
        on("user_reset_pay_pwd", (me, req) -> {
            checkPayPwd(me, str(req, "oldPwd"));
            me.payPwd = str(req, "payPwd");
            return null;
        });
        on("user_find_pay_pwd", (me, req) -> {
            if (me.realName.isEmpty() || !me.realName.equals(str(req, "realName"))
                    || !me.idcard.equalsIgnoreCase(str(req, "idcard"))) {
                throw new Backend.Refused(1, "姓名或身份证号与账户不符");
            }
            me.payPwd = str(req, "payPwd");
            return null;
        });
        on("user_validate_pay_pwd", (me, req) -> {
            checkPayPwd(me, str(req, "payPwd"));
            devices.computeIfAbsent(me.id, k -> new HashSet<>()).add(str(req, "deviceInfo"));
            return null;
        });
        on("user_get_bank_list", (me, req) -> {
            List<Object> list = new ArrayList<>();
            for (String[] bank : BANKS) {
                list.add(answer("bankNo", bank[0], "bankInfo", bank[1]));
            }
            return list;
        });
        on("user_add_bank_card", this::addCard);
        on("user_bank_card_confirm", (me, req) -> {
            Card card = pendingCards.get(str(req, "resToken"));
            if (card == null || !card.uid.equals(me.id)) {
                throw new Backend.Refused(1, "请求已失效，请重新添加");
            }
            backend.checkSms(card.phone, str(req, "verifyCode"));
            pendingCards.remove(str(req, "resToken"));
            cards.add(card);
            me.realName = card.realName;
            me.idcard = card.idcard;
            return null;
        });
        on("user_list_bank_card", (me, req) -> cardList(me));
        on("user_delete_bank_card", (me, req) -> {
            cards.remove(card(me, str(req, "bankCard")));
            return cardList(me);
        });
        on("pay_start", (me, req) -> {
            Order order = new Order();
            order.cents = positive(str(req, "price"));
            order.phone = card(me, str(req, "bankCard")).phone;
            order.no = "P" + backend.newId();
            order.uid = me.id;
            order.resToken = java.util.UUID.randomUUID().toString();
            backend.sendSms(order.phone);
            orders.put(order.no, order);
            return answer("merchanOrderNo", order.no, "resToken", order.resToken);
        });
        on("pay_start_confirm", (me, req) -> {
            Order order = orders.get(str(req, "merchanOrderNo"));
            if (order == null || !order.uid.equals(me.id) || !order.resToken.equals(str(req, "resToken"))) {
                throw new Backend.Refused(1, "订单无效");
            }
            if (!str(req, "verifyCode").equals(backend.lastSms(order.phone))) {
                throw new Backend.Refused(1, "验证码错误");
            }
            if (!order.paid) {
                throw new Backend.Refused(1, "订单未支付");
            }
            backend.checkSms(order.phone, str(req, "verifyCode"));
            orders.remove(order.no);
            me.money1 += order.cents;
            trade(me, 10, 11, order.cents, order.no, null);
            return answer("errorMsg", "充值成功");
        });
        on("pay_ti_xian", (me, req) -> {
            long cents = positive(str(req, "price")), fee = fee(cents);
            card(me, str(req, "bankCard"));
            if (!str(req, "payPwd").isEmpty() || str(req, "deviceInfo").isEmpty()) {
                checkPayPwd(me, str(req, "payPwd"));
            } else if (!fingerprint(me, str(req, "deviceInfo"))) {
                throw new Backend.Refused(1, "该设备未开通指纹支付");
            }
            if (cents + fee > me.money1) {
                throw new Backend.Refused(1, "零钱余额不足");
            }
            me.money1 -= cents + fee;
            trade(me, 30, 12, -cents - fee, str(req, "bankCard"), null);
            return answer("errorMsg", money(fee));
        });
        on("trade_all", (me, req) -> trades(me, req, 0));
        on("trade_all_in", (me, req) -> trades(me, req, 1));
        on("trade_all_out", (me, req) -> trades(me, req, -1));
    }

    /** A test's own call: the bank reports that order paid. */
    public void markPaid(String orderNo) {
        synchronized (backend) {
            orders.get(orderNo).paid = true;
        }
    }

    /** The number of that user's latest open order, or null: read by a test's own call. */
    public String lastOrder(String userId) {
        synchronized (backend) {
            String last = null;
            for (Order order : orders.values()) {
                if (order.uid.equals(userId)) {
                    last = order.no;
                }
            }
            return last;
        }
    }

    /** Registers a money msg_type; expired red packets are settled before each one. */
    void on(String msgType, Backend.Api api) {
        backend.on(msgType, (me, req) -> {
            backend.redPackets.expire();
            return api.answer(me, req);
        });
    }

    /** The withdrawal fee of that amount (cents): 1%, a part of a cent counted as a whole one. */
    static long fee(long cents) {
        return (cents + 99) / 100;
    }

    /** Refuses a wrong pay password, or one that was never set. */
    static void checkPayPwd(Backend.User me, String payPwd) {
        if (me.payPwd.isEmpty() || !me.payPwd.equals(payPwd)) {
            throw new Backend.Refused(1, "支付密码错误");
        }
    }

    /** Whether that device was turned on for fingerprint payment by that user. */
    boolean fingerprint(Backend.User me, String deviceInfo) {
        return devices.getOrDefault(me.id, new HashSet<>()).contains(deviceInfo);
    }

    /** Records a movement of that user's balance (signed cents). */
    void trade(Backend.User user, int type, int type2, long cents, String ext1, Backend.User sender) {
        Trade trade = new Trade();
        trade.uid = user.id;
        trade.name = user.name;
        trade.type = type;
        trade.type2 = type2;
        trade.cents = cents;
        trade.ext1 = ext1;
        trade.time = backend.clock.getAsLong();
        if (sender != null) {
            trade.sendUid = sender.id;
            trade.sendName = sender.name;
            trade.name = sender.name;
        }
        trades.add(trade);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static long positive(String money) {
        long cents = cents(money);
        if (cents <= 0) {
            throw new Backend.Refused(1, "金额无效");
        }
        return cents;
    }

    /** The rows of that page (1-based, PAGE a page). */
    static <T> List<T> page(List<T> rows, JsonObject req) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(str(req, "page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE)));
    }

    /** The user's trades of the asked year, newest first: all, in (sign 1) or out (sign -1). */
    private Object trades(Backend.User me, JsonObject req, int sign) {
        List<Object> rows = new ArrayList<>();
        for (int i = trades.size() - 1; i >= 0; i--) {
            Trade t = trades.get(i);
            if (t.uid.equals(me.id) && time(t.time).startsWith(str(req, "year")) && Long.signum(t.cents) * sign >= 0) {
                rows.add(answer("type", String.valueOf(t.type), "type2", String.valueOf(t.type2), "status", t.status,
                        "money", money(t.cents), "createTime", time(t.time), "ext1", t.ext1, "name", t.name,
                        "sendUid", t.sendUid, "sendName", t.sendName));
            }
        }
        return page(rows, req);
    }

    private Object addCard(Backend.User me, JsonObject req) {
        Card card = new Card();
        card.uid = me.id;
        card.realName = Friends.decode(str(req, "realName"));
        card.idcard = str(req, "idcard");
        card.bankInfo = Friends.decode(str(req, "bankInfo"));
        card.bankCard = str(req, "bankCard");
        card.phone = str(req, "phone");
        for (String[] bank : BANKS) {
            if (card.bankInfo.contains(bank[1])) {
                card.bankNo = bank[0];
            }
        }
        if (card.bankNo == null) {
            throw new Backend.Refused(1, "暂不支持该银行");
        }
        if (!me.realName.isEmpty() && (!me.realName.equals(card.realName) || !me.idcard.equals(card.idcard))) {
            throw new Backend.Refused(1, "姓名或身份证号与账户不符");
        }
        backend.sendSms(card.phone);
        String resToken = java.util.UUID.randomUUID().toString();
        pendingCards.put(resToken, card);
        return answer("resToken", resToken);
    }

    List<Card> cards(Backend.User me) {
        List<Card> mine = new ArrayList<>();
        for (Card card : cards) {
            if (card.uid.equals(me.id)) {
                mine.add(card);
            }
        }
        return mine;
    }

    private Card card(Backend.User me, String bankCard) {
        for (Card card : cards(me)) {
            if (card.bankCard.equals(bankCard)) {
                return card;
            }
        }
        throw new Backend.Refused(1, "银行卡不存在");
    }

    private Object cardList(Backend.User me) {
        List<Object> list = new ArrayList<>();
        for (Card card : cards(me)) {
            list.add(answer("bankNo", card.bankNo, "bankCard", card.bankCard, "bankInfo", card.bankInfo));
        }
        return list;
    }
}
