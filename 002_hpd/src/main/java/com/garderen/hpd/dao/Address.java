package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, not the accessors. The host is a reference; port and optional
 * JVM id are plain attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "address")
public class Address extends Dao implements Serializable
{

   /**
    * Written as the id of a Host element defined elsewhere in the document. Unmarshalling resolves
    * it back to that object, so it must not be a bare string.
    */
   @XmlAttribute(required = true)
   @XmlIDREF
   protected Object host;
   @XmlAttribute
   protected String jvmid;
   @XmlAttribute(required = true)
   protected int port;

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
    * Gets the value of the jvmid property.
    * 
    * @return
    *         possible object is {@link String}
    */
   public String getJvmid()
   {
      return jvmid;
   }

   /**
    * Sets the value of the jvmid property.
    * 
    * @param value
    *           allowed object is {@link String}
    */
   public void setJvmid(String value)
   {
      this.jvmid = value;
   }

   /**
    * Gets the value of the jvmid property.
    * 
    * @return
    *         true if jvmid is not null
    */
   public boolean isSetJvmid()
   {
      return (jvmid != null);
   }

   /**
    * Gets the value of the port property.
    * 
    */
   public int getPort()
   {
      return port;
   }

   /**
    * Sets the value of the port property.
    * 
    */
   public void setPort(int value)
   {
      this.port = value;
   }

   /**
    * Gets the value of the port property.
    * 
    * @return
    *         always true
    */
   public boolean isSetPort()
   {
      // The port is a primitive with no unset state, so it always counts as set. An absent
      // attribute reads as 0.
      return true;
   }

}
