/*
 * Ensures a directory exists, creating any missing parents, and that it is readable and writable.
 * Each failure is reported as an HPDException naming the absolute path.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;

import java.io.File;

import org.apache.log4j.Logger;

public final class ConfigUtil {

    private static final Logger log = Logger.getLogger(ConfigUtil.class);

    public static void mkdir(File dir) throws HPDException {
        if (!dir.isDirectory()) {
            if (log.isInfoEnabled()) {
                log.info("Directory " + dir.getAbsolutePath() + " does not exist; creating it");
            }
            // mkdirs also returns false if the directory appeared in the meantime, so isDirectory
            // is checked again; a plain file at that path still fails.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new HPDException("Unable to create directory "
                    + dir.getAbsolutePath());
            }
        }
        if (!dir.canRead()) {
            throw new HPDException("Directory " + dir.getAbsolutePath()
                + " is not readable");
        }
        if (!dir.canWrite()) {
            throw new HPDException("Directory " + dir.getAbsolutePath()
                + " is not writeable");
        }
    }
}
