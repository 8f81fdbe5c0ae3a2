package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-bound cache settings. Most values are strings that keep their units, e.g. "60sec" or "95%".
 * The setters keep values exactly as given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cache")
public class Cache extends Component implements Serializable
{

   @XmlAttribute
   protected String autoGenerationMark;
   @XmlAttribute
   protected String bitBreakdown;
   @XmlAttribute
   protected String cacheFileMgrDaemonBatchScanSize;
   @XmlAttribute
   protected String cacheFileMgrDaemonSampleSize;
   @XmlAttribute
   protected String cacheFileMgrDaemonSamplingFrequency;
   @XmlAttribute
   protected String cacheLimitHiWatermark;
   @XmlAttribute
   protected String cacheLimitLoWatermark;
   @XmlAttribute
   protected String cacheRecoveryClassName;
   @XmlAttribute
   protected String cacheRoot;
   @XmlAttribute
   protected String heartbeatInterval;
   /**
    * Written as the id of a Host element defined elsewhere in the document and resolved back to
    * that object on unmarshalling.
    */
   @XmlAttribute
   @XmlIDREF
   protected Object host;
   @XmlAttribute
   protected String invalidatedCacheMaxWaitForRegen;
   @XmlAttribute
   protected String maxBytes;
   @XmlAttribute
   protected String maxEntries;
   @XmlAttribute
   protected String mruUpdateInterval;
   @XmlAttribute
   protected String pluginRevalidationInterval;

   /**
    * Gets the value of the autoGenerationMark property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getAutoGenerationMark()
   {
      // Falls back to "25%" when unset. isSetAutoGenerationMark still returns false, so callers
      // can tell the default from an explicit value.
      if (autoGenerationMark == null) {
          return "25%";
      } else {
          return autoGenerationMark;
      }
   }

   /**
    * Sets the value of the autoGenerationMark property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setAutoGenerationMark(String value)
   {
      this.autoGenerationMark = value;
   }

   /**
    * Gets the value of the autoGenerationMark property.
    * 
    * @return
    *         true if autoGenerationMark is not null
    */
   public boolean isSetAutoGenerationMark()
   {
      return (autoGenerationMark != null);
   }

   /**
    * Gets the value of the bitBreakdown property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getBitBreakdown()
   {
      // Has no default; returns null when unset.
      return bitBreakdown;
   }

   /**
    * Sets the value of the bitBreakdown property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setBitBreakdown(String value)
   {
      this.bitBreakdown = value;
   }

   /**
    * Gets the value of the bitBreakdown property.
    * 
    * @return
    *         true if bitBreakdown is not null
    */
   public boolean isSetBitBreakdown()
   {
      return (bitBreakdown != null);
   }

   /**
    * Gets the value of the cacheFileMgrDaemonBatchScanSize property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheFileMgrDaemonBatchScanSize()
   {
      // Falls back to "5000" when unset. The value is a string, so callers parse it.
      if (cacheFileMgrDaemonBatchScanSize == null) {
          return "5000";
      } else {
          return cacheFileMgrDaemonBatchScanSize;
      }
   }

   /**
    * Sets the value of the cacheFileMgrDaemonBatchScanSize property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheFileMgrDaemonBatchScanSize(String value)
   {
      this.cacheFileMgrDaemonBatchScanSize = value;
   }

   /**
    * Gets the value of the cacheFileMgrDaemonBatchScanSize property.
    * 
    * @return
    *         true if cacheFileMgrDaemonBatchScanSize is not null
    */
   public boolean isSetCacheFileMgrDaemonBatchScanSize()
   {
      return (cacheFileMgrDaemonBatchScanSize != null);
   }

   /**
    * Gets the value of the cacheFileMgrDaemonSampleSize property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheFileMgrDaemonSampleSize()
   {
      // Falls back to "400" when unset.
      if (cacheFileMgrDaemonSampleSize == null) {
          return "400";
      } else {
          return cacheFileMgrDaemonSampleSize;
      }
   }

   /**
    * Sets the value of the cacheFileMgrDaemonSampleSize property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheFileMgrDaemonSampleSize(String value)
   {
      this.cacheFileMgrDaemonSampleSize = value;
   }

   /**
    * Gets the value of the cacheFileMgrDaemonSampleSize property.
    * 
    * @return
    *         true if cacheFileMgrDaemonSampleSize is not null
    */
   public boolean isSetCacheFileMgrDaemonSampleSize()
   {
      return (cacheFileMgrDaemonSampleSize != null);
   }

   /**
    * Gets the value of the cacheFileMgrDaemonSamplingFrequency property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheFileMgrDaemonSamplingFrequency()
   {
      // Falls back to "1hr" when unset. The unit is part of the string.
      if (cacheFileMgrDaemonSamplingFrequency == null) {
          return "1hr";
      } else {
          return cacheFileMgrDaemonSamplingFrequency;
      }
   }

   /**
    * Sets the value of the cacheFileMgrDaemonSamplingFrequency property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheFileMgrDaemonSamplingFrequency(String value)
   {
      this.cacheFileMgrDaemonSamplingFrequency = value;
   }

   /**
    * Gets the value of the cacheFileMgrDaemonSamplingFrequency property.
    * 
    * @return
    *         true if cacheFileMgrDaemonSamplingFrequency is not null
    */
   public boolean isSetCacheFileMgrDaemonSamplingFrequency()
   {
      return (cacheFileMgrDaemonSamplingFrequency != null);
   }

   /**
    * Gets the value of the cacheLimitHiWatermark property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheLimitHiWatermark()
   {
      // Falls back to "95%" when unset, which is above the low mark's default of "80%".
      if (cacheLimitHiWatermark == null) {
          return "95%";
      } else {
          return cacheLimitHiWatermark;
      }
   }

   /**
    * Sets the value of the cacheLimitHiWatermark property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheLimitHiWatermark(String value)
   {
      this.cacheLimitHiWatermark = value;
   }

   /**
    * Gets the value of the cacheLimitHiWatermark property.
    * 
    * @return
    *         true if cacheLimitHiWatermark is not null
    */
   public boolean isSetCacheLimitHiWatermark()
   {
      return (cacheLimitHiWatermark != null);
   }

   /**
    * Gets the value of the cacheLimitLoWatermark property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheLimitLoWatermark()
   {
      // Falls back to "80%" when unset, which is below the high mark's default of "95%".
      if (cacheLimitLoWatermark == null) {
          return "80%";
      } else {
          return cacheLimitLoWatermark;
      }
   }

   /**
    * Sets the value of the cacheLimitLoWatermark property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheLimitLoWatermark(String value)
   {
      this.cacheLimitLoWatermark = value;
   }

   /**
    * Gets the value of the cacheLimitLoWatermark property.
    * 
    * @return
    *         true if cacheLimitLoWatermark is not null
    */
   public boolean isSetCacheLimitLoWatermark()
   {
      return (cacheLimitLoWatermark != null);
   }

   /**
    * Gets the value of the cacheRecoveryClassName property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheRecoveryClassName()
   {
      // Falls back to a fully qualified class name when unset, so callers always get a name to
      // load.
      if (cacheRecoveryClassName == null) {
          return "com.garderen.hpd.cache.writer.local.helper.CacheRecoveryNoAction";
      } else {
          return cacheRecoveryClassName;
      }
   }

   /**
    * Sets the value of the cacheRecoveryClassName property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheRecoveryClassName(String value)
   {
      this.cacheRecoveryClassName = value;
   }

   /**
    * Gets the value of the cacheRecoveryClassName property.
    * 
    * @return
    *         true if cacheRecoveryClassName is not null
    */
   public boolean isSetCacheRecoveryClassName()
   {
      return (cacheRecoveryClassName != null);
   }

   /**
    * Gets the value of the cacheRoot property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheRoot()
   {
      // Has no default; returns null when unset.
      return cacheRoot;
   }

   /**
    * Sets the value of the cacheRoot property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setCacheRoot(String value)
   {
      this.cacheRoot = value;
   }

   /**
    * Gets the value of the cacheRoot property.
    * 
    * @return
    *         true if cacheRoot is not null
    */
   public boolean isSetCacheRoot()
   {
      return (cacheRoot != null);
   }

   /**
    * Gets the value of the heartbeatInterval property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getHeartbeatInterval()
   {
      // Falls back to "60sec" when unset.
      if (heartbeatInterval == null) {
          return "60sec";
      } else {
          return heartbeatInterval;
      }
   }

   /**
    * Sets the value of the heartbeatInterval property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setHeartbeatInterval(String value)
   {
      this.heartbeatInterval = value;
   }

   /**
    * Gets the value of the heartbeatInterval property.
    * 
    * @return
    *         true if heartbeatInterval is not null
    */
   public boolean isSetHeartbeatInterval()
   {
      return (heartbeatInterval != null);
   }

   /**
    * Gets the value of the host property.
    * 
    * @return
    *         possible object is {@link Host}
    */
   public Object getHost()
   {
      return host;
   }

   /**
    * Sets the value of the host property.
    * 
    * @param value
    *           allowed object is {@link Host}
    */
   public void setHost(Object value)
   {
      this.host = value;
   }

   /**
    * Gets the value of the host property.
    * 
    * @return
    *         true if host is not null
    */
   public boolean isSetHost()
   {
      return (host != null);
   }

   /**
    * Gets the value of the invalidatedCacheMaxWaitForRegen property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getInvalidatedCacheMaxWaitForRegen()
   {
      // Falls back to "30sec" when unset.
      if (invalidatedCacheMaxWaitForRegen == null) {
          return "30sec";
      } else {
          return invalidatedCacheMaxWaitForRegen;
      }
   }

   /**
    * Sets the value of the invalidatedCacheMaxWaitForRegen property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setInvalidatedCacheMaxWaitForRegen(String value)
   {
      this.invalidatedCacheMaxWaitForRegen = value;
   }

   /**
    * Gets the value of the invalidatedCacheMaxWaitForRegen property.
    * 
    * @return
    *         true if invalidatedCacheMaxWaitForRegen is not null
    */
   public boolean isSetInvalidatedCacheMaxWaitForRegen()
   {
      return (invalidatedCacheMaxWaitForRegen != null);
   }

   /**
    * Gets the value of the maxBytes property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getMaxBytes()
   {
      // Falls back to the string "-1" when unset. isSetMaxBytes tells this default apart from an
      // explicit "-1".
      if (maxBytes == null) {
          return "-1";
      } else {
          return maxBytes;
      }
   }

   /**
    * Sets the value of the maxBytes property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setMaxBytes(String value)
   {
      this.maxBytes = value;
   }

   /**
    * Gets the value of the maxBytes property.
    * 
    * @return
    *         true if maxBytes is not null
    */
   public boolean isSetMaxBytes()
   {
      return (maxBytes != null);
   }

   /**
    * Gets the value of the maxEntries property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getMaxEntries()
   {
      // Falls back to the string "-1" when unset, like maxBytes.
      if (maxEntries == null) {
          return "-1";
      } else {
          return maxEntries;
      }
   }

   /**
    * Sets the value of the maxEntries property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setMaxEntries(String value)
   {
      this.maxEntries = value;
   }

   /**
    * Gets the value of the maxEntries property.
    * 
    * @return
    *         true if maxEntries is not null
    */
   public boolean isSetMaxEntries()
   {
      return (maxEntries != null);
   }

   /**
    * Gets the value of the mruUpdateInterval property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getMruUpdateInterval()
   {
      // Falls back to "60sec" when unset.
      if (mruUpdateInterval == null) {
          return "60sec";
      } else {
          return mruUpdateInterval;
      }
   }

   /**
    * Sets the value of the mruUpdateInterval property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setMruUpdateInterval(String value)
   {
      this.mruUpdateInterval = value;
   }

   /**
    * Gets the value of the mruUpdateInterval property.
    * 
    * @return
    *         true if mruUpdateInterval is not null
    */
   public boolean isSetMruUpdateInterval()
   {
      return (mruUpdateInterval != null);
   }

   /**
    * Gets the value of the pluginRevalidationInterval property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getPluginRevalidationInterval()
   {
      // Falls back to "60sec" when unset.
      if (pluginRevalidationInterval == null) {
          return "60sec";
      } else {
          return pluginRevalidationInterval;
      }
   }

   /**
    * Sets the value of the pluginRevalidationInterval property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setPluginRevalidationInterval(String value)
   {
      this.pluginRevalidationInterval = value;
   }

   /**
    * Gets the value of the pluginRevalidationInterval property.
    * 
    * @return
    *         true if pluginRevalidationInterval is not null
    */
   public boolean isSetPluginRevalidationInterval()
   {
      return (pluginRevalidationInterval != null);
   }

}
