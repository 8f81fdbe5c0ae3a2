package com.garderen.hpd;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The database a test's web application starts with, written after new HpdWebApp() and before
 * start(): the schema script run, the configuration row named default edited by the test, and
 * whatever else the test stores.
 */
public class StartingDatabase
{
    public static void write(HpdWebApp app, UnaryOperator<String> configuration, Consumer<JdbcTemplate> more)
    {
        SingleConnectionDataSource ds = new SingleConnectionDataSource(
            "jdbc:hsqldb:file:" + app.dataDir.getPath() + "/db/hpd", "sa", "", true);
        try {
            ResourceDatabasePopulator schema = new ResourceDatabasePopulator();
            schema.addScript(new ClassPathResource("hpd-schema.sql"));
            DatabasePopulatorUtils.execute(schema, ds);
            JdbcTemplate db = new JdbcTemplate(ds);
            String xml = db.queryForObject("SELECT xml FROM vgn_config_info WHERE name = ?", String.class, "default");
            db.update("UPDATE vgn_config_info SET xml = ? WHERE name = ?", configuration.apply(xml), "default");
            more.accept(db);
            db.execute("SHUTDOWN");
        } finally {
            ds.destroy();
        }
    }
}
