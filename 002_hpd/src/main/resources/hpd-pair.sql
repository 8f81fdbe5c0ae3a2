-- The configuration of two nodes on one machine, run after hpd-schema.sql when hpd.pair is true:
-- it replaces the stored default configuration. The first node (this web application, port
-- 8080) keeps the config server, the dependency manager, the page generator and the cache
-- reader; the page generator's cache manager is REMOTE, in the second node's web application at
-- localhost:8081 (002_hpd/src/node2, started with -Dcom.garderen.hpd.id=cacheManager). Both nodes
-- start in the same directory and share the cache root.
MERGE INTO vgn_config_info USING (VALUES ('default', '7.0', '<?xml version="1.0" encoding="UTF-8"?>
<hpd xmlns="http://www.garderen.com/schema/hpd-config">
  <host id="localhost" hostName="localhost" installDir="."/>
  <configServer id="configServer" webAppContext="" jmxServicePattern="service:jmx:hessian://${host}:${port}/hessian"/>
  <cache id="cache" cacheRoot="target/hpd-data/cache" heartbeatInterval="10sec"/>
  <cacheManager id="cacheManager" type="REMOTE" cache="cache" host="localhost" port="8081"/>
  <cacheReader id="cacheReader" type="LOCAL" cache="cache"/>
  <pageGenerator id="pageGenerator" webAppContext="" webAppRemotingServlet="remoting">
    <listenAddresses>
      <address host="localhost" port="8080"/>
    </listenAddresses>
  </pageGenerator>
  <dependencyManager id="dependencyManager" invalidationSeqRevalidationInterval="500ms"/>
</hpd>
')) AS d (name, version, xml)
ON vgn_config_info.name = d.name
WHEN MATCHED THEN UPDATE SET version = d.version, xml = d.xml
WHEN NOT MATCHED THEN INSERT (name, created, version, xml) VALUES (d.name, CURRENT_TIMESTAMP, d.version, d.xml);
