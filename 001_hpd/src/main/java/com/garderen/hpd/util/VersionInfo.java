/*
 * Each instance holds seven string fields that loadProperties fills from whichever stream one of
 * the two initVersionData forms opens, applying per-key fallbacks for absent keys. main prints
 * toString for each archive path given on the command line, or for the class-path copy when no
 * path is given.
 */
package com.garderen.hpd.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads version fields from com/garderen/hpd/version.properties, either from the class path or
 * from inside a given archive. The class-path result is created once and shared. The archive form
 * builds a new instance on every call.
 */
public class VersionInfo
{
  public static final String VERSION_FILE = "com/garderen/hpd/version.properties";
  public static final String VERSION_KEY = "version";
  public static final String VERSION_DEF_VAL = "default";
  public static final String VERSION_NUM_KEY = "version.num";
  public static final String VERSION_NUM_DEF_VAL = "default";
  public static final String VERSION_MAJOR_KEY = "version.major";
  public static final String VERSION_MAJOR_DEF_VAL = "default";
  public static final String VERSION_MINOR_KEY = "version.minor";
  public static final String VERSION_MINOR_DEF_VAL = "";
  public static final String VERSION_REVISION_KEY = "version.revision";
  public static final String VERSION_REVISION_DEF_VAL = "";
  public static final String VERSION_PATCH_KEY = "version.patch";
  public static final String VERSION_PATCH_DEF_VAL = "";
  public static final String BUILD_NUM_KEY = "build.number";
  public static final String BUILD_NUM_DEF_VAL = "";
  private String version;
  private String versionNum;
  private String versionMajor;
  private String versionMinor;
  private String versionRevision;
  private String versionPatch;
  private String buildNum;
  /**
   * Shared class-path instance, created on the first call of getVersionInfo().
   */
  private static VersionInfo defaultVersionInfo = null;

  private VersionInfo()
  {
    this.version = null;
    this.versionNum = null;
    this.versionMajor = null;
    this.versionMinor = null;
    this.versionRevision = null;
    this.versionPatch = null;
    this.buildNum = null;
  }

  /**
   * Synchronized so that concurrent first callers create and load one instance under the class
   * lock.
   */
  public static synchronized VersionInfo getVersionInfo()
    throws IOException
  {
    if (defaultVersionInfo == null)
    {
      defaultVersionInfo = new VersionInfo();
      defaultVersionInfo.initVersionData();
    }

    return defaultVersionInfo;
  }

  /**
   * No caching here: each call reopens and rereads the archive.
   */
  public static VersionInfo getVersionInfo(File inFile)
    throws IOException
  {
    VersionInfo info = new VersionInfo();
    info.initVersionData(inFile);
    return info;
  }

  /**
   * The getters declare IOException but only return fields; a field stays null when nothing was
   * loaded into it.
   */
  public String getVersion()
    throws IOException
  {
    return this.version;
  }

  public String getVersionNum()
    throws IOException
  {
    return this.versionNum;
  }

  public String getVersionMajor()
    throws IOException
  {
    return this.versionMajor;
  }

  public String getVersionMinor()
    throws IOException
  {
    return this.versionMinor;
  }

  public String getVersionRevision()
    throws IOException
  {
    return this.versionRevision;
  }

  public String getVersionPatch()
    throws IOException
  {
    return this.versionPatch;
  }

  public String getBuildNum()
    throws IOException
  {
    return this.buildNum;
  }

  public String toString()
  {
    StringBuilder strbld = new StringBuilder();
    strbld.append("version = ").append(this.version).append("\n");
    strbld.append("versionNum = ").append(this.versionNum).append("\n");
    strbld.append("versionMajor = ").append(this.versionMajor).append("\n");
    strbld.append("versionMinor = ").append(this.versionMinor).append("\n");
    strbld.append("versionRevision = ").append(this.versionRevision).append("\n");
    strbld.append("versionPatch = ").append(this.versionPatch).append("\n");
    strbld.append("buildNum = ").append(this.buildNum).append("\n");
    return strbld.toString();
  }

  // Reads the version properties from inside the given archive
  private void initVersionData(File inFile)
    throws IOException
  {
    InputStream in = null;
    // The ZipFile constructor throws before the try if the path is missing or is not an archive,
    // so there is nothing to close in that case.
    ZipFile zipFile = new ZipFile(inFile);
    try
    {

    if (zipFile == null)
      return;
    ZipEntry zipEntry = zipFile.getEntry("com/garderen/hpd/version.properties");

    // An archive without the properties entry returns quietly and leaves every field null;
    // toString then prints "version = null" and so on.
    if (zipEntry == null)
      return;
    in = zipFile.getInputStream(zipEntry);

    if (in == null)
      throw new FileNotFoundException("Resource not found: com/garderen/hpd/version.properties");
    loadProperties(in);
    }
    finally
    {
      // Closing the ZipFile also closes the entry stream opened from it, so in needs no close of
      // its own.
      zipFile.close();
    }
  }

  // Reads the version properties from the class path
  private void initVersionData()
    throws IOException
  {
    InputStream in = null;
    // Class-loader lookups take paths without a leading slash, matching VERSION_FILE.
    if ((in = VersionInfo.class.getClassLoader().getResourceAsStream("com/garderen/hpd/version.properties")) != null)
    {
      try
      {
        loadProperties(in);
      }
      finally
      {
        // Closed even when loading fails.
        in.close();
      }
    }
    else
    {
      // Unlike the archive form, a missing class-path resource is an error.
      throw new FileNotFoundException("Resource not found: com/garderen/hpd/version.properties");
    }
  }

  private void loadProperties(InputStream in)
    throws IOException
  {
    Properties props = getVersionProps(in);
    // Absent keys fall back per field: a file holding only version=x yields version "x",
    // versionNum and versionMajor "default", and the other four fields empty strings.
    this.version = props.getProperty("version", "default");
    this.versionNum = props.getProperty("version.num", "default");
    this.versionMajor = props.getProperty("version.major", "default");
    this.versionMinor = props.getProperty("version.minor", "");
    this.versionRevision = props.getProperty("version.revision", "");
    this.versionPatch = props.getProperty("version.patch", "");
    this.buildNum = props.getProperty("build.number", "");
  }

  private static Properties getVersionProps(InputStream in)
    throws IOException
  {
    Properties props = new Properties();
    // Properties.load reads key=value lines as ISO 8859-1 and leaves the stream open, so the
    // callers close it.
    props.load(in);
    return props;
  }

  public static void main(String[] args)
    throws IOException
  {
    VersionInfo versionInfo = null;
    if (args.length > 0)
    {
      for (String arg : args)
      {
        // An IOException from any archive ends main, so later arguments are not printed.
        versionInfo = getVersionInfo(new File(arg));
        System.out.println("---------------------------------------------------------");
        System.out.println("File: " + arg);
        System.out.println(versionInfo.toString());
        System.out.println("---------------------------------------------------------");
      }
    }
    else
    {
      versionInfo = getVersionInfo();
      System.out.println(versionInfo.toString());
    }
  }
}
