/*
 * Part of the stand-in server for the app's web API and OSS store (see README): the home feed,
 * the find page and the job list.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class IndexApi {
    /** The forum category whose posts are jobs (seed: 求职招聘). */
    private static final String JOB_CATE = "求职招聘";

    private IndexApi() {
    }

    static void register(StubServer server) {
        Db db = server.db;
        server.route("/index/home", req -> {
            List<Object> ad = new ArrayList<>();
            for (Map<String, String> a : db.table("homead")) {
                ad.add(Json.obj("photo", StubServer.url(a.get("photo")), "url", a.get("url"), "types", a.get("types")));
            }
            List<Object> menu = new ArrayList<>();
            for (Map<String, String> m : db.table("homemenu")) {
                menu.add(Json.obj("name", m.get("name"), "cover", StubServer.url(m.get("cover")), "cate", m.get("cate"),
                        "id", m.get("cid")));
            }
            List<Object> banner = new ArrayList<>();
            for (Map<String, String> b : db.table("homebanner")) {
                banner.add(Json.obj("cover", StubServer.url(b.get("cover")), "phone", b.get("phone")));
            }
            Object newData = ForumApi.list(db, Db.page(db.table("forum"), "1", true)).get("result");
            return Json.obj("ad", ad, "menu", menu, "banner", banner, "newData", newData);
        });
        server.route("/job/index", req -> {
            Map<String, String> cate = db.find("forumcate", "name", JOB_CATE);
            List<Object> result = new ArrayList<>();
            for (Map<String, String> p : Db.page(db.where("forum", p -> cate != null && cate.get("id").equals(p.get("cid"))),
                    req.get("page"), true)) {
                Map<String, Object> post = ForumApi.post(db, p);
                result.add(Json.obj("id", post.get("id"), "title", post.get("title"), "info", post.get("info"),
                        "avatar", post.get("avatar"), "nickname", post.get("nickname"), "quan", post.get("quan"),
                        "zan", "0", "hits", post.get("hits"), "comment", post.get("comment"), "shijian", post.get("shijian")));
            }
            return Json.obj("status", 1, "result", result);
        });
        server.route("/index/find", req -> {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>发现</title></head><body>");
            page.append("<p><a href=\"javascript:hz.showMenu('news')\">头条信息</a></p><ul>");
            for (Map<String, String> p : Db.page(db.table("forum"), "1", true)) {
                page.append("<li><a href=\"javascript:hz.viewForum('").append(p.get("id")).append("')\">")
                        .append(html(p.get("info"))).append("</a></li>");
            }
            page.append("</ul><p><a href=\"https://m.city-portal.example/business/ruzhu\">商家入驻</a></p></body></html>");
            return page.toString();
        });
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
