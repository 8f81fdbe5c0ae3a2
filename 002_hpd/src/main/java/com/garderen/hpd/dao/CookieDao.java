/*
 * Makes a cookie print as its name alone, so cookie lists print as names.
 */
package com.garderen.hpd.dao;

public class CookieDao extends Cookie {

    public String toString() {
        return getName();
    }

}
