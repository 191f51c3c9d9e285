/*
 * Part of the stand-in server for the app's web API and OSS store (see README): accounts.
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class UserApi {
    private UserApi() {
    }

    static void register(StubServer server) {
        Db db = server.db;
        server.route("/user/reg", req -> {
            if (req.get("username").isEmpty() || req.get("password").isEmpty()) {
                return Json.obj("status", 0, "msg", "请输入手机号和密码");
            }
            if (db.find("user", "username", req.get("username")) != null) {
                return Json.obj("status", 0, "msg", "该手机号已注册");
            }
            Map<String, String> user = new LinkedHashMap<>();
            user.put("username", req.get("username"));
            user.put("password", req.get("password"));
            user.put("gender", req.get("gender"));
            user.put("device", req.get("device"));
            String phone = req.get("username");
            user.put("nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
            user.put("avatar", req.get("avatar").isEmpty() ? "seed/avatar.png" : req.get("avatar"));
            user.put("auth", UUID.randomUUID().toString().replace("-", ""));
            db.insert("user", user);
            return Json.obj("status", 1, "uid", user.get("id"), "auth", user.get("auth"));
        });
        server.route("/user/login", req -> {
            Map<String, String> user = db.find("user", "username", req.get("username"));
            if (user == null || !user.get("password").equals(req.get("password"))) {
                return Json.obj("status", 0, "msg", "手机号或密码错误");
            }
            if (!user.containsKey("auth")) {
                user.put("auth", UUID.randomUUID().toString().replace("-", ""));
            }
            return Json.obj("status", 1, "uid", user.get("id"), "auth", user.get("auth"));
        });
        server.route("/user/qiandao", req -> {
            Map<String, String> user = req.user();
            if (user == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            String today = LocalDate.now().toString();
            if (today.equals(user.get("qiandao"))) {
                return Json.obj("status", 0, "msg", "今天已经签到过了");
            }
            user.put("qiandao", today);
            return Json.obj("status", 1, "msg", "签到成功");
        });
        server.route("/user/zhuxiao", req -> {
            Map<String, String> request = new LinkedHashMap<>();
            request.put("uid", req.get("uid"));
            db.insert("zhuxiao", request);
            return Json.obj("status", 1, "msg", "注销申请已收到");
        });
        server.route("/user/newUserList", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> user : Db.page(db.table("user"), req.get("page"), true)) {
                result.add(Json.obj("uid", user.get("id"), "avatar", StubServer.url(user.get("avatar")),
                        "nickname", user.get("nickname")));
            }
            return Json.obj("status", 1, "result", result);
        });
    }
}
