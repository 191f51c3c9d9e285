/*
 * Part of the stand-in server for the app's web API and OSS store (see README): posts, replies,
 * favourites, follows, circles and the district list.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ForumApi {
    private ForumApi() {
    }

    static void register(StubServer server) {
        Db db = server.db;
        server.route("/forum/getcate", req -> bare(db.table("forumcate")));
        server.route("/quan/getCate", req -> bare(db.table("quancate")));
        server.route("/index/getDistrict", req -> bare(db.table("district")));
        server.route("/forum/getlist", req -> {
            String cid = req.get("cid");
            return list(db, Db.page(db.where("forum", p -> cid.isEmpty() || cid.equals(p.get("cid"))), req.get("page"), true));
        });
        server.route("/forum/hot", req -> {
            List<Map<String, String>> posts = new ArrayList<>(db.table("forum"));
            posts.sort((a, b) -> Integer.parseInt(b.get("hits")) - Integer.parseInt(a.get("hits")));
            return list(db, Db.page(posts, req.get("page"), false));
        });
        server.route("/forum/add", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            if (req.get("info").isEmpty()) {
                return Json.obj("status", 0, "msg", "请输入帖子内容");
            }
            Map<String, String> post = new LinkedHashMap<>();
            for (String key : new String[] {"uid", "title", "info", "qid", "cid", "lat", "lng", "address"}) {
                post.put(key, req.get(key));
            }
            post.put("photo", req.get("photo").replaceAll("^,+", ""));
            post.put("hits", "0");
            post.put("comment", "0");
            post.put("phone", "");
            post.put("shijian", now());
            db.insert("forum", post);
            return Json.obj("status", 1);
        });
        server.route("/forum/my", req -> {
            Map<String, String> user = req.user();
            if (user == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, String> p : Db.page(db.where("forum", p -> user.get("id").equals(p.get("uid"))), req.get("page"), true)) {
                result.add(Json.obj("id", p.get("id"), "title", p.get("title"), "info", p.get("info"),
                        "hits", p.get("hits"), "quan", quan(db, p), "comment", p.get("comment")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/forum/checkfav", req -> Json.obj("status", favs(db, req).isEmpty() ? 0 : 1));
        server.route("/forum/addfav", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            List<Map<String, String>> found = favs(db, req);
            if (found.isEmpty()) {
                db.insert("fav", row("uid", req.get("uid"), "fid", req.get("id")));
                return Json.obj("status", 1, "msg", "收藏成功");
            }
            db.table("fav").removeAll(found);
            return Json.obj("status", 1, "msg", "已取消收藏");
        });
        server.route("/forum/fav", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            if (!favs(db, req).isEmpty()) {
                return Json.obj("status", 0, "msg", "已经收藏过了");
            }
            db.insert("fav", row("uid", req.get("uid"), "fid", req.get("id")));
            return Json.obj("status", 1, "msg", "收藏成功");
        });
        server.route("/favorite/my", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, String> f : Db.page(db.where("fav", f -> f.get("uid").equals(req.get("uid"))), req.get("page"), true)) {
                Map<String, String> p = db.find("forum", "id", f.get("fid"));
                if (p != null) {
                    result.add(Json.obj("id", p.get("id"), "hits", p.get("hits"), "info", p.get("info"),
                            "quan", quan(db, p), "comment", p.get("comment")));
                }
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/forum/addreply", req -> {
            Map<String, String> post = db.find("forum", "id", req.get("id"));
            if (req.user() == null || post == null || req.get("info").isEmpty()) {
                return Json.obj("status", 0, "msg", req.user() == null ? "请先登录" : "回复失败");
            }
            db.insert("reply", row("uid", req.get("uid"), "fid", req.get("id"), "info", req.get("info"), "shijian", now()));
            post.put("comment", String.valueOf(Integer.parseInt(post.get("comment")) + 1));
            return Json.obj("status", 1);
        });
        server.route("/Follow/addUser", req -> {
            if (req.user() == null || db.find("user", "id", req.get("userid")) == null) {
                return Json.obj("status", 0, "msg", "关注失败");
            }
            if (!db.where("follow", f -> f.get("uid").equals(req.get("uid")) && f.get("userid").equals(req.get("userid"))).isEmpty()) {
                return Json.obj("status", 0, "msg", "已经关注过了");
            }
            db.insert("follow", row("uid", req.get("uid"), "userid", req.get("userid")));
            return Json.obj("status", 1, "msg", "关注成功");
        });
        server.route("/Follow/my", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            List<String> followed = new ArrayList<>();
            for (Map<String, String> f : db.where("follow", f -> f.get("uid").equals(req.get("uid")))) {
                followed.add(f.get("userid"));
            }
            List<Map<String, String>> posts = db.where("forum", p -> followed.contains(p.get("uid")));
            return posts.isEmpty() ? Json.obj("status", 0) : list(db, Db.page(posts, req.get("page"), true));
        });
        server.route("/quan/getlist", req -> {
            String cid = req.get("cid");
            List<Map<String, String>> circles;
            if (cid.equals("follow")) {
                circles = db.where("quan", q -> !db.where("quanuser", u -> u.get("uid").equals(req.get("uid"))
                        && u.get("qid").equals(q.get("id"))).isEmpty());
            } else {
                circles = db.where("quan", q -> cid.isEmpty() || cid.equals(q.get("cid")));
            }
            List<Object> result = new ArrayList<>();
            for (Map<String, String> q : circles) {
                result.add(Json.obj("id", q.get("id"), "cover", StubServer.url(q.get("cover")), "title", q.get("title"),
                        "info", q.get("info"), "types", q.get("types")));
            }
            return Json.obj("status", 1, "result", result);
        });
    }

    /** The post rows of a list answer. */
    static Map<String, Object> list(Db db, List<Map<String, String>> posts) {
        List<Object> result = new ArrayList<>();
        for (Map<String, String> p : posts) {
            result.add(post(db, p));
        }
        return Json.obj("status", 1, "result", result);
    }

    /** One post row, with its author, circle, category and photos. */
    static Map<String, Object> post(Db db, Map<String, String> p) {
        Map<String, String> user = db.find("user", "id", p.get("uid"));
        Map<String, String> cate = db.find("forumcate", "id", p.get("cid"));
        List<Object> photos = new ArrayList<>();
        for (String key : p.get("photo").split(",")) {
            if (!key.isEmpty()) {
                photos.add(Json.obj("thumb", StubServer.url(key), "photo", StubServer.url(key)));
            }
        }
        String cover = photos.isEmpty() ? "" : (String) ((Map<?, ?>) photos.get(0)).get("thumb");
        return Json.obj("id", p.get("id"), "title", p.get("title"), "info", p.get("info"), "quan", quan(db, p),
                "cate", cate == null ? "" : cate.get("name"),
                "nickname", user == null ? "" : user.get("nickname"),
                "avatar", user == null ? "" : StubServer.url(user.get("avatar")),
                "hits", p.get("hits"), "shijian", p.get("shijian"), "cover", cover, "comment", p.get("comment"),
                "phone", p.get("phone"), "pic", photos.size(), "photo", photos);
    }

    private static String quan(Db db, Map<String, String> post) {
        Map<String, String> quan = db.find("quan", "id", post.get("qid"));
        return quan == null ? "" : quan.get("title");
    }

    private static List<Map<String, String>> favs(Db db, Req req) {
        return db.where("fav", f -> f.get("uid").equals(req.get("uid")) && f.get("fid").equals(req.get("id")));
    }

    /** The rows of a table as a bare array of {id,name}. */
    private static List<Object> bare(List<Map<String, String>> rows) {
        List<Object> result = new ArrayList<>();
        for (Map<String, String> row : rows) {
            result.add(Json.obj("id", row.get("id"), "name", row.get("name")));
        }
        return result;
    }

    static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
