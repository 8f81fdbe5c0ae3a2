package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-bound cache manager settings. Optional numbers and flags are boxed so that "unset" differs
 * from 0 or false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cacheManager")
public class CacheManager extends HostedComponent implements Serializable
{

   /**
    * Written as the id of a Cache element and resolved back to that object on unmarshalling. The
    * attribute is required.
    */
   @XmlAttribute(required = true)
   @XmlIDREF
   protected Object cache;
   @XmlAttribute
   protected String cacheRoot;
   /**
    * Written as the id of a Host element and resolved back to that object on unmarshalling.
    */
   @XmlAttribute
   @XmlIDREF
   protected Object dmAliasHost;
   @XmlAttribute
   protected Integer dmAliasPort;
   @XmlAttribute
   protected Integer regenPoolSize;
   @XmlAttribute
   protected Boolean secure;
   /**
    * Required attribute; getType returns null when it is missing.
    */
   @XmlAttribute(required = true)
   protected ProxyType type;

   /**
    * Gets the value of the cache property.
    * 
    * @return
    *         possible object is {@link Cache}
    */
   public Object getCache()
   {
      return cache;
   }

   /**
    * Sets the value of the cache property.
    * 
    * @param value
    *           allowed object is {@link Cache}
    */
   public void setCache(Object value)
   {
      this.cache = value;
   }

   /**
    * Gets the value of the cache property.
    * 
    * @return
    *         true if cache is not null
    */
   public boolean isSetCache()
   {
      return (cache != null);
   }

   /**
    * Gets the value of the cacheRoot property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getCacheRoot()
   {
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
    * Gets the value of the dmAliasHost property.
    * 
    * @return
    *         possible object is {@link Host}
    */
   public Object getDmAliasHost()
   {
      return dmAliasHost;
   }

   /**
    * Sets the value of the dmAliasHost property.
    * 
    * @param value
    *           allowed object is {@link Host}
    */
   public void setDmAliasHost(Object value)
   {
      this.dmAliasHost = value;
   }

   /**
    * Gets the value of the dmAliasHost property.
    * 
    * @return
    *         true if dmAliasHost is not null
    */
   public boolean isSetDmAliasHost()
   {
      return (dmAliasHost != null);
   }

   /**
    * Gets the value of the dmAliasPort property.
    * 
    */
   public int getDmAliasPort()
   {
      // Unboxes the field, so this throws NullPointerException when unset. Check isSetDmAliasPort
      // first.
      return dmAliasPort;
   }

   /**
    * Sets the value of the dmAliasPort property.
    * 
    */
   public void setDmAliasPort(int value)
   {
      // Boxes the value, after which isSetDmAliasPort returns true.
      this.dmAliasPort = value;
   }

   /**
    * Gets the value of the dmAliasPort property.
    * 
    * @return
    *         true if dmAliasPort is not null
    */
   public boolean isSetDmAliasPort()
   {
      return (dmAliasPort != null);
   }

   /**
    * Unsets the value of the dmAliasPort property.
    * 
    */
   public void unsetDmAliasPort()
   {
      this.dmAliasPort = null;
   }

   /*
    * Gets the value of the regenPoolSize property.
    * 
    */
   public int getRegenPoolSize()
   {
      // Falls back to 10 when unset. isSetRegenPoolSize still returns false.
      if (regenPoolSize == null) {
         return 10;
      } else {
         return regenPoolSize;
      }
   }

   /**
    * Sets the value of the regenPoolSize property.
    * 
    */
   public void setRegenPoolSize(int value)
   {
      this.regenPoolSize = value;
   }

   /**
    * Gets the value of the regenPoolSize property.
    * 
    * @return
    *         true if regenPoolSize is not null
    */
   public boolean isSetRegenPoolSize()
   {
      return (regenPoolSize != null);
   }

   /**
    * Unsets the value of the regenPoolSize property.
    * 
    */
   public void unsetRegenPoolSize()
   {
      this.regenPoolSize = null;
   }

   /**
    * Gets the value of the secure property.
    * 
    * @return
    *         possible object is {@link Boolean}
    */
   public boolean isSecure()
   {
      // An unset value reads as false.
      if (secure == null) {
         return false;
      } else {
         return secure;
      }
   }

   /**
    * Sets the value of the secure property.
    * 
    * @param value
    *           allowed object is {@link Boolean}
    */
   public void setSecure(boolean value)
   {
      this.secure = value;
   }

   /**
    * Gets the value of the secure property.
    * 
    * @return
    *         true if secure is not null
    */
   public boolean isSetSecure()
   {
      return (secure != null);
   }

   /**
    * Unsets the value of the secure property.
    * 
    */
   public void unsetSecure()
   {
      this.secure = null;
   }

   /**
    * Gets the value of the type property.
    * 
    * @return
    *         possible object is {@link ProxyType}
    */
   public ProxyType getType()
   {
      return type;
   }

   /**
    * Sets the value of the type property.
    * 
    * @param value
    *           allowed object is {@link ProxyType}
    */
   public void setType(ProxyType value)
   {
      this.type = value;
   }

   /**
    * Gets the value of the type property.
    * 
    * @return
    *         true if type is not null
    */
   public boolean isSetType()
   {
      return (type != null);
   }

}
