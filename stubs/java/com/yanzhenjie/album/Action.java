/*
 * Stand-in for the com.yanzhenjie.album picker library (not usable here beside AndroidX):
 * the callback the picker hands its result to.
 */
package com.yanzhenjie.album;

public interface Action<T> {
    void onAction(T result);
}
