/*
 * Ties cache control params to a param file taken from a FileFamily. validate re-reads the file
 * through restore when its modification time has changed, or when the last read came too soon
 * after that change to be trusted. save creates the directory if needed, writes the file, and
 * stamps the family's last-access time with the file's new modification time.
 */
package com.garderen.hpd.cache.memory;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.StandardCacheControlParams;
import com.garderen.hpd.cache.Validity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

public class StandardMemoryCacheControlParams
	extends StandardCacheControlParams
	implements MemoryCacheControlParams
{
	private static final Logger LOG =
		Logger.getLogger(StandardMemoryCacheControlParams.class);

	private transient FileFamily family;
	private transient File paramFile;
	private transient Date lastRead = NEVER;
	private transient Date lastKnownModification = NEVER;
	private transient int trustThreshold;

	public StandardMemoryCacheControlParams(FileFamily family, Date expires,
		int trustThreshold)
	{
		this.family = family;
		this.paramFile = family.getParamFile();
		setExpiration(expires);
		this.trustThreshold = trustThreshold;
	}

	public StandardMemoryCacheControlParams(FileFamily family, int trustThreshold)
	{
		this(family, MemoryCache.NEVER_EXPIRES, trustThreshold);
	}

	public File getParamFile()
	{
		return paramFile;
	}

	public void restore(Date effectiveTime) throws IOException, ParseException
	{
		restore(paramFile);
		lastKnownModification = new Date(paramFile.lastModified());
		lastRead = effectiveTime;
	}

	@Override
	public Validity validate(Date effectiveTime)
	{
		Date currentModification = new Date(paramFile.lastModified());

		// Example: the file was modified at 10000 ms and read at effective time 10400, with a
		// threshold of 1000; 400 < 1000, so every call re-reads until a read happens at 11000 or
		// later, and any new modification time also forces a re-read.
		if (currentModification.equals(lastKnownModification) &&
			lastRead.getTime() - lastKnownModification.getTime() >= trustThreshold)
		{
			return Validity.VALIDATED;
		}

		// A failed read throws before either timestamp is updated, so the next call sees the same
		// state and retries.
		try
		{
			restore(effectiveTime);
			return Validity.MADE_VALID;
		}
		catch (Exception e)
		{
			LOG.warn("Error reading " + paramFile, e);
			return Validity.INVALIDATED;
		}
	}

	public void save(boolean includeVersion) throws IOException
	{
		ensureDirectoryExistence();
		save(paramFile, includeVersion);
		family.setLastAccessed(paramFile.lastModified());
	}

	/**
	 * Runs mkdirs only when the param file is missing; an HPDException is rethrown as an
	 * IOException that keeps it as the cause.
	 */
	private void ensureDirectoryExistence() throws IOException
	{
		if (family != null && !paramFile.exists())
		{
			try
			{
				family.mkdirs();
			}
			catch (HPDException exception)
			{
				IOException ex =
					new IOException("Unable to create directory " + paramFile.getParentFile());
				ex.initCause(exception);
				throw ex;
			}
		}
	}

	@Override
	public String toString()
	{
		return "StandardMemoryCacheControlParams[expires=" + getExpiration() +
			", lastModified=" + getLastModified() + "]";
	}

	private static final Date NEVER = new Date(0);
}
