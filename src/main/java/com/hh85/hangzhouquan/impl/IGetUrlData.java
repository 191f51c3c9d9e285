/*
 * Callback contract with a single method that takes the fetched text as a string.
 */
package com.hh85.hangzhouquan.impl;

/**
 * Receives the body of an answer that App.getUrlData fetched, on the main thread.
 */
public interface IGetUrlData {
    void getData(String data);
}
