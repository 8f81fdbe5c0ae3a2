package com.garderen.hpd.dao;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Whether a component runs in this JVM or is reached remotely.
 */
@XmlEnum
public enum ProxyType {

    LOCAL,
    REMOTE;

    public String value() {
        return name();
    }

    public static ProxyType fromValue(String v) {
        return valueOf(v);
    }

}
