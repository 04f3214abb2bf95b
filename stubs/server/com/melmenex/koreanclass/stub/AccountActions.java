/*
 * Backend stand-in: the account actions (startup, login, register, getauthcode, randnickname, subnewpassword,
 * changepassword, getuserinfo, loginbysns, setcid, full). Users live in table "user", auth codes in "authcode".
 */
package com.melmenex.koreanclass.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountActions {

    private static final String[] NICK_HEADS = {"快乐的", "安静的", "勇敢的", "聪明的", "认真的", "可爱的"};
    private static final String[] NICK_TAILS = {"小熊", "海豚", "松鼠", "熊猫", "兔子", "企鹅"};
    private static final Random RANDOM = new Random();

    static void register() {
        Backend.action("startup", c -> {
            List<Map<String, Object>> rows = Backend.table("startup");
            return rows.isEmpty() ? new LinkedHashMap<String, Object>() : rows.get(0);
        });
        Backend.action("getauthcode", c -> {
            String phone = checkPhone(c.get("mobileno"));
            Map<String, Object> row = Backend.find("authcode", "mobileno", phone);
            if (row == null) {
                row = new LinkedHashMap<String, Object>();
                row.put("mobileno", phone);
                Backend.table("authcode").add(row);
            }
            // The six-digit code is only stored in this row of table "authcode", where register
            // and subnewpassword look it up, and it is not sent to the phone; the caller has to
            // read it from the table, whereas the real service exists to deliver the code to the
            // number.
            row.put("code", String.valueOf(100000 + RANDOM.nextInt(900000)));
            return null;
        });
        Backend.action("randnickname", c -> {
            String nickname;
            do {
                nickname = NICK_HEADS[RANDOM.nextInt(NICK_HEADS.length)] + NICK_TAILS[RANDOM.nextInt(NICK_TAILS.length)]
                        + (RANDOM.nextInt(900) + 100);
            } while (Backend.find("user", "nickname", nickname) != null);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("nickname", nickname);
            return info;
        });
        Backend.action("register", c -> {
            String phone = checkPhone(c.get("mobileno"));
            if (Backend.find("user", "mobileno", phone) != null) {
                throw new Backend.Fail(102, "该手机号已注册");
            }
            useAuthCode(phone, c.get("authcode"));
            String nickname = c.get("nickname").trim();
            if (nickname.isEmpty() || c.get("password").isEmpty()) {
                throw new Backend.Fail(105, "请填写完整的注册信息");
            }
            if (Backend.find("user", "nickname", nickname) != null) {
                throw new Backend.Fail(104, "该昵称已被使用");
            }
            Map<String, Object> user = newUser(nickname, c.getInt("gender", 0));
            user.put("mobileno", phone);
            user.put("password", c.get("password"));
            Backend.table("authcode").remove(Backend.find("authcode", "mobileno", phone));
            return out(user, true);
        });
        Backend.action("login", c -> {
            Map<String, Object> user = Backend.find("user", "mobileno", c.get("mobileno"));
            if (user == null) {
                throw new Backend.Fail(501, "用户不存在");
            }
            if (!c.get("password").equals(user.get("password"))) {
                throw new Backend.Fail(401, "密码错误");
            }
            user.put("SY_token", newToken());
            user.put("last_login", String.valueOf(now()));
            return out(user, true);
        });
        Backend.action("loginbysns", c -> {
            String snsId = c.get("snsid");
            String snsType = String.valueOf(c.getInt("snstype", 0));
            if (snsId.isEmpty() || "0".equals(snsType)) {
                throw new Backend.Fail(105, "第三方登录信息不完整");
            }
            Map<String, Object> user = null;
            for (Map<String, Object> row : Backend.table("user")) {
                if (snsId.equals(row.get("snsid")) && snsType.equals(Backend.text(row.get("snstype")))) {
                    user = row;
                    break;
                }
            }
            if (user == null) {
                String nickname = c.get("nickname").trim();
                if (nickname.isEmpty() || Backend.find("user", "nickname", nickname) != null) {
                    nickname = nickname + Backend.nextId("user", "userid");
                }
                user = newUser(nickname, c.getInt("gender", 0));
                user.put("avatar", c.get("avatar"));
                user.put("snsid", snsId);
                user.put("snstype", snsType);
            }
            user.put("token", c.get("apnstoken"));
            user.put("SY_token", newToken());
            user.put("last_login", String.valueOf(now()));
            return out(user, true);
        });
        Backend.action("subnewpassword", c -> {
            String phone = c.get("mobileno");
            Map<String, Object> user = Backend.find("user", "mobileno", phone);
            if (user == null) {
                throw new Backend.Fail(501, "用户不存在");
            }
            useAuthCode(phone, c.get("authcode"));
            if (c.get("password").isEmpty()) {
                throw new Backend.Fail(105, "请输入新密码");
            }
            user.put("password", c.get("password"));
            Backend.table("authcode").remove(Backend.find("authcode", "mobileno", phone));
            return null;
        });
        Backend.action("changepassword", c -> {
            Map<String, Object> user = c.requireUser();
            if (!c.get("oldpassword").equals(user.get("password"))) {
                throw new Backend.Fail(401, "原密码错误");
            }
            if (c.get("newpassword").isEmpty()) {
                throw new Backend.Fail(105, "请输入新密码");
            }
            user.put("password", c.get("newpassword"));
            return out(user, false);
        });
        Backend.action("getuserinfo", c -> {
            Map<String, Object> user = Backend.find("user", "userid", c.get("userid"));
            if (user == null) {
                throw new Backend.Fail(501, "用户不存在");
            }
            return out(user, user == c.user());
        });
        Backend.action("setcid", c -> {
            Map<String, Object> user = Backend.find("user", "userid", c.get("userid"));
            if (user != null && (user == c.user() || c.get("igetcid").isEmpty())) {
                user.put("cid", c.get("igetcid"));
            }
            return null;
        });
        Backend.action("full", c -> {
            Map<String, Object> user = c.requireUser();
            if (!c.get("userid").isEmpty() && !c.get("userid").equals(user.get("userid"))) {
                throw new Backend.Fail(105, "只能修改自己的资料");
            }
            String nickname = c.get("nickname").trim();
            if (!nickname.isEmpty()) {
                Map<String, Object> other = Backend.find("user", "nickname", nickname);
                if (other != null && other != user) {
                    throw new Backend.Fail(104, "该昵称已被使用");
                }
                user.put("nickname", nickname);
            }
            for (String key : new String[]{"gender", "birthday", "avatar", "job", "signature"}) {
                if (!c.get(key).isEmpty()) {
                    user.put(key, c.get(key));
                }
            }
            for (String key : new String[]{"city_id", "prov_id"}) {
                if (c.getInt(key, 0) > 0) {
                    user.put(key, String.valueOf(c.getInt(key, 0)));
                }
            }
            return null;
        });
    }

    /** the user as the app reads it: no password; the session token only for its owner */
    public static Map<String, Object> out(Map<String, Object> user, boolean withToken) {
        Map<String, Object> info = new LinkedHashMap<String, Object>(user);
        info.remove("password");
        info.remove("cid");
        if (!withToken) {
            info.remove("SY_token");
        }
        return info;
    }

    private static String checkPhone(String phone) throws Backend.Fail {
        if (!phone.matches("1\\d{10}")) {
            throw new Backend.Fail(101, "手机号码格式不正确");
        }
        return phone;
    }

    private static void useAuthCode(String phone, String code) throws Backend.Fail {
        Map<String, Object> row = Backend.find("authcode", "mobileno", phone);
        if (row == null || code.isEmpty() || !code.equals(row.get("code"))) {
            throw new Backend.Fail(103, "验证码错误");
        }
    }

    private static Map<String, Object> newUser(String nickname, int gender) {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        String userId = String.valueOf(Backend.nextId("user", "userid"));
        user.put("userid", userId);
        user.put("mobileno", "");
        user.put("nickname", nickname);
        user.put("gender", gender == 1 ? "1" : "0");
        user.put("avatar", "");
        user.put("birthday", "");
        user.put("add_time", String.valueOf(now()));
        user.put("user_type", "0");
        user.put("vip_type", "0");
        user.put("vip_endtime", 0);
        user.put("cost", "0");
        user.put("lasttrycount", "3");
        user.put("coach", 0);
        user.put("snstype", "0");
        user.put("invitecode", "KC" + userId);
        user.put("SY_token", newToken());
        Backend.table("user").add(user);
        return user;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
