/*
 * Stand-in for the com.yanzhenjie.album picker library (not usable here beside AndroidX):
 * one picked picture.
 */
package com.yanzhenjie.album;

public class AlbumFile {
    private final String path;

    public AlbumFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
