/*
 * Wraps one int that callers can read and overwrite in place; a new instance starts at zero unless
 * given a value.
 */
package com.garderen.hpd.util;

public class MutableInteger {
    int value_;

    public MutableInteger() {
        value_ = 0;
    }

    public MutableInteger(int val) {
        value_ = val;
    }

    public void setValue(int val) {
        value_ = val;
    }

    public int getValue() {
        return value_;
    }
}
