package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the configServer type. Getter defaults are not marshalled because the fields
 * are read directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configServer")
public class ConfigServer extends Component implements Serializable
{

    @XmlAttribute
    protected String cacheManagerServicePattern;
    /**
     * static final, so every instance carries "7.0" and no setter can change it. The value is the
     * same literal that ConfigInfoDao stores as the row version.
     */
    @XmlAttribute(name = "configVersion")
    public static final String CONFIG_VERSION = "7.0";
    @XmlAttribute
    protected String dependencyManagerServicePattern;
    @XmlAttribute
    protected String externalCacheServicePattern;
    @XmlAttribute
    protected String jmxServicePattern;
    @XmlAttribute
    protected String pageGeneratorServicePattern;
    @XmlAttribute
    protected String webAppContext;
    @XmlAttribute
    protected String webServerAdminServicePattern;

    /**
     * Gets the value of the cacheManagerServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCacheManagerServicePattern() {
        // Defaults are patterns with ${host}, ${port} and ${webAppContext} placeholders. This
        // class returns them unexpanded.
        if (cacheManagerServicePattern == null) {
            return  "http://${host}:${port}/${webAppContext}/remoting/CacheWriter-httpinvoker";
        } else {
            return cacheManagerServicePattern;
        }
    }

    /**
     * Sets the value of the cacheManagerServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCacheManagerServicePattern(String value) {
        this.cacheManagerServicePattern = value;
    }

    public boolean isSetCacheManagerServicePattern() {
        return (this.cacheManagerServicePattern!= null);
    }

    /**
     * Gets the value of the dependencyManagerServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDependencyManagerServicePattern() {
        if (dependencyManagerServicePattern == null) {
            return  "http://${host}:${port}/${webAppContext}/remoting/InvalidationService";
        } else {
            return dependencyManagerServicePattern;
        }
    }

    /**
     * Sets the value of the dependencyManagerServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDependencyManagerServicePattern(String value) {
        this.dependencyManagerServicePattern = value;
    }

    public boolean isSetDependencyManagerServicePattern() {
        return (this.dependencyManagerServicePattern!= null);
    }

    /**
     * Gets the value of the externalCacheServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExternalCacheServicePattern() {
        if (externalCacheServicePattern == null) {
            // externalCacheServicePattern and pageGeneratorServicePattern share the same default,
            // but each is stored separately.
            return  "http://${host}:${port}/${webAppContext}";
        } else {
            return externalCacheServicePattern;
        }
    }

    /**
     * Sets the value of the externalCacheServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExternalCacheServicePattern(String value) {
        this.externalCacheServicePattern = value;
    }

    public boolean isSetExternalCacheServicePattern() {
        return (this.externalCacheServicePattern!= null);
    }

    /**
     * Gets the value of the jmxServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJmxServicePattern() {
        if (jmxServicePattern == null) {
            // Unlike the other defaults, this one uses the service:jmx:hessian scheme rather than
            // http.
            return  "service:jmx:hessian://${host}:${port}/${webAppContext}/hessian";
        } else {
            return jmxServicePattern;
        }
    }

    /**
     * Sets the value of the jmxServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJmxServicePattern(String value) {
        this.jmxServicePattern = value;
    }

    public boolean isSetJmxServicePattern() {
        return (this.jmxServicePattern!= null);
    }

    /**
     * Gets the value of the pageGeneratorServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPageGeneratorServicePattern() {
        if (pageGeneratorServicePattern == null) {
            return  "http://${host}:${port}/${webAppContext}";
        } else {
            return pageGeneratorServicePattern;
        }
    }

    /**
     * Sets the value of the pageGeneratorServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPageGeneratorServicePattern(String value) {
        this.pageGeneratorServicePattern = value;
    }

    public boolean isSetPageGeneratorServicePattern() {
        return (this.pageGeneratorServicePattern!= null);
    }

    /**
     * Gets the value of the webAppContext property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWebAppContext() {
        if (webAppContext == null) {
            // An absent attribute reads as "vgnhpdadmin". This value is not substituted into the
            // stored patterns here.
            return  "vgnhpdadmin";
        } else {
            return webAppContext;
        }
    }

    /**
     * Sets the value of the webAppContext property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWebAppContext(String value) {
        this.webAppContext = value;
    }

    public boolean isSetWebAppContext() {
        return (this.webAppContext!= null);
    }

    /**
     * Gets the value of the webServerAdminServicePattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWebServerAdminServicePattern() {
        if (webServerAdminServicePattern == null) {
            // This default names vgnhpdadmin literally and has no ${webAppContext} placeholder, so
            // changing webAppContext leaves it as is.
            return  "http://${host}:${port}/vgnhpdadmin";
        } else {
            return webServerAdminServicePattern;
        }
    }

    /**
     * Sets the value of the webServerAdminServicePattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWebServerAdminServicePattern(String value) {
        this.webServerAdminServicePattern = value;
    }

    public boolean isSetWebServerAdminServicePattern() {
        return (this.webServerAdminServicePattern!= null);
    }

}
