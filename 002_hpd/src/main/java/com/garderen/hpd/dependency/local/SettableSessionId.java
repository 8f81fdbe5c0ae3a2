/*
 * SessionId subclass that lets package code replace the inherited id.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.dependency.SessionId;

class SettableSessionId extends SessionId {
    
    void setSessionId(String id) {
        this.id = id;
    }
}
