/*
 * Backend stand-in: the plaza actions. Practice chats (findchat, findinstructor, sendsinglechat, getchatinfo,
 * receivechat, bannotification, interval), their topics (textbookchaptersection, getsectionsentences), practice
 * time and its purchase (getprice, alipaybuytime; aliresult is PayActions'), and the chat rooms (channelinfo,
 * channeluserlist, banchanneluser, setchannelnotice, setchannel, signchannel), whose changes are pushed into
 * the room through the chat server stand-in. Practice time is the user's "chat_time" (minutes); each heartbeat
 * that names a chat the caller started costs one minute while both sides are in its voice room. A practice chat's voice room is
 * CHAT_ROOMS + its id, a channel's CHANNEL_ROOMS + its id. A channel's members are those who opened it
 * (channelinfo) and those connected to its chat room. signchannel only files an application. Tables: chat,
 * chatprice, chattopic, channel, channelmember, channelban, channelapply (data/plaza.json).
 */
package com.melmenex.koreanclass.stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlazaActions {

    /** the pay_type of practice-time orders in table payorder */
    static final int PAY_TYPE_CHAT_TIME = 10;
    private static final int CANDIDATES = 10;
    /** voice rooms: practice chat n is room CHAT_ROOMS + n, channel n is room CHANNEL_ROOMS + n */
    public static final int CHAT_ROOMS = 200000;
    public static final int CHANNEL_ROOMS = 300000;

    static void register() {
        PayActions.register();
        PayActions.effect(PAY_TYPE_CHAT_TIME, new PayActions.Effect() {
            @Override
            public void check(Backend.Call c, Map<String, Object> user, Map<String, Object> order) {
            }

            @Override
            public void paid(Map<String, Object> user, Map<String, Object> order) {
                user.put("chat_time", chatTime(user) + ((Number) order.get("chat_time")).intValue());
            }
        });

        Backend.action("findchat", c -> findChat(c, 0));
        Backend.action("findinstructor", c -> findChat(c, 1));
        Backend.action("sendsinglechat", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> peer = Backend.find("user", "userid", c.get("userid"));
            if (peer == null || peer == user) {
                throw new Backend.Fail(1, "用户不存在");
            }
            Map<String, Object> chat = newChat(user);
            chat.put("invited", new ArrayList<Object>(List.of(Backend.text(peer.get("userid")))));
            return chatOut(chat);
        });
        Backend.action("getchatinfo", c -> {
            Map<String, Object> chat = requireChat(c);
            Map<String, Object> from = Backend.find("user", "userid", chat.get("userid"));
            Map<String, Object> to = Backend.find("user", "userid", chat.get("to_userid"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("userid", Backend.text(chat.get("userid")));
            info.put("nickname", from == null ? "" : from.get("nickname"));
            info.put("avatar", from == null ? "" : from.get("avatar"));
            info.put("gender", from == null ? 0 : Backend.text(from.get("gender")));
            info.put("to_userid", Backend.text(chat.get("to_userid")).isEmpty() ? "0" : Backend.text(chat.get("to_userid")));
            info.put("to_nickname", to == null ? "" : to.get("nickname"));
            info.put("to_avatar", to == null ? "" : to.get("avatar"));
            info.put("to_gender", to == null ? "" : Backend.text(to.get("gender")));
            return info;
        });
        Backend.action("receivechat", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> chat = requireChat(c);
            String taker = Backend.text(chat.get("to_userid"));
            if (!taker.isEmpty() && !taker.equals(Backend.text(user.get("userid")))) {
                throw new Backend.Fail(1, "有人已经抢先接受对练");
            }
            chat.put("to_userid", Backend.text(user.get("userid")));
            Map<String, Object> from = Backend.find("user", "userid", chat.get("userid"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("userid", Backend.text(chat.get("userid")));
            info.put("nickname", from == null ? "" : from.get("nickname"));
            info.put("avatar", from == null ? "" : from.get("avatar"));
            info.put("chat_id", chat.get("id"));
            info.put("chat_room_id", chat.get("chat_room_id"));
            return info;
        });
        Backend.action("bannotification", c -> {
            c.requireUser().put("ban_notification", LocalDate.now().toString());
            return null;
        });
        Backend.action("interval", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            if (user == null) {
                info.put("chat_time", 0);
                return info;
            }
            Map<String, Object> chat = Backend.find("chat", "id", c.get("chat_id"));
            if (chat != null && Backend.text(chat.get("userid")).equals(Backend.text(user.get("userid")))
                    && talking(chat)) {
                user.put("chat_time", Math.max(0, chatTime(user) - 1));
                chat.put("minutes", ((Number) chat.get("minutes")).intValue() + 1);
            }
            info.put("chat_time", chatTime(user));
            return info;
        });
        Backend.action("textbookchaptersection", c -> {
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("list", Backend.table("chattopic"));
            return info;
        });
        Backend.action("getsectionsentences", c -> {
            Map<String, Object> section = findSection(c.get("section_id"));
            if (section == null) {
                throw new Backend.Fail(1, "主题不存在");
            }
            return section;
        });
        Backend.action("getprice", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("chat_time", chatTime(user));
            info.put("coachprice", Backend.table("chatprice"));
            return info;
        });
        Backend.action("alipaybuytime", c -> {
            Map<String, Object> user = c.requireUser();
            Map<String, Object> price = Backend.find("chatprice", "type", c.get("type"));
            if (price == null) {
                throw new Backend.Fail(1, "没有这个套餐");
            }
            String userId = Backend.text(user.get("userid"));
            Map<String, Object> order = new LinkedHashMap<String, Object>();
            String outTradeNo = "KT" + System.currentTimeMillis() + Backend.nextId("payorder", "id");
            order.put("id", Backend.nextId("payorder", "id"));
            order.put("out_trade_no", outTradeNo);
            order.put("userid", userId);
            order.put("pay_type", PAY_TYPE_CHAT_TIME);
            order.put("money", price.get("price"));
            order.put("chat_time", price.get("chat_time"));
            // Unlike a real Alipay order, whether this one is paid is fixed here when it is
            // created, from a test's earlier payNext for this user, and nothing later asks Alipay,
            // so the SDK's own payment result never changes it.
            order.put("paid", PayActions.takePaid(userId));
            order.put("applied", false);
            Backend.table("payorder").add(order);

            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("out_trade_no", outTradeNo);
            // The order string holds only partner, out_trade_no and total_fee, with no sign or
            // sign_type, unlike the signed order string the Alipay SDK expects.
            info.put("params", "partner=\"stub\"&out_trade_no=\"" + outTradeNo + "\"&total_fee=\"" + price.get("price") + "\"");
            info.put("chat_time", price.get("chat_time"));
            return info;
        });

        Backend.action("channelinfo", c -> {
            Map<String, Object> channel = requireChannel(c.get("id"));
            Map<String, Object> user = c.user();
            if (user != null && member(channel, user.get("userid")) == null) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("id", Backend.nextId("channelmember", "id"));
                row.put("channel_id", channel.get("id"));
                row.put("userid", Backend.text(user.get("userid")));
                row.put("add_time", System.currentTimeMillis() / 1000);
                Backend.table("channelmember").add(row);
            }
            return channelOut(channel, user == null ? null : user.get("userid"));
        });
        Backend.action("channeluserlist", c -> {
            Map<String, Object> channel = requireChannel(c.get("channel_id"));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String userId : memberIds(channel)) {
                Map<String, Object> user = Backend.find("user", "userid", userId);
                if (user == null) {
                    continue;
                }
                Map<String, Object> row = member(channel, userId);
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                out.put("id", row == null ? 0 : row.get("id"));
                out.put("userid", userId);
                out.put("channel_id", channel.get("id"));
                out.put("user_type", Backend.text(user.get("user_type")));
                out.put("gender", Backend.text(user.get("gender")));
                out.put("add_time", row == null ? 0 : row.get("add_time"));
                out.put("city", Backend.text(user.get("city_name")));
                out.put("vip_type", Backend.text(user.get("vip_type")));
                out.put("avatar", user.get("avatar"));
                out.put("nickname", user.get("nickname"));
                out.put("ban_chat", banned(channel, userId, 0) ? 1 : 0);
                out.put("ban_voice", banned(channel, userId, 1) ? 1 : 0);
                out.put("cost", Backend.text(user.get("cost")));
                list.add(out);
            }
            return list;
        });
        Backend.action("banchanneluser", c -> {
            Map<String, Object> channel = requireOwner(c);
            Map<String, Object> target = Backend.find("user", "userid", c.get("banuid"));
            if (target == null) {
                throw new Backend.Fail(1, "用户不存在");
            }
            int banType = c.getInt("ban_type", 0) == 0 ? 0 : 1;
            boolean ban = c.getInt("type", 0) == 0;
            List<Map<String, Object>> bans = Backend.table("channelban");
            synchronized (bans) {
                bans.removeIf(row -> Backend.text(row.get("channel_id")).equals(Backend.text(channel.get("id")))
                        && Backend.text(row.get("userid")).equals(Backend.text(target.get("userid")))
                        && ((Number) row.get("ban_type")).intValue() == banType);
                if (ban) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("channel_id", channel.get("id"));
                    row.put("userid", Backend.text(target.get("userid")));
                    row.put("ban_type", banType);
                    bans.add(row);
                }
            }
            Map<String, Object> push = new LinkedHashMap<String, Object>();
            push.put("userid", Backend.text(target.get("userid")));
            push.put("nickname", target.get("nickname"));
            push.put("ban_type", banType);
            push.put("type", ban ? 0 : 1);
            push(channel, "ServerBanMessage", push);
            return null;
        });
        Backend.action("setchannelnotice", c -> {
            Map<String, Object> channel = requireOwner(c);
            String notice = c.get("notice").trim();
            if (notice.length() < 7 || notice.length() > 1000) {
                throw new Backend.Fail(1, "话题需要7到1000个字");
            }
            channel.put("notice", notice);
            Map<String, Object> push = new LinkedHashMap<String, Object>();
            push.put("channel_id", channel.get("id"));
            push.put("notice", notice);
            push(channel, "ServerSetChannelNotice", push);
            return null;
        });
        Backend.action("setchannel", c -> {
            Map<String, Object> channel = requireOwner(c);
            String name = c.get("name").trim();
            String password = c.get("password").trim();
            if (name.isEmpty()) {
                throw new Backend.Fail(1, "请填写频道名称");
            }
            if (!password.isEmpty() && !password.matches("\\d{4}")) {
                throw new Backend.Fail(1, "请输入4位数字密码或者不设密码");
            }
            channel.put("name", name);
            channel.put("img", c.get("img"));
            channel.put("password", password);
            Map<String, Object> push = new LinkedHashMap<String, Object>();
            push.put("channel_id", channel.get("id"));
            push.put("name", name);
            push.put("img", channel.get("img"));
            push.put("password", password);
            push(channel, "ServerSetChannel", push);
            return null;
        });
        Backend.action("signchannel", c -> {
            Map<String, Object> user = c.requireUser();
            if (c.get("name").trim().isEmpty() || c.get("mobileno").trim().isEmpty() || c.get("notice").trim().isEmpty()
                    || c.get("img").isEmpty()) {
                throw new Backend.Fail(1, "请填写完整的频道信息");
            }
            if (Backend.find("channel", "name", c.get("name").trim()) != null) {
                throw new Backend.Fail(1, "该频道名称已被使用");
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", Backend.nextId("channelapply", "id"));
            row.put("userid", Backend.text(user.get("userid")));
            row.put("name", c.get("name").trim());
            row.put("mobileno", c.get("mobileno").trim());
            row.put("qq", c.get("qq").trim());
            row.put("notice", c.get("notice").trim());
            row.put("img", c.get("img"));
            row.put("add_time", System.currentTimeMillis() / 1000);
            Backend.table("channelapply").add(row);
            return null;
        });
    }

    private static Object findChat(Backend.Call c, int coach) throws Backend.Fail {
        Map<String, Object> user = c.requireUser();
        if (chatTime(user) <= 0) {
            throw new Backend.Fail(100, "您的学习时间不足");
        }
        String today = LocalDate.now().toString();
        List<Object> invited = new ArrayList<Object>();
        List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> users = Backend.table("user");
        synchronized (users) {
            for (Map<String, Object> row : users) {
                int rowCoach = number(row.get("coach"));
                if (row == user || rowCoach != coach || today.equals(row.get("ban_notification"))) {
                    continue;
                }
                candidates.add(AccountActions.out(row, false));
                invited.add(Backend.text(row.get("userid")));
                if (candidates.size() == CANDIDATES) {
                    break;
                }
            }
        }
        Map<String, Object> chat = newChat(user);
        chat.put("invited", invited);
        Map<String, Object> info = chatOut(chat);
        info.put("count", candidates.size());
        info.put("userlist", candidates);
        return info;
    }

    /** a practice chat this user starts (also for tests: a peer's request) */
    public static Map<String, Object> newChat(Map<String, Object> user) {
        Map<String, Object> chat = new LinkedHashMap<String, Object>();
        long id = Backend.nextId("chat", "id");
        chat.put("id", id);
        chat.put("userid", Backend.text(user.get("userid")));
        chat.put("to_userid", "");
        chat.put("chat_room_id", VoiceServer.roomId(CHAT_ROOMS + (int) id));
        chat.put("section_id", firstSectionId());
        chat.put("minutes", 0);
        chat.put("add_time", System.currentTimeMillis() / 1000);
        Backend.table("chat").add(chat);
        return chat;
    }

    // both sides are in the chat's voice room
    private static boolean talking(Map<String, Object> chat) {
        List<String> members = VoiceServer.members(CHAT_ROOMS + number(chat.get("id")));
        return members.contains(Backend.text(chat.get("userid"))) && members.contains(Backend.text(chat.get("to_userid")));
    }

    private static Map<String, Object> chatOut(Map<String, Object> chat) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("chat_room_id", chat.get("chat_room_id"));
        info.put("chat_id", chat.get("id"));
        info.put("section_id", chat.get("section_id"));
        return info;
    }

    private static Map<String, Object> requireChat(Backend.Call c) throws Backend.Fail {
        Map<String, Object> chat = Backend.find("chat", "id", c.get("chat_id"));
        if (chat == null) {
            throw new Backend.Fail(1, "对练不存在");
        }
        return chat;
    }

    static int chatTime(Map<String, Object> user) {
        return number(user.get("chat_time"));
    }

    private static int number(Object value) {
        try {
            return (int) Double.parseDouble(Backend.text(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findSection(String sectionId) {
        List<Map<String, Object>> chapters = Backend.table("chattopic");
        synchronized (chapters) {
            for (Map<String, Object> chapter : chapters) {
                for (Map<String, Object> section : (List<Map<String, Object>>) chapter.get("sectionlist")) {
                    if (Backend.text(section.get("id")).equals(sectionId)) {
                        return section;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object firstSectionId() {
        List<Map<String, Object>> chapters = Backend.table("chattopic");
        return ((List<Map<String, Object>>) chapters.get(0).get("sectionlist")).get(0).get("id");
    }

    private static Map<String, Object> requireChannel(String id) throws Backend.Fail {
        Map<String, Object> channel = Backend.find("channel", "id", id);
        if (channel == null) {
            throw new Backend.Fail(1, "频道不存在");
        }
        return channel;
    }

    private static Map<String, Object> requireOwner(Backend.Call c) throws Backend.Fail {
        Map<String, Object> user = c.requireUser();
        Map<String, Object> channel = requireChannel(c.get("channel_id"));
        if (!Backend.text(channel.get("userid")).equals(Backend.text(user.get("userid")))) {
            throw new Backend.Fail(1, "只有房主才能操作");
        }
        return channel;
    }

    private static Map<String, Object> member(Map<String, Object> channel, Object userId) {
        List<Map<String, Object>> rows = Backend.table("channelmember");
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                if (Backend.text(row.get("channel_id")).equals(Backend.text(channel.get("id")))
                        && Backend.text(row.get("userid")).equals(Backend.text(userId))) {
                    return row;
                }
            }
        }
        return null;
    }

    private static boolean banned(Map<String, Object> channel, Object userId, int banType) {
        List<Map<String, Object>> rows = Backend.table("channelban");
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                if (Backend.text(row.get("channel_id")).equals(Backend.text(channel.get("id")))
                        && Backend.text(row.get("userid")).equals(Backend.text(userId))
                        && ((Number) row.get("ban_type")).intValue() == banType) {
                    return true;
                }
            }
        }
        return false;
    }

    /** who is in the channel: those who entered it and those connected to its room, the owner first */
    private static Set<String> memberIds(Map<String, Object> channel) {
        Set<String> ids = new LinkedHashSet<String>();
        Set<String> others = new LinkedHashSet<String>();
        List<Map<String, Object>> rows = Backend.table("channelmember");
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                if (Backend.text(row.get("channel_id")).equals(Backend.text(channel.get("id")))) {
                    others.add(Backend.text(row.get("userid")));
                }
            }
        }
        others.addAll(ChatServer.online(channelRoom(channel)));
        String owner = Backend.text(channel.get("userid"));
        if (others.remove(owner)) {
            ids.add(owner);
        }
        ids.addAll(others);
        return ids;
    }

    private static Map<String, Object> channelOut(Map<String, Object> channel, Object viewerId) {
        Map<String, Object> info = new LinkedHashMap<String, Object>(channel);
        info.put("user_count", memberIds(channel).size());
        info.put("ban_chat", viewerId != null && banned(channel, viewerId, 0) ? 1 : 0);
        info.put("ban_voice", viewerId != null && banned(channel, viewerId, 1) ? 1 : 0);
        info.put("room_id", VoiceServer.roomId(CHANNEL_ROOMS + Integer.parseInt(Backend.text(channel.get("id")))));
        info.put("chat_url", ChatServer.chatUrl(channelRoom(channel)));
        return info;
    }

    /** the chat server room of a channel */
    public static String channelRoom(Map<String, Object> channel) {
        return "channel/" + Backend.text(channel.get("id"));
    }

    // a server call into the channel's chat room
    private static void push(Map<String, Object> channel, String method, Map<String, Object> data) {
        ChatServer.push(channelRoom(channel), method, data);
    }
}
