/*
 * Holds one second-hand item row as five strings: cover, info, price, city and shijian. Each
 * starts as "" and has a plain getter and setter.
 */
package com.hh85.hangzhouquan.model;

/*
 * 二手物品的一行
 */
public class OldModel {
    private String cover = "";
    private String info = "";
    /**
     * Price is kept as text, so it is returned exactly as set and never parsed as a number.
     */
    private String price = "";
    private String city = "";
    private String shijian = "";

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getShijian() {
        return shijian;
    }

    public void setShijian(String shijian) {
        this.shijian = shijian;
    }
}
