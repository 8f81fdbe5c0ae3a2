/*
 * Callback interface receiving events that carry a session's id, type, status and generation
 * timestamp.
 */
package com.garderen.hpd.dependency.local;

import java.sql.Timestamp;

public interface RecoveryListener {
  
  public static interface RecoveryEvent {
    
    public String getSessionId();
    public int getSessionType();
    public int getSessionStatus();
    public Timestamp getGeneration();
  }

  public void sessionRecoveryEvent(RecoveryEvent evt);
}
