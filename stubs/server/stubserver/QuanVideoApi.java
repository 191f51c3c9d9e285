/*
 * Part of the stand-in server for the app's web API and OSS store (see README): creating circles,
 * and the videos.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class QuanVideoApi {
    private QuanVideoApi() {
    }

    static void register(StubServer server) {
        Db db = server.db;
        server.route("/quan/add", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            if (req.get("title").isEmpty() || req.get("info").isEmpty()) {
                return Json.obj("status", 0, "msg", "请输入圈子名称和介绍");
            }
            if (req.get("cid").isEmpty() || db.find("quancate", "id", req.get("cid")) == null) {
                return Json.obj("status", 0, "msg", "请选择圈子分类");
            }
            db.insert("quan", ForumApi.row("cid", req.get("cid"), "title", req.get("title"), "info", req.get("info"),
                    "cover", "seed/quan.png", "types", "0", "uid", req.get("uid")));
            return Json.obj("status", 1);
        });
        server.route("/video/getlist", req -> {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> v : Db.page(db.table("video"), req.get("page"), true)) {
                Map<String, String> user = db.find("user", "id", v.get("uid"));
                result.add(Json.obj("id", v.get("id"), "info", v.get("info"), "cover", StubServer.url(v.get("cover")),
                        "videourl", StubServer.url(v.get("videourl")),
                        "nickname", user == null ? "" : user.get("nickname"),
                        "avatar", user == null ? "" : StubServer.url(user.get("avatar")),
                        "reply", v.get("reply"), "hits", v.get("hits")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/video/add", req -> {
            if (req.user() == null) {
                return Json.obj("status", 0, "msg", "请先登录");
            }
            if (req.get("info").isEmpty() || req.get("videourl").isEmpty()) {
                return Json.obj("status", 0, "msg", "请上传视频并填写介绍");
            }
            db.insert("video", ForumApi.row("uid", req.get("uid"), "info", req.get("info"), "videourl", req.get("videourl"),
                    "videowidth", req.get("videowidth"), "videoheight", req.get("videoheight"), "cover", req.get("cover"),
                    "reply", "0", "hits", "0", "shijian", ForumApi.now()));
            return Json.obj("status", 1);
        });
    }
}
