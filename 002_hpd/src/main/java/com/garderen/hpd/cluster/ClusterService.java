package com.garderen.hpd.cluster;

public interface ClusterService
{
    /**
     * Returns active service URL.
     * 
     * @return as any string representation. typically just returns valid URL.
     * @throws HPDClusterException
     */
    String getServiceUrl() throws HPDClusterException;

    /**
     * Fails service URL.
     * Throws exception if URL is not exists in service list.
     * If the service list is empty, this method throws exception.
     * 
     * @param serviceUrl url to fail
     * @throws HPDClusterException
     */
    void failServiceUrl(String serviceUrl) throws HPDClusterException;

    /**
     * Fails service URL with exception.
     * Throws exception if URL is not exists in service list.
     * If the service list is empty, this method throws exception.
     *
     * @param serviceUrl url to fail
     * @throws HPDClusterException
     */
    void failServiceUrl(String serviceUrl, Exception e) throws HPDClusterException;
}
