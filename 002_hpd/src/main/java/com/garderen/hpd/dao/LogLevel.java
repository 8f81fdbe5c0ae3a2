/*
 * Log levels bound by constant name; fromValue throws IllegalArgumentException for an unknown
 * name.
 */
package com.garderen.hpd.dao;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum LogLevel {

    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE;

    public String value() {
        return name();
    }

    public static LogLevel fromValue(String v) {
        return valueOf(v);
    }

}
