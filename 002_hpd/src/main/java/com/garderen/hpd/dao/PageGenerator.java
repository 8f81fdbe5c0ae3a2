package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * <p>
 * Java class for pageGenerator complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="pageGenerator">
 *   &lt;complexContent>
 *     &lt;extension base="component">
 *       &lt;sequence>
 *         &lt;element name="listenAddresses" type="addressListDao"/>
 *         &lt;element name="cmAliases" type="addressListDao" minOccurs="0"/>
 *         &lt;element name="dmcAliases" type="addressListDao" minOccurs="0"/>
 *         &lt;element name="cacheableCookies" type="cookieListDao" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="includeReasonHeader" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="secure" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="webAppContext" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="webAppRemotingServlet" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pageGenerator", propOrder = { "listenAddresses", "cmAliases",
		"dmcAliases", "cacheableCookies", })
public class PageGenerator extends Component implements Serializable {

	// Fields use the Dao subclasses as their declared types, and each setter casts its AddressList
	// or CookieList argument to the Dao type. Passing any other implementation throws
	// ClassCastException. Passing null clears the field, and isSet then reports false.
	@XmlElement(required = true, type = AddressListDao.class)
	protected AddressListDao listenAddresses;
	@XmlElement(type = AddressListDao.class)
	protected AddressListDao cmAliases;
	@XmlElement(type = AddressListDao.class)
	protected AddressListDao dmcAliases;
	@XmlElement(type = CookieListDao.class)
	protected CookieListDao cacheableCookies;
	// The Boolean wrappers keep an absent attribute as null. This lets isSet tell "not given"
	// apart from an explicit false, while the getters still apply the defaults.
	@XmlAttribute
	protected Boolean includeReasonHeader;
	@XmlAttribute
	protected Boolean secure;
	// This attribute is required by the schema, but the getter has no fallback and returns null
	// when it was never set.
	@XmlAttribute(required = true)
	protected String webAppContext;
	@XmlAttribute
	protected String webAppRemotingServlet;

	/**
	 * Gets the value of the listenAddresses property.
	 * 
	 * @return possible object is {@link AddressList }
	 * 
	 */
	public AddressList getListenAddresses() {
		return listenAddresses;
	}

	/**
	 * Sets the value of the listenAddresses property.
	 * 
	 * @param value
	 *            allowed object is {@link AddressList }
	 * 
	 */
	public void setListenAddresses(AddressList value) {
		// A non-Dao AddressList fails here with ClassCastException.
		this.listenAddresses = (AddressListDao) value;
	}

	/**
	 * Returns whether the listenAddresses property is set.
	 * 
	 */
	public boolean isSetListenAddresses() {
		return (this.listenAddresses != null);
	}

	/**
	 * Gets the value of the cmAliases property.
	 * 
	 * @return possible object is {@link AddressList }
	 * 
	 */
	public AddressList getCmAliases() {
		return cmAliases;
	}

	/**
	 * Sets the value of the cmAliases property.
	 * 
	 * @param value
	 *            allowed object is {@link AddressList }
	 * 
	 */
	public void setCmAliases(AddressList value) {
		this.cmAliases = (AddressListDao) value;
	}

	/**
	 * Returns whether the cmAliases property is set.
	 * 
	 */
	public boolean isSetCmAliases() {
		return (this.cmAliases != null);
	}

	/**
	 * Gets the value of the dmcAliases property.
	 * 
	 * @return possible object is {@link AddressList }
	 * 
	 */
	public AddressList getDmcAliases() {
		return dmcAliases;
	}

	/**
	 * Sets the value of the dmcAliases property.
	 * 
	 * @param value
	 *            allowed object is {@link AddressList }
	 * 
	 */
	public void setDmcAliases(AddressList value) {
		this.dmcAliases = (AddressListDao) value;
	}

	/**
	 * Returns whether the dmcAliases property is set.
	 * 
	 */
	public boolean isSetDmcAliases() {
		return (this.dmcAliases != null);
	}

	/**
	 * Gets the value of the cacheableCookies property.
	 * 
	 * @return possible object is {@link CookieList }
	 * 
	 */
	public CookieList getCacheableCookies() {
		return cacheableCookies;
	}

	/**
	 * Sets the value of the cacheableCookies property.
	 * 
	 * @param value
	 *            allowed object is {@link CookieList }
	 * 
	 */
	public void setCacheableCookies(CookieList value) {
		// The same cast rule as the address lists: only a CookieListDao or null is accepted.
		this.cacheableCookies = (CookieListDao) value;
	}

	/**
	 * Returns whether the cacheableCookies property is set.
	 * 
	 */
	public boolean isSetCacheableCookies() {
		return (this.cacheableCookies != null);
	}

	/**
	 * Gets the value of the includeReasonHeader property. Default value
	 * {@code true}
	 * 
	 */
	public boolean isIncludeReasonHeader() {
		// A null value means the attribute was absent, so the getter reports the schema default of
		// true.
		if (includeReasonHeader == null) {
			return true;
		} else {
			return includeReasonHeader;
		}
	}

	/**
	 * Sets the value of the includeReasonHeader property.
	 * 
	 */
	public void setIncludeReasonHeader(boolean value) {
		this.includeReasonHeader = value;
	}

	/**
	 * Returns whether the includeReasonHeader property is set.
	 * 
	 */
	public boolean isSetIncludeReasonHeader() {
		return (this.includeReasonHeader != null);
	}

	/**
	 * Unsets the value of the includeReasonHeader property.
	 * 
	 * 
	 */
	public void unsetIncludeReasonHeader() {
		// After unsetting, the getter reports true again, not false.
		this.includeReasonHeader = null;
	}

	/**
	 * Gets the value of the secure property. Default value {@code false}
	 * 
	 */
	public boolean isSecure() {
		// If the attribute is absent, the getter reports false.
		if (secure == null) {
			return false;
		} else {
			return secure;
		}
	}

	/**
	 * Sets the value of the secure property.
	 * 
	 */
	public void setSecure(boolean value) {
		this.secure = value;
	}

	/**
	 * Returns whether the secure property is set.
	 * 
	 */
	public boolean isSetSecure() {
		return (this.secure != null);
	}

	/**
	 * Unsets the value of the secure property.
	 * 
	 * 
	 */
	public void unsetSecure() {
		this.secure = null;
	}

	/**
	 * Gets the value of the webAppContext property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWebAppContext() {
		return webAppContext;
	}

	/**
	 * Sets the value of the webAppContext property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWebAppContext(String value) {
		this.webAppContext = value;
	}

	/**
	 * Returns whether the webAppContext property is set.
	 * 
	 */
	public boolean isSetWebAppContext() {
		return (this.webAppContext != null);
	}

	/**
	 * Gets the value of the webAppRemotingServlet property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWebAppRemotingServlet() {
		// An absent attribute falls back to "remoting". isSetWebAppRemotingServlet still returns
		// false in that case, so callers can tell the default from an explicit value.
		if (webAppRemotingServlet == null) {
			return "remoting";
		} else {
			return webAppRemotingServlet;
		}
	}

	/**
	 * Sets the value of the webAppRemotingServlet property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWebAppRemotingServlet(String value) {
		this.webAppRemotingServlet = value;
	}

	/**
	 * Returns whether the webAppRemotingServlet property is set.
	 * 
	 */
	public boolean isSetWebAppRemotingServlet() {
		return (this.webAppRemotingServlet != null);
	}

}
