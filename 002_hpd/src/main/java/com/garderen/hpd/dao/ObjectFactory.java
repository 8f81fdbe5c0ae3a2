/*
 * JAXB registry for the hpd-config schema. Most create methods return a Dao subclass typed as its
 * base class, so objects made here carry the subclass behaviour such as text forms and password
 * encryption; Hpd and the CacheReader nested types come back as plain classes. The createHpd
 * methods declare the seven elements allowed directly under hpd and wrap a value in a JAXBElement
 * scoped to Hpd, the form that Hpd's daos list holds.
 */
package com.garderen.hpd.dao;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified names for the top-level elements; each matches one XmlElementRef in Hpd and one
     * XmlElementDecl below, so renaming an element means changing all three places.
     */
    private final static QName _HpdHost_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "host");
    private final static QName _HpdConfigServer_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "configServer");
    private final static QName _HpdCache_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "cache");
    private final static QName _HpdCacheManager_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "cacheManager");
    private final static QName _HpdCacheReader_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "cacheReader");
    private final static QName _HpdPageGenerator_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "pageGenerator");
    private final static QName _HpdDependencyManager_QNAME = new QName("http://www.garderen.com/schema/hpd-config", "dependencyManager");

    public ObjectFactory() {
    }

    /**
     * Returns the Dao subclass, so toString gives the host:port/context form.
     */
    public ExternalCacheAddress createExternalCacheAddress() {
    		return new ExternalCacheAddressDao();
    }

    public ConfigServer createConfigServer() {
        return new ConfigServerDao();
    }

    public ExternalCache createExternalCache() {
        return new ExternalCacheDao();
    }

    /**
     * Plain nested class, with no Dao subclass returned.
     */
    public CacheReader.CacheMap.Entry createCacheReaderCacheMapEntry() {
        return new CacheReader.CacheMap.Entry();
    }

    public CookieList createCookieList() {
    		return new CookieListDao();
    }

    public Cache createCache() {
        return new CacheDao();
    }

    public Address createAddress() {
    		return new AddressDao();
    }

    public ExternalCacheList createExternalCacheList() {
        return new ExternalCacheListDao();
    }

    public AddressList createAddressList() {
    		return new AddressListDao();
    }

    public CacheReader.CacheMap createCacheReaderCacheMap() {
        return new CacheReader.CacheMap();
    }

    /**
     * Returns a plain Hpd, unlike the component factories.
     */
    public Hpd createHpd() {
        return new Hpd();
    }

    public PageGenerator createPageGenerator() {
        return new PageGeneratorDao();
    }

    /**
     * A HostDao made here still needs initPasswords if its raw plain password fields are filled.
     */
    public Host createHost() {
        return new HostDao();
    }

    public Cookie createCookie() {
        return new CookieDao();
    }

    public CacheManager createCacheManager() {
        return new CacheManagerDao();
    }

    public DependencyManager createDependencyManager() {
        return new DependencyManagerDao();
    }

    public CacheReader createCacheReader() {
        return new CacheReaderDao();
    }

    /**
     * At run time only a HostDao is accepted: the cast throws ClassCastException for any other
     * Host.
     */
    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "host", scope = Hpd.class)
    public JAXBElement<Host> createHpdHost(Host value) {
        // Declared type Host and scope Hpd, so this element name is recognised only inside hpd.
        return new JAXBElement<Host>(_HpdHost_QNAME, Host.class, Hpd.class, (HostDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "configServer", scope = Hpd.class)
    public JAXBElement<ConfigServer> createHpdConfigServer(ConfigServer value) {
        // The value must be a ConfigServerDao, or the cast throws.
        return new JAXBElement<ConfigServer>(_HpdConfigServer_QNAME, ConfigServer.class, Hpd.class, (ConfigServerDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "cache", scope = Hpd.class)
    public JAXBElement<Cache> createHpdCache(Cache value) {
        // The value must be a CacheDao, or the cast throws.
        return new JAXBElement<Cache>(_HpdCache_QNAME, Cache.class, Hpd.class, (CacheDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "cacheManager", scope = Hpd.class)
    public JAXBElement<CacheManager> createHpdCacheManager(CacheManager value) {
        // The value must be a CacheManagerDao, or the cast throws.
        return new JAXBElement<CacheManager>(_HpdCacheManager_QNAME, CacheManager.class, Hpd.class, (CacheManagerDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "cacheReader", scope = Hpd.class)
    public JAXBElement<CacheReader> createHpdCacheReader(CacheReader value) {
        // The value must be a CacheReaderDao, or the cast throws.
        return new JAXBElement<CacheReader>(_HpdCacheReader_QNAME, CacheReader.class, Hpd.class, (CacheReaderDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "pageGenerator", scope = Hpd.class)
    public JAXBElement<PageGenerator> createHpdPageGenerator(PageGenerator value) {
        // The value must be a PageGeneratorDao, or the cast throws.
        return new JAXBElement<PageGenerator>(_HpdPageGenerator_QNAME, PageGenerator.class, Hpd.class, (PageGeneratorDao) value);
    }

    @XmlElementDecl(namespace = "http://www.garderen.com/schema/hpd-config", name = "dependencyManager", scope = Hpd.class)
    public JAXBElement<DependencyManager> createHpdDependencyManager(DependencyManager value) {
        // The value must be a DependencyManagerDao, or the cast throws.
        return new JAXBElement<DependencyManager>(_HpdDependencyManager_QNAME, DependencyManager.class, Hpd.class, (DependencyManagerDao) value);
    }

}
