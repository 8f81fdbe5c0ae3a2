/*
 * Runs forever, competing through an OS file lock under the cache root so that only one holder of
 * that lock publishes JMX MBeans for the remote cache reader plugins. A pass that wins the lock
 * takes the active permit, writes the cache manager name to an id file, then keeps reconciling the
 * registered MBeans against the configuration. A pass that loses sleeps for the heartbeat interval
 * and tries again. The lock semaphore is released only when run finally exits.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.wsplugins.CacheReaderPluginStats;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class PluginMBeansFactoryThread implements Runnable {
  private final static Logger log = Logger.getLogger(PluginMBeansFactoryThread.class);

  /**
   * Released in run's outer finally, which is reached only when an exception escapes the loop.
   */
  private Semaphore        semaphore;
  private CacheManagerConfigInfo  cacheMgrInfo;
  /**
   * Held for the whole time this thread publishes plugin MBeans, and released in the same pass
   * that took it.
   */
  private Semaphore        pluginMBeanFactoryThreadActive;
  private File             pluginMBeanFactoryFile;
  /**
   * Shared by all instances and changed by each run, it is used only for trace logging.
   */
  private static int       numInstances = 0;

  public PluginMBeansFactoryThread(Semaphore pluginMBeansThreadLock, CacheManagerConfigInfo cacheMgrInfo,
          Semaphore pluginMBeansThreadActive){
    semaphore = pluginMBeansThreadLock;
    this.cacheMgrInfo = cacheMgrInfo;
    this.pluginMBeanFactoryThreadActive = pluginMBeansThreadActive;
  }

  public void run() {
    numInstances++;
    try {
      if ( log.isTraceEnabled() ) log.trace("instance(s) running " + numInstances);
      FileOutputStream fos = null;
      FileLock fLock = null;
      while (true) {
        pluginMBeanFactoryFile = new File(cacheMgrInfo.getCacheRootFile(),
                          Location.PLUGIN_MBEAN_FACTORY_LOCKFILE_RELATIVE_PATH);
        boolean activeAcquired = false;
        try {
          if ( ensureMarkerFileExists() ) {
            // Opening the stream truncates the marker file; tryLock returns null rather than
            // waiting when another program holds the lock, and this pass then only sleeps.
            fos = new FileOutputStream(pluginMBeanFactoryFile);
            FileChannel fc = fos.getChannel();
            fLock = fc.tryLock();
            if ( fLock != null ) {
              pluginMBeanFactoryThreadActive.acquireUninterruptibly();
              activeAcquired = true;
              recordAgentInCharge();
              // startProxyPluginMBeans never returns normally; an IOException is logged and the
              // loop retries after the heartbeat, while an unchecked exception runs the finally
              // blocks and leaves run.
              startProxyPluginMBeans();
            }
          }
          else {
            if ( log.isEnabledFor(Level.ERROR) ) log.error("Failed to ensure existence of marker file: " + pluginMBeanFactoryFile.getAbsolutePath());
          }
        }
        catch ( IOException e ) {
          log.fatal(e.getMessage(), e);
        }
        finally {
          if ( fos != null ) {
            if ( fLock != null ) {
              // The lock is released before the stream is closed, because releasing a lock on a
              // closed channel fails.
              Util.releaseFileLockIgnoreIOException(fLock); fLock = null;
            }
            Util.closeOutputStreamIgnoreIOException(fos); fos = null;
          }
          // Release the permit only if this pass acquired it.
          if ( activeAcquired ) pluginMBeanFactoryThreadActive.release();
        }
        Util.sleepUninterruptibly(cacheMgrInfo.getCache().getHeartbeatInterval());
      }
    }
    finally {
      numInstances--;
      if ( log.isTraceEnabled() ) log.trace("instance(s) running " + numInstances);
      semaphore.release();
    }
  }



  private void recordAgentInCharge() throws IOException {
    PrintWriter fw = null;
    try {
      File idFile = new File(cacheMgrInfo.getCacheRootFile(), Location.PLUGIN_MBEAN_FACTORY_IDFILE_RELATIVE_PATH);
      fw = Util.getUTF8PrintWriter(idFile,false);
      fw.println(cacheMgrInfo.getName());
    }
    finally {
      if ( fw != null ) fw.close();
    }
  }

  private boolean ensureMarkerFileExists() throws IOException {
    if ( !pluginMBeanFactoryFile.exists() ) {
      PrintWriter fw = null;
      try {
        fw = Util.getUTF8PrintWriter(pluginMBeanFactoryFile);
        fw.println();
      }
      finally {
        if ( fw != null ) fw.close();
      }
    }
    return pluginMBeanFactoryFile.exists();
  }

  private void startProxyPluginMBeans() {
    Map<String, CacheReaderPluginStats> currPlugins = new HashMap<String, CacheReaderPluginStats>();

    while ( true ) {
      Map<String, CacheReaderConfigInfo> pluginMap = getPlugins();

      List<String> toBeRemoved = new ArrayList<String>();
      CacheReaderConfigInfo pCfg;
      for ( String key : currPlugins.keySet() ) {
        pCfg = pluginMap.get(key);
        // A plugin is dropped if it left the configuration or its admin URL or stat timeout
        // changed; a changed plugin is then added back with its new settings.
        if ( pCfg == null || !currPlugins.get(key).hasSameConfigData(pCfg.getAdminURL(), pCfg.getStatTimeout()) ) {
            toBeRemoved.add(key);
        }
      }
      // If nothing was removed and the sizes match, every remaining key is in the configuration,
      // so the key sets are equal and the add scan can be skipped; with current {A,B} and config
      // {A,C}, B is removed and C added.
      boolean needToAdd = (toBeRemoved.size() > 0) || (currPlugins.size() != pluginMap.size());

      removePluginMBeans(currPlugins, toBeRemoved);

      if ( needToAdd ) {
          List<String> toBeAdded = new ArrayList<String>();
          for ( String key : pluginMap.keySet() ) {
              if ( !currPlugins.containsKey(key) ) {
                  toBeAdded.add(key);
              }
          }
          addPluginMBeans(currPlugins, toBeAdded, pluginMap);
      }

      Util.sleepUninterruptibly(cacheMgrInfo.getCache().getPluginRevalidationInterval());
    }
  }

  private static void removePluginMBeans(Map<String, CacheReaderPluginStats> currPlugins, List<String> toBeRemoved) {
    for ( String key : toBeRemoved ) {
      JmxUtil.unregisterMBean(JmxUtil.getObjectName("CacheReaderPlugin", key, "runtime"));
      currPlugins.remove(key);
    }
    // The list is emptied in place, so the caller's list is also empty afterwards.
    toBeRemoved.clear();
  }

  private static void addPluginMBeans(Map<String, CacheReaderPluginStats> currPlugins, List<String> toBeAdded, Map<String, CacheReaderConfigInfo> pluginMap) {
    CacheReaderConfigInfo pCfg = null;
    CacheReaderPluginStats pStat = null;
    for ( String key : toBeAdded ) {
      pCfg = pluginMap.get(key);
      pStat = new CacheReaderPluginStats(pCfg.getName(), pCfg.getAdminURL(), pCfg.getStatTimeout());
      JmxUtil.registerMBean(pStat, JmxUtil.getObjectName("CacheReaderPlugin", pCfg.getName(), "runtime"));
      // Keyed by the plugin name, which matches the key used in the map built by getPlugins.
      currPlugins.put(pCfg.getName(), pStat);
    }
  }

  private Map<String, CacheReaderConfigInfo> getPlugins() {
    Config config = cacheMgrInfo.getConfig();
    List<CacheReaderConfigInfo> pluginList = config.getRemoteCacheReadersForCache(cacheMgrInfo.getCache().getName());
    Map<String, CacheReaderConfigInfo> pluginMap = new HashMap<String, CacheReaderConfigInfo>(pluginList.size());
    // The configuration is read again on every revalidation pass, so changes are picked up; if two
    // plugins share a name, the later one in the list wins.
    for ( CacheReaderConfigInfo plugin : pluginList ) pluginMap.put(plugin.getName(), plugin);
    return pluginMap;
  }
}
