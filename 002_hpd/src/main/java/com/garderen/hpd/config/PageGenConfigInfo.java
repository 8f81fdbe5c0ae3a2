/*
 * Wraps a PageGeneratorDao and exposes its settings as config properties; every getter and setter
 * reads or writes the DAO from getDao. Address lists are converted between the DAO's AddressList
 * form, Socket lists and pair strings through Socket's helpers. When several listen addresses are
 * configured, the one for this JVM is chosen by matching Util.getJvmid() against each address's
 * jvmid, which is why init demands a jvmid on every address in that case. getMetadata advertises
 * the attribute names declared below, and reconfigure copies the ones present in a ConfigMBean
 * back into the DAO.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Address;
import com.garderen.hpd.dao.AddressList;
import com.garderen.hpd.dao.AddressListDao;
import com.garderen.hpd.dao.Cookie;
import com.garderen.hpd.dao.CookieList;
import com.garderen.hpd.dao.CookieListDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.Host;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.dao.PageGeneratorDao;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PageGenConfigInfo extends ComponentConfigInfo {
    private static final Logger log = Logger.getLogger(PageGenConfigInfo.class);
    public PageGenConfigInfo() {
    }
    /**
     * Wraps the single socket in a one-element list, so init sees exactly one listen address and
     * needs no jvmid.
     */
    public PageGenConfigInfo(String componentName, Socket socket, String webApplicationContextPath, String webAppRemotingServlet) {
        super(componentName);
        setListenAddresses(Arrays.asList(new Socket[]{socket}));
        setWebAppContext(webApplicationContextPath);
        setWebAppRemotingServlet(webAppRemotingServlet);
    }

    /**
     * Runs the inherited checks first, then requires a non-empty listen address list, a web app
     * context and a remoting servlet. With more than one listen address, each socket needs a
     * non-empty jvmid, because the per-JVM lookups below match on it. For example, two sockets
     * where one has jvmid "" are rejected.
     */
    @Override
    public void init() {
        super.init();

        if (getListenAddresses() == null || getListenAddresses().isEmpty()) {
            explode("No listenAddresses specified for page generator " + getQuotedName());
        }
        if (getWebAppContext() == null) {
            explode("No webAppContext specified for page generator " + getQuotedName());
        }
        if (getWebAppRemotingServlet() == null) {
            explode("No webAppRemotingServlet specified for page generator " + getQuotedName());
        }
        if (getListenAddresses().size() > 1) {
            for (Socket socket : getListenAddresses()) {
                if (socket.getJvmId() == null || socket.getJvmId().length() == 0) {
                    explode("Clustered listenAddresses requires jvmid for " + getQuotedName());
                }
            }
        }
    }

    public boolean isSecure() {
        return getDao().isSecure();
    }
    public void setSecure(boolean b) {
        getDao().setSecure(b);
    }
    public String getWebAppContext() {
        return getDao().getWebAppContext();
    }
    public void setWebAppContext(String webAppContext) {
        getDao().setWebAppContext(webAppContext);
    }
    public String getWebAppRemotingServlet() {
        return getDao().getWebAppRemotingServlet();
    }
    public void setWebAppRemotingServlet(String webAppRemotingServlet) {
        getDao().setWebAppRemotingServlet(webAppRemotingServlet);
    }

    /**
     * Resolves the host this JVM serves from the raw DAO list. A single address is used whatever
     * its jvmid; otherwise the address whose jvmid equals Util.getJvmid() is taken. Each failure
     * path calls explode and then returns null.
     */
    public HostConfigInfo getLocalHost() {
        AddressList addressList = getDao().getListenAddresses();
        if (addressList == null) {
            explode("No listen addresses available for " + getQuotedName());
            return null;
        }
        List<Address> addresses = addressList.getAddress();
        if (addresses == null || addresses.size() == 0) {
            explode("No listen addresses available for " + getQuotedName());
            return null;
        }

        if (addresses.size() == 1) {
            Host host = (Host) addresses.get(0).getHost();
            return findHost(host);
        }

        String jvmId = Util.getJvmid();
        if (jvmId == null) {
            explode("\"com.garderen.jvmid\" property not specified; cannot determine page generator's host");
            return null;
        }
        for (Address address : addresses) {
            if (jvmId.equals(address.getJvmid())) {
                Host host = (Host) address.getHost();
                return findHost(host);
            }
        }
        explode("Cannot locate host with jvmid of \"" + jvmId + "\"");
        return null;
    }

    // A config client rebuilds the addresses from listenAddressPairs, with the id host:port: there
    // the host is found by its host name.
    private HostConfigInfo findHost(Host host) {
        // The id lookup takes precedence; the host-name lookup runs only when no config is
        // registered under the host's id.
        HostConfigInfo found = (HostConfigInfo) getConfig().findByName(host.getId());
        return found != null ? found : getConfig().getHostByHostName(host.getHostName());
    }

    public List<Socket> getListenAddresses() {
        // Null, not an empty list, signals that the DAO has no listen addresses set, and init
        // reports that case as missing.
        if (! getDao().isSetListenAddresses()) return null;
        AddressList addressList = getDao().getListenAddresses();
        return Socket.toSocketList(addressList.getAddress());
    }
    public void setListenAddresses(List<Socket> sockets) {
        // A null argument stores a null list, while an empty one stores an empty AddressListDao.
        // Sockets are converted with Socket.toAddress in order, so the list keeps their order.
        AddressListDao addressList = null;
        if (sockets != null) {
            addressList = new AddressListDao();
            for (Socket socket : sockets) {
                addressList.getAddress().add(Socket.toAddress(socket));
            }
        }
        getDao().setListenAddresses(addressList);
    }
    public String getListenAddressPairs() {
        return Socket.toString(getListenAddresses());
    }
    /**
     * Parses the pair string with Socket.toSocketList and replaces the whole listen list;
     * getListenAddressPairs formats it back with Socket.toString.
     */
    public void setListenAddressPairs(String pairs) {
        setListenAddresses(Socket.toSocketList(pairs));
    }

    /**
     * Same selection as getLocalHost, but over Socket objects, and it fails by logging and
     * throwing HPDConfigException. For example, with sockets whose jvmids are "a" and "b",
     * Util.getJvmid() returning "b" yields the second socket. A value of "c" yields the error
     * naming jvmid 'c'.
     */
    public Socket getListenAddress() {
        List<Socket> addresses = getListenAddresses();
        Socket sci = null;
        String msg = null;
        if (addresses == null || addresses.size() == 0) {
            msg = "No listen address specified for page generator";
        } else if (addresses.size() == 1) {
            sci = addresses.get(0);
        } else {
            String jvmid = Util.getJvmid();
            if (jvmid != null) {
                for (Iterator i = addresses.iterator(); i.hasNext(); ) {
                    Socket info = (Socket) i.next();
                    String id = info.getJvmId();
                    if (id != null && jvmid.equals(id) ) {
                        sci = info;
                        break;
                    }
                }
                if (sci == null) {
                    msg = "No page generator listen address specified for jvmid '" + jvmid + "'";
                }
            } else {
                msg = "\"com.garderen.jvmid\" property not specified; cannot determine page generator's listen address";
            }
        }
        if (sci == null) {
            // Reached without a message only when the single listed element is itself null.
            if (msg == null) {
                msg = "Cannot determine page generator listen address";
            }
            HPDConfigException e = new HPDConfigException(msg);
            log.error(msg, e);
            throw e;
        }
        return sci;
    }

    /**
     * Falls back to the listen addresses when no aliases are set, so callers see the listen
     * addresses as the effective aliases.
     */
    public List<Socket> getDmcAliases() {
        if (getDao().isSetDmcAliases()) {
            return Socket.toSocketList(getDao().getDmcAliases().getAddress());
        }
        return getListenAddresses();
    }
    public void setDmcAliases(List<Socket> sockets) {
        // Same conversion as setListenAddresses, written to the dmcAliases list.
        AddressListDao addressList = null;
        if (sockets != null) {
            addressList = new AddressListDao();
            for (Socket socket : sockets) {
                addressList.getAddress().add(Socket.toAddress(socket));
            }
        }
        getDao().setDmcAliases(addressList);
    }
    public String getDmcAliasPairs() {
        return Socket.toString(getDmcAliases());
    }
    /**
     * Unlike getDmcAliasPairs, returns null when no aliases are set, which tells an explicit value
     * apart from the listen-address fallback.
     */
    public String getRawDmcAliasPairs() {
        if (! getDao().isSetDmcAliases()) {
            return null;
        }
        return getDmcAliasPairs();
    }
    public void setDmcAliasPairs(String pairs) {
        setDmcAliases(Socket.toSocketList(pairs));
    }

    /**
     * Same fallback to the listen addresses as getDmcAliases.
     */
    public List<Socket> getCmAliases() {
        if (getDao().isSetCmAliases()) {
            return Socket.toSocketList(getDao().getCmAliases().getAddress());
        }
        return getListenAddresses();
    }
    public void setCmAliases(List<Socket> sockets) {
        AddressListDao addressList = null;
        if (sockets != null) {
            addressList = new AddressListDao();
            for (Socket socket : sockets) {
                addressList.getAddress().add(Socket.toAddress(socket));
            }
        }
        getDao().setCmAliases(addressList);
    }
    public String getCmAliasPairs() {
        return Socket.toString(getCmAliases());
    }
    /**
     * Null when unset, so the fallback in getCmAliases is not reported as a configured value.
     */
    public String getRawCmAliasPairs() {
        if (! getDao().isSetCmAliases()) {
            return null;
        }
        return getCmAliasPairs();
    }
    public void setCmAliasPairs(String pairs) {
        setCmAliases(Socket.toSocketList(pairs));
    }

    public List<Cookie> getCacheableCookies() {
        // Null means the DAO has no cookie list set.
        if (! getDao().isSetCacheableCookies()) {
            return null;
        }
        CookieList cookieList = getDao().getCacheableCookies();
        return cookieList.getCookie();
    }
    public void setCacheableCookies(List<Cookie> cookies) {
        // The given cookies are added to a new CookieListDao, so later changes to the caller's
        // list do not reach the DAO. A null argument stores no list.
        CookieListDao cookieList = null;
        if (cookies != null) {
            cookieList = new CookieListDao();
            for (Cookie cookie : cookies) {
                cookieList.getCookie().add(cookie);
            }
        }
        getDao().setCacheableCookies(cookieList);
    }
    public boolean includeReasonHeader() {
        return getDao().isIncludeReasonHeader();
    }
    public void setIncludeReasonHeader(boolean b) {
        getDao().setIncludeReasonHeader(b);
    }

    /**
     * Attribute names shared by getMetadata and reconfigure. PAGE_GENERATOR_NAME equals the
     * default id that JaxbBeanFactory assigns to a page generator DAO without one.
     */
    public static final String PAGE_GENERATOR_NAME     = "pageGenerator";
    public static final String WEB_APP_CONTEXT         = "webAppContext";
    public static final String WEB_APP_REMOTING_SERVLET   = "webAppRemotingServlet";
    public static final String LISTEN_ADDRESS_PAIRS    = "listenAddressPairs";
    public static final String DMC_ALIAS_PAIRS         = "dmcAliasPairs";
    public static final String CM_ALIAS_PAIRS          = "cmAliasPairs";
    public static final String SECURE                  = "secure";
    public static final String CACHEABLE_COOKIES       = "cacheableCookies";
    public static final String INCLUDE_REASON_HEADER   = "includeReasonHeader";

    @Override
    public Metadata getMetadata() {
        // Extends the inherited metadata with this component's attributes, each typed by its class
        // name.
        Metadata data = super.getMetadata();
        data.addAttribute(WEB_APP_CONTEXT, String.class.getName(), false, true);
        data.addAttribute(WEB_APP_REMOTING_SERVLET, String.class.getName(), false, true);
        data.addAttribute(LISTEN_ADDRESS_PAIRS, String.class.getName(), false, true);
        data.addAttribute(DMC_ALIAS_PAIRS, String.class.getName(), false, true);
        data.addAttribute(CM_ALIAS_PAIRS, String.class.getName(), false, true);
        data.addAttribute(SECURE, Boolean.class.getName(), false, true, true);
        data.addAttribute(CACHEABLE_COOKIES, CookieList.class.getName(), false, true);
        data.addAttribute(INCLUDE_REASON_HEADER, Boolean.class.getName(), false, true, true);
        return data;
    }
    @Override
    public void reconfigure(ConfigMBean mBean) throws HPDException {
        // Inherited attributes are applied first. After that, each page generator attribute is set
        // only when the MBean carries it, so absent ones keep their current DAO values.
        super.reconfigure(mBean);
        if (mBean.has(WEB_APP_CONTEXT)) setWebAppContext(mBean.getString(WEB_APP_CONTEXT));
        if (mBean.has(WEB_APP_REMOTING_SERVLET)) setWebAppRemotingServlet(mBean.getString(WEB_APP_REMOTING_SERVLET));
        if (mBean.has(LISTEN_ADDRESS_PAIRS)) setListenAddressPairs(mBean.getString(LISTEN_ADDRESS_PAIRS));
        if (mBean.has(DMC_ALIAS_PAIRS)) setDmcAliasPairs(mBean.getString(DMC_ALIAS_PAIRS));
        if (mBean.has(CM_ALIAS_PAIRS)) setCmAliasPairs(mBean.getString(CM_ALIAS_PAIRS));
        if (mBean.has(SECURE)) setSecure(mBean.getBoolean(SECURE));
        if (mBean.has(INCLUDE_REASON_HEADER)) setIncludeReasonHeader(mBean.getBoolean(INCLUDE_REASON_HEADER));
    }

    @Override
    protected Dao newDao() {
        // Supplies a fresh page generator DAO created by the JAXB ObjectFactory.
        return (new ObjectFactory().createPageGenerator());
    }

    @Override
    public PageGeneratorDao getDao() {
        // The cast holds for configs built by JaxbBeanFactory, whose map pairs this class only
        // with PageGeneratorDao.
        return (PageGeneratorDao) super.getDao();
    }
}
