/*
 * Plain holder for one post row: ten string fields, each with a getter and a setter and no logic
 * between them. Every field starts as "", so a getter returns "" rather than null for any value
 * never set. A setter stores whatever it is given, null included.
 */
package com.hh85.hangzhouquan.model;

/*
 * 帖子列表的一行
 */
public class ForumModel {
    private String id = "";
    private String title = "";
    private String info = "";
    private String avatar = "";
    private String nickname = "";
    private String quan = "";
    /**
     * Counts such as hits, comment and zan are kept as text. Whatever string the caller sets is
     * returned unchanged and never parsed.
     */
    private String hits = "";
    private String comment = "";
    private String zan = "";
    private String shijian = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getQuan() {
        return quan;
    }

    public void setQuan(String quan) {
        this.quan = quan;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getZan() {
        return zan;
    }

    public void setZan(String zan) {
        this.zan = zan;
    }

    public String getShijian() {
        return shijian;
    }

    public void setShijian(String shijian) {
        this.shijian = shijian;
    }
}
