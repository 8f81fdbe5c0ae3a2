/*
 * Prints the cookies as list text, or null when none are set.
 */
package com.garderen.hpd.dao;

public class CookieListDao extends CookieList {

    public String toString() {
        // Checked first because getCookie would otherwise create an empty list.
        if( !isSetCookie() ) {
            return null;
        }
        return getCookie().toString();
    }

}
