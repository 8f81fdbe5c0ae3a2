package com.garderen.hpd;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Shuts down HPD when the web application's context is destroyed.
 * Initialization needs no listener, since HPD initializes itself on first use.
 */
public class HPDLifecycleListener implements ServletContextListener 
{
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    // This happens automatically.
  }
    
    
  /**
   * Closing here releases the context on undeploy; any HPD call made afterwards builds a new one.
   */
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    // Closes the bean factory for this application.
    HPD.shutdown();
  }

}
