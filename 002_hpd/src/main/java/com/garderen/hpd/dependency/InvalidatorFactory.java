package com.garderen.hpd.dependency;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.api.InvalidatorUtil;
import com.garderen.hpd.cluster.ClusterHttpInvokerProxyFactoryBean;
import com.garderen.hpd.cluster.SimpleClusterService;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.Socket;
import com.garderen.hpd.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

public class InvalidatorFactory
{
    private static final Logger log = Logger.getLogger(InvalidatorFactory.class);

    /**
     * Only static factory methods; never instantiated.
     */
    private InvalidatorFactory()
    {
    }

    /**
     * Creates a local invalidator instance.
     * 
     * @return Invalidator
     * @throws HPDException
     */
    public static Invalidator createInvalidator() throws HPDException
    {
        // This returns the local invalidator rather than a remote proxy.
        return InvalidatorUtil.getInvalidator();
    }

    /**
     * Creates an Invalidator that is appropriate for use as a the Invalidator
     * of a non-dmc node.
     * 
     * This is accomplished by taking the Config pojo configuration object and
     * using the DMC aliases of its page generator as the addresses of the
     * DMC servers.
     * 
     * @param config
     * @return Invalidator
     */
    public static Invalidator createRemoteInvalidator(Config config)
    {
        // config must be non-null. Its full toString is logged.
        log.info("Creating remote invalidator from config=["+config.toString()+"]");
        String servicePattern = Util.getServicePattern(config.getConfigServer().getDependencyManagerServicePattern(),
                config);

        String webAppContext = config.getPageGenerator().getWebAppContext();
        // The DMC aliases of the page generator become the cluster addresses the proxy calls.
        List<Socket> addresses = config.getPageGenerator().getDmcAliases();
        
        SimpleClusterService clusterService = new SimpleClusterService();
        
        clusterService.setServicePattern(servicePattern);
        clusterService.setWebAppContext(webAppContext);
        clusterService.setAddresses(addresses);
        
        ClusterHttpInvokerProxyFactoryBean chipfb = new ClusterHttpInvokerProxyFactoryBean();
        
        chipfb.setServiceInterface(Invalidator.class);
        chipfb.setClusterService(clusterService);
                
        // This must run after all setters and before getObject, which returns the proxy built from
        // those properties.
        chipfb.afterPropertiesSet();
        return (Invalidator) chipfb.getObject();

    }

}
