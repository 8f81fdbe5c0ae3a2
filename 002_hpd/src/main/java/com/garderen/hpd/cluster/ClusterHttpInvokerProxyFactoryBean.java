/*
 * Creates HTTP invoker proxies whose remote calls are spread over, and fail over across, the URLs
 * of a ClusterService. The bean also serves as the client configuration. Its getServiceUrl asks
 * the injected cluster service for a URL. The private request executor, installed in the
 * constructor and not replaceable, calls getServiceUrl once per attempt and posts the serialized
 * invocation there. On any failure other than HPDClusterException it reports that URL back through
 * failServiceUrl and tries again.
 */
package com.garderen.hpd.cluster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocationResult;

public class ClusterHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean implements ClusterService
{
    private static final Logger log = Logger.getLogger(ClusterHttpInvokerProxyFactoryBean.class);

    /**
     * Source of service URLs and receiver of failures; every ClusterService method of this bean
     * delegates here, so it must be set before the proxy makes a call.
     */
    private ClusterService clusterService;

    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public ClusterService getClusterService() {
        return clusterService;
    }

    public ClusterHttpInvokerProxyFactoryBean() {
        // Goes to super directly because the overridden setter below always throws; a new executor
        // is made for each bean.
        super.setHttpInvokerRequestExecutor(new ClusterHttpInvokerRequestExecutor());
    }

    @Override
    public void setHttpInvokerRequestExecutor(HttpInvokerRequestExecutor httpInvokerRequestExecutor) {
        // Refuses any other executor, since only the clustering executor draws a URL per attempt
        // and reports failures; setting it as a Spring property fails when the bean is configured.
        throw new HPDClusterException("Method setHttpInvokerRequestExecutor is not supported.");
    }

    /**
     * Overrides the URL the parent would hold, so each call returns whatever the cluster service
     * picks at that moment; SimpleClusterService, for one, shuffles its list on every call.
     */
    public String getServiceUrl() {
        return getClusterService().getServiceUrl();
    }

    public void failServiceUrl(String url) {
        getClusterService().failServiceUrl(url);
    }

    public void failServiceUrl(String url, Exception e) {
        getClusterService().failServiceUrl(url, e);
    }

    private static class ClusterHttpInvokerRequestExecutor extends CommonsHttpInvokerRequestExecutor
    {
        /**
         * Runs one remote invocation whose serialized bytes in baos are written unchanged for
         * every attempt; the config passed in is this proxy factory bean, which is why it can be
         * cast to ClusterService when a URL fails.
         */
        protected RemoteInvocationResult doExecuteRequest(HttpInvokerClientConfiguration config, ByteArrayOutputStream baos)
                throws IOException, ClassNotFoundException {

            // retries against the next service url until one succeeds or the cluster gives up
            while (true) {
                PostMethod postMethod = null;
                // drawn once: the url this attempt posts to is the one failed if it fails
                final String url = config.getServiceUrl();
                try {
                    // The wrapper pins the attempt's URL so createPostMethod does not call the
                    // bean's getServiceUrl and draw a different, possibly reshuffled one.
                    postMethod = createPostMethod(new HttpInvokerClientConfiguration() {
                        public String getServiceUrl() { return url; }
                        public String getCodebaseUrl() { return config.getCodebaseUrl(); }
                    });
                    if (log.isTraceEnabled()) log.trace("doExecuteRequest trying " + postMethod.getURI().toString());
                    try {
                        setRequestBody(config, postMethod, baos);
                        executePostMethod(config, getHttpClient(), postMethod);
                        validateResponse(config, postMethod);
                        InputStream responseBody = getResponseBody(config, postMethod);
                        return readRemoteInvocationResult(responseBody, config.getCodebaseUrl());
                    }
                    finally {
                        // Frees the HTTP connection on success and failure alike, before the
                        // return or the next attempt.
                        postMethod.releaseConnection();
                    }
                }
                catch (HPDClusterException e) {
                    // Cluster errors, such as no URL being left, end the retry loop unchanged;
                    // every other exception, from a refused connection to a bad response status or
                    // an unreadable result, fails the URL and loops, and the loop also ends if
                    // failServiceUrl itself throws.
                    throw e;
                }
                catch (Exception e) {
                    ((ClusterService)config).failServiceUrl(url, e);
                }
            }
        }
    }

}
