/*
 * Part of the stand-in server for the app's web API and OSS store (see README): the sections
 * the home menu opens: news, rentals, matchmaking, business offers and second-hand items.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SectionApi {
    private SectionApi() {
    }

    static void register(StubServer server) {
        Db db = server.db;
        server.route("/news/getlist", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> n : Db.page(db.table("news"), req.get("page"), true)) {
                result.add(Json.obj("id", n.get("id"), "title", n.get("title"), "info", n.get("info"),
                        "shijian", n.get("shijian"), "hits", n.get("hits"), "cover", StubServer.url(n.get("cover"))));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/house/getlist", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> h : Db.page(db.table("house"), req.get("page"), true)) {
                result.add(Json.obj("id", h.get("id"), "cover", StubServer.url(h.get("photo").split(",")[0]),
                        "district", h.get("district"), "zhuangxiu", h.get("zhuangxiu"), "huxing", h.get("huxing"),
                        "chaoxiang", h.get("chaoxiang"), "mianji", h.get("mianji"), "peitao", h.get("peitao"),
                        "fukuan", h.get("fukuan"), "price", h.get("price"), "info", h.get("info")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/house/add", req -> add(db, req, "house", "请输入房源介绍", "info", "name", "phone", "mianji",
                "price", "lat", "lng", "city", "district", "address", "fukuan", "zhuangxiu", "chaoxiang", "huxing",
                "peitao"));
        server.route("/love/getlist", req -> {
            String[] age = req.get("nianling").split("-");
            List<Map<String, String>> found = db.where("love", l -> (req.get("gender").isEmpty()
                    || req.get("gender").equals(l.get("gender")))
                    && (req.get("city").isEmpty() || req.get("city").equals(l.get("district")))
                    && (age.length != 2 || between(l.get("nianling"), age[0], age[1])));
            List<Object> result = new ArrayList<>();
            for (Map<String, String> l : Db.page(found, req.get("page"), true)) {
                result.add(Json.obj("id", l.get("id"), "district", l.get("district"), "cover", StubServer.url(l.get("cover")),
                        "gender", l.get("gender"), "info", l.get("info"), "nianling", l.get("nianling"),
                        "phone", l.get("phone"), "weixin", l.get("weixin")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/love/add", req -> {
            if (req.user() != null && req.get("cover").isEmpty()) {
                return Json.obj("status", 0, "msg", "请上传照片");
            }
            if (req.user() != null && !req.get("nianling").matches("\\d{1,2}")) {
                return Json.obj("status", 0, "msg", "请输入年龄");
            }
            return add(db, req, "love", "请输入交友宣言", "info", "cover", "gender", "nianling", "district", "phone",
                    "weixin");
        });
        server.route("/business/GetActivityList", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> a : Db.page(db.table("bizact"), req.get("page"), true)) {
                Map<String, String> shop = db.find("business", "id", a.get("bid"));
                result.add(Json.obj("id", a.get("id"), "bid", a.get("bid"), "title", a.get("title"),
                        "b_title", shop == null ? "" : shop.get("name"), "cover", StubServer.url(a.get("cover")),
                        "shijian", a.get("shijian")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/old/getcate", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> c : db.table("oldcate")) {
                result.add(Json.obj("id", c.get("id"), "name", c.get("name")));
            }
            return result;
        });
        server.route("/old/getlist", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> o : Db.page(db.table("old"), req.get("page"), true)) {
                result.add(Json.obj("id", o.get("id"), "cover", StubServer.url(o.get("photo").split(",")[0]),
                        "info", o.get("info"), "price", o.get("price"),
                        "city", o.get("district").isEmpty() ? o.get("city") : o.get("district"), "shijian", o.get("shijian")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/old/add", req -> {
            if (req.user() != null && db.find("oldcate", "id", req.get("cid")) == null) {
                return Json.obj("status", 0, "msg", "请选择分类");
            }
            return add(db, req, "old", "请输入商品介绍", "info", "cid", "price", "address", "district", "city", "lat",
                    "lng", "phone");
        });
    }

    /** Stores the sent keys and photo as a new row of table for the user uid+auth name. */
    private static Map<String, Object> add(Db db, Req req, String table, String needInfo, String... keys) {
        if (req.user() == null) {
            return Json.obj("status", 0, "msg", "请先登录");
        }
        if (req.get(keys[0]).trim().isEmpty()) {
            return Json.obj("status", 0, "msg", needInfo);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("uid", req.get("uid"));
        for (String key : keys) {
            row.put(key, req.get(key));
        }
        row.put("photo", req.get("photo").replaceAll("^,+", ""));
        row.put("shijian", ForumApi.now());
        db.insert(table, row);
        return Json.obj("status", 1);
    }

    private static boolean between(String age, String from, String to) {
        try {
            int n = Integer.parseInt(age);
            return n >= Integer.parseInt(from) && n <= Integer.parseInt(to);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
