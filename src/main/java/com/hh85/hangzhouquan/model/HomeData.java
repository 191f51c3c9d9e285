/*
 * Holds one row of the home or post list: string fields for the post, an int photo count, and
 * three lists for thumbnails, photos and carousel rows. Strings start as "" and lists start empty,
 * so nothing reads back null until a setter stores null. Nothing here links the fields to one
 * another, and the caller decides which of them matter for a given type.
 */
package com.hh85.hangzhouquan.model;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 首页和帖子列表的一行：type 决定行的样式
 */
public class HomeData {
    private String type = "";
    private String id = "";
    private String title = "";
    private String cate = "";
    private String info = "";
    private String comment = "";
    private String shijian = "";
    private String hits = "";
    private String nickname = "";
    private String avatar = "";
    private String phone = "";
    private String cover = "";
    /** Number of photos of a post. */
    private int setPic;
    /**
     * The list getters hand back these same list objects, so adding to the result of getThumb or
     * getPhoto changes this row.
     */
    private ArrayList<String> thumb = new ArrayList<>();
    private ArrayList<String> photo = new ArrayList<>();
    /** Rows of the ads carousel. */
    private ArrayList<HashMap<String, String>> sideData = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getShijian() {
        return shijian;
    }

    public void setShijian(String shijian) {
        this.shijian = shijian;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getSetPic() {
        return setPic;
    }

    public void setSetPic(int setPic) {
        this.setPic = setPic;
    }

    public ArrayList<String> getThumb() {
        return thumb;
    }

    public void setThumb(ArrayList<String> thumb) {
        this.thumb = thumb;
    }

    public ArrayList<String> getPhoto() {
        return photo;
    }

    public void setPhoto(ArrayList<String> photo) {
        this.photo = photo;
    }

    public ArrayList<HashMap<String, String>> getSideData() {
        return sideData;
    }

    /**
     * Stores the given list reference rather than a copy, so later changes to the caller's list
     * show up in this row.
     */
    public void setSideData(ArrayList<HashMap<String, String>> sideData) {
        this.sideData = sideData;
    }
}
