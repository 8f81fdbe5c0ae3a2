-- The default configuration with a web-server plugin cache reader (hpd.pair=true,
-- hpd.pairConfiguration=classpath:hpd-plugin.sql): it replaces the stored configuration as
-- hpd-pair.sql does. The cache reader is REMOTE, a plugin whose admin endpoint answers at
-- localhost:9099/vgnhpd-monitor (the stand-in com.garderen.hpd.standin.PluginAdminEndpoint).
MERGE INTO vgn_config_info USING (VALUES ('default', '7.0', '<?xml version="1.0" encoding="UTF-8"?>
<hpd xmlns="http://www.garderen.com/schema/hpd-config">
  <host id="localhost" hostName="localhost" installDir="."/>
  <configServer id="configServer" webAppContext="" jmxServicePattern="service:jmx:hessian://${host}:${port}/hessian"/>
  <cache id="cache" cacheRoot="target/hpd-data/cache" heartbeatInterval="10sec"/>
  <cacheManager id="cacheManager" type="LOCAL" cache="cache"/>
  <cacheReader id="cacheReader" type="REMOTE" cache="cache" host="localhost" port="9099" monitorUri="vgnhpd-monitor"
    sharedMemDir="target/hpd-data/shm" logDir="target/hpd-data/log"/>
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
