package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;

import org.apache.log4j.Logger;

/**
 * Partial implementation for {@link ConfigurableClient}
 * to minimize the work necessary to plug {@link Configurable}s
 * into the {@link Config}.
 *
 */
public abstract class AbstractConfigurableClient
implements ConfigurableClient {
   
   // -----------------------------------------------------------------------
   // Constants
   // -----------------------------------------------------------------------
   
   private static final Logger log
      = Logger.getLogger(AbstractConfigurableClient.class);
   
   
   // -----------------------------------------------------------------------
   // ConfigurableClient
   // -----------------------------------------------------------------------
    
   /*--------------------------------------------------------------*/
   /**
    *
    * Subscribes to configuration updates of the given configurable
    */
   public void subscribe(Configurable configurable) 
   throws HPDException {
      // Registers this client with the configurable's own Config. That Config must already be set
      // on the configurable, or getConfig rejects it.
      configurable.getConfig().subscribe(this, configurable);
   }
   
   /*--------------------------------------------------------------*/
   /**
    *
    * @see #subscribe(Configurable)
    *
    */
   public void unsubscribe(Configurable configurable) 
   throws HPDException {
      // Must receive the same configurable that was passed to subscribe, since both calls resolve
      // the Config through it.
      configurable.getConfig().unsubscribe(this, configurable);
   }
   
   /*--------------------------------------------------------------*/
   /**
    * The config manager notifies you when a class that you are
    * interested in has changed and is about to reconfigure.
    *
    * You get this event before the configuration change is applied.
    *
    */
   public void preConfiguration(Configurable before) {
      // The default only logs at debug level. Subclasses override this and postConfiguration to
      // react around the change.
      if (log.isDebugEnabled())
         log.debug(this + ".preConfiguration(" + before.getName() + ")");
   }
   
   /*--------------------------------------------------------------*/
   /**
    * You get this event after the configuration change is applied
    *
    */
   public void postConfiguration(Configurable after) {
      if (log.isDebugEnabled())
         log.debug(this + ".postConfiguration(" + after.getName() + ")");
   }
    
  
}
