package com.garderen.hpd.cluster;

import com.garderen.hpd.config.HostConfigInfo;
import com.garderen.hpd.config.Socket;
import com.garderen.hpd.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Simple cluster service.
 * This class returns URL by shuffling list items.
 * <p>The word "service" is defined as a host and a port pair.
 * For example hostname configured as "localhost1" and "localhost2", and ports are "6000" and "6001" and "6002",
 * then client would access URL http://localhost1:6000/foo, http://localhost1:6001/foo, http://localhost1:6002/foo,
 * http://localhost2:6000/foo, http://localhost2:6001/foo, and http://localhost2:6002/foo.</p>
 * <p>
 * The <code>servicePattern</code> must contain { host, port, path } relation.
 * ${host} and ${port} will be replaced by configured hosts and ports.
 * ${webAppContext} will be replaced by the webapp context path. If the webAppContext is empty,
 * the /${webAppContext}/ occurrence in URL will be replaced by a single slash.
 * </p>
 *
 * <pre>
 * example hpd tag.
 * <bean id="clusterService" class="com.garderen.hpd.cluster.SimpleClusterService">
 *     <property name="servicePattern" value="http://${host}:${port}/${webAppContext}/httpInvokerURL"/>
 *     <property name="addresses">
 *         <list>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost1"/>
 *                 <property name="port" value="6000"/>
 *             </bean>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost1"/>
 *                 <property name="port" value="6001"/>
 *             </bean>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost1"/>
 *                 <property name="port" value="6002"/>
 *             </bean>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost2"/>
 *                 <property name="port" value="6000"/>
 *             </bean>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost2"/>
 *                 <property name="port" value="6001"/>
 *             </bean>
 *             <bean class="com.garderen.hpd.config.Socket">
 *                 <property name="hostName" value="localhost2"/>
 *                 <property name="port" value="6002"/>
 *             </bean>
 *        </list>
 *    </property>
 *    <property name="webAppContext" value="hpd"/>
 * </bean>
 * <bean id="service" class="com.garderen.hpd.cluster.ClusterHttpInvokerProxyFactoryBean">
 *     <property name="clusterService" ref="clusterService"/>
 *     <property name="serviceInterface" value="com.blah.blah.Service"/>
 * </bean>
 * </pre>
 *
 * @hpd.docIgnore
 */
public class SimpleClusterService implements ClusterService
{
    private static final Logger log = Logger.getLogger(SimpleClusterService.class);

    public static final long REFRESH_THRESHOLD = 5 * 60 * 1000; // millis = 5mins

    private String servicePattern;
    private List<Socket> addresses;
    private String webAppContext;

    public void setServicePattern(String servicePattern) {
        this.servicePattern = servicePattern;
    }

    public String getServicePattern() {
        return Util.notNull("servicePattern", servicePattern);
    }

    public void setAddresses(List<Socket> addresses) {
        this.addresses = addresses;
    }

    public List<Socket> getAddresses() {
        return Util.notNull("addresses", addresses);
    }

    /**
     * Creates the <code>addresses</code> property from <code>addressPairs</code>.
     *
     * @param addressPairs host:port pairs separated by semicolons, commas or spaces
     * @hpd.docIgnore
     */
    public void setAddresses(String addressPairs) {
        if (log.isTraceEnabled()) log.trace("setAddresses(addressPairs=" + addressPairs + ")");
        String[] hostPortArray = StringUtils.tokenizeToStringArray(addressPairs, ";, ", true, true);
        addresses = new ArrayList<Socket>();
        for (int i = 0; i < hostPortArray.length; i++) {
            String[] hostPortPair = StringUtils.tokenizeToStringArray(hostPortArray[i], ":", true, true);
            HostConfigInfo hci = new HostConfigInfo(); hci.setHostName(hostPortPair[0]);
            Socket sci = new Socket(); sci.setHostName(hci.getHostName()); sci.setPort(Integer.parseInt(hostPortPair[1]));
            addresses.add(sci);
        }
    }

    public void setWebAppContext(String webAppContext) {
        this.webAppContext = webAppContext;
    }

    public String getWebAppContext() {
        return webAppContext;
    }

    private boolean isWebAppContextEmpty() {
        return (webAppContext == null) || webAppContext.length() == 0; 
    }

    private List<String> urls;

    protected List<String> getUrls() {
        if (urls == null) {
            refresh = System.currentTimeMillis();
            urls = new ArrayList<String>(getAddresses().size());
            for (Socket socket : getAddresses()) {
                String url = getServicePattern();
                url = StringUtils.replace(url, "${host}", socket.getHostName());
                url = StringUtils.replace(url, "${port}", Integer.toString(socket.getPort()));
                if (!isWebAppContextEmpty()) url = StringUtils.replace(url, "${webAppContext}", getWebAppContext());
                else url = StringUtils.replace(url, "/${webAppContext}/", "/");
                urls.add(url);
                if (log.isTraceEnabled()) log.trace("getUrls() adds " + url);
            }
            if (urls.isEmpty()) throw new HPDClusterException("No service available");
        }
        return urls;
    }

    private long refresh = Long.MIN_VALUE;

    private boolean isRefresh() {
        return System.currentTimeMillis() > (refresh + REFRESH_THRESHOLD);
    }

    public synchronized String getServiceUrl() throws HPDClusterException {
        if (isRefresh()) {
            if (log.isDebugEnabled()) log.debug("refreshing cluster services");
            urls = null;
        }
        if (getUrls().isEmpty()) {
            urls = null; 
            throw new HPDClusterException("No service available");
        }
        Collections.shuffle(getUrls());
        String url = getUrls().get(0);
        if (log.isTraceEnabled()) log.trace("getServiceUrl() returns " + url);
        return url;
    }

    /**
     * Removes the given url from the service list.
     *
     * @param url
     */
    public synchronized void failServiceUrl(String url) throws HPDClusterException {
        failServiceUrl(url, null);
    }

    /**
     * Removes the given url from the service list, logging the cause.
     *
     * @param url
     * @param e
     */
    public synchronized void failServiceUrl(String url, Exception e) throws HPDClusterException {
        StringBuilder msg = new StringBuilder("Failing service url " + url);
        if (e != null) {
            msg.append(", caused by " + e.getMessage());
        }
        if (log.isDebugEnabled() && e != null) log.warn(msg, e); // with stack trace
        else log.warn(msg); // simple message
        for (int i = 0; i < getUrls().size(); i++) {
            if (getUrls().get(i).equals(url)) {
                getUrls().remove(i);
                return;
            }
        }
        log.error("Service " + url + " does not exist.");
        throw new HPDClusterException("Service " + url + " does not exist");
    }
}
