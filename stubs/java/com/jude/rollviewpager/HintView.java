/*
 * Stand-in for com.jude.rollviewpager (not served by any registry here): the page hint that a
 * RollPagerView shows over its pages.
 */
package com.jude.rollviewpager;

public interface HintView {
    /** Shows one mark per page. */
    void initView(int length);

    /** Marks the page now shown. */
    void setCurrent(int current);
}
