/*
 * Holds a category's id and name as strings. Both start as "", so the getters give "" until a
 * setter runs.
 */
package com.hh85.hangzhouquan.model;

/*
 * 分类：编号和名称
 */
public class CateModel {
    private String id = "";
    private String name = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
