package com.garderen.hpd.cache;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Describes how one request is identified in the cache: its URI, the key used for dependency
 * tracking, its cache addresses, and any content variations. saveVariationInfo and
 * loadVariationInfo take the same pair of files, variation info first and dependency file second.
 */
public interface RequestSignature
{
    /**
     * The request URI is the request protocol, server/port (if other than 80), and path portion.
     * It does not include any query information.
     */
    public String getUri();


    /**
     * The regen URI is used by the regen system to make secondary fetches.
     */
    public String getRegenUri();


    /**
     * The key is the key used for dependency tracking, targeting, illegal file metadata, and expressions. It is
     * a combination of the request URI and any content variation information.
     */
    public String getKey();


    /**
     * The hasVariations method indicates whether any variations are in effect for this signature.
     */
    public boolean hasVariations();


    /**
     * The getVariationsKey method returns a String representation of all currently applied variations.
     * This string is suitable for logging, and can also be included in the key computation.
     */
    public String getVariationsKey();


    /**
     * The saveVariationInfo method saves any required information in the variation info file and / or
     * the dependency file.
     */
    public void saveVariationInfo(File vFile, File dFile) throws IOException;
    
    
    /**
     * The loadVariationInfo method loads any required information from the variation info file and / or
     * the dependency file.
     */
    public void loadVariationInfo(File vFile, File dFile) throws IOException, ParseException;

    
    /**
     * The getTemplate method returns the template for this signature. It is used by regeneration.
     */
    public RequestSignature getTemplate();


    /**
     * The signatureForRequest method returns the signature (template) for an incoming HttpServletRequest.
     */
    public RequestSignature signatureForRequest(HttpServletRequest request);


    /**
     * The getMethod method returns an implementation-specific GetMethod used by regeneration, based on the
     * protocol, the host and the port.
     */
    public GetMethod getMethod(String protocol, String host, int port) throws IOException;


    /**
     * The getPrimaryAddress method returns the primary cache address for this signature (which might differ from
     * the address used for dependency tracking).
     */
    public CacheAddress getPrimaryAddress();
    
    
    /**
     * A second CacheAddress alongside getPrimaryAddress(). Whether it may be null or equal the
     * primary is up to each implementation.
     */
    public CacheAddress getSecondaryAddress();

    
    /**
     * The getTemplateHash method returns a string representation of the hash of the template, or null if
     * a template is not applicable.
     */
    public String getTemplateHash();
}
