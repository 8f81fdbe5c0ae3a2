/*
 * JMX management interface that switches the capture filter on and off at runtime.
 */
package com.garderen.hpd.filters.capture;

public interface CaptureFilterMBean {
   boolean isEnabled();

   void setEnabled(boolean enabled);
}
