-- The configuration of hpd-pair.sql with HTTPS between the nodes (hpd.pairConfiguration=
-- classpath:hpd-pair-https.sql): the page generator listens at https://localhost:8443 (its JMX
-- connector, dependency manager and regeneration requests are reached there) and the second
-- node's cache manager at https://localhost:8444. Each node's container serves these ports; the
-- key and trust stores of the HTTPS clients are described in the README.
MERGE INTO vgn_config_info USING (VALUES ('default', '7.0', '<?xml version="1.0" encoding="UTF-8"?>
<hpd xmlns="http://www.garderen.com/schema/hpd-config">
  <host id="localhost" hostName="localhost" installDir="."/>
  <configServer id="configServer" webAppContext="" jmxServicePattern="service:jmx:hessian://${host}:${port}/hessian"/>
  <cache id="cache" cacheRoot="target/hpd-data/cache" heartbeatInterval="10sec"/>
  <cacheManager id="cacheManager" type="REMOTE" cache="cache" host="localhost" port="8444" secure="true"/>
  <cacheReader id="cacheReader" type="LOCAL" cache="cache"/>
  <pageGenerator id="pageGenerator" webAppContext="" webAppRemotingServlet="remoting" secure="true">
    <listenAddresses>
      <address host="localhost" port="8443"/>
    </listenAddresses>
  </pageGenerator>
  <dependencyManager id="dependencyManager" invalidationSeqRevalidationInterval="500ms"/>
</hpd>
')) AS d (name, version, xml)
ON vgn_config_info.name = d.name
WHEN MATCHED THEN UPDATE SET version = d.version, xml = d.xml
WHEN NOT MATCHED THEN INSERT (name, created, version, xml) VALUES (d.name, CURRENT_TIMESTAMP, d.version, d.xml);
