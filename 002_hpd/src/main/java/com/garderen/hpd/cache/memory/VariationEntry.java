package com.garderen.hpd.cache.memory;

import com.garderen.hpd.cache.CacheAddress;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.CacheEntry;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.cache.Validity;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * CacheEntry subclass for secondary address cachemap entries.
 *
 * @see MemoryCache
 */
public final class VariationEntry extends CacheEntry
{
	private RequestSignature signatureTemplate;

	private volatile long lastObservedModification = -1;

	private volatile long lastValidation;

	public VariationEntry(CacheControlParams controlParams, FileFamily family,
		Date lastModified, Date created, RequestSignature signature)
	{
		super(controlParams, family, lastModified, created);
		this.signatureTemplate = signature.getTemplate();
		this.lastObservedModification = lastModified.getTime();
	}

	@Override
	public Validity validate(Date time, boolean markAccess)
	{
		long now = time.getTime();

		/*
		 * Note cache entry access (the non-locally-initiated setLastAccessed
		 * does not update the folder's last modification time, which would
		 * result in incorrectly invalidating the entry).
		 */
		if (markAccess)
		{
			getFamily().setLastAccessed(now);
		}

		long versionFileModTime = getFamily().lastModified(false);

		boolean stillValid = false;
		// The volatile field is read once so both the comparison and the max below use the same
		// value.
		long lastValid = lastValidation;

		// See if the entry has been modified since the last time we checked.
		// Also, as an optimization, do periodic validation only every
		// second on Unix-y filesystems (which don't have rounded modification
		// times).
		if (versionFileModTime == lastObservedModification)
		{
			// Valid only if the modification time is unchanged. A whole-second time must also be
			// more than 1000 ms older than the previous validation. Example: mtime 5000 with last
			// validation 5800 gives 5000 < 4800, which is false, so INVALIDATED. With last
			// validation 6200 it is VALIDATED.
			stillValid = (versionFileModTime % 1000 != 0) ||
				versionFileModTime < (lastValid - 1000);
		}

		// Note the last observed modification time, then update the last
		// validation time.
		lastObservedModification = versionFileModTime;
		// max keeps the validation time from moving backward when an older time is passed in.
		lastValidation = Math.max(lastValid, now);

		return stillValid ? Validity.VALIDATED : Validity.INVALIDATED;
	}

	public RequestSignature getSignatureForRequest(HttpServletRequest request)
	{
		return signatureTemplate.signatureForRequest(request);
	}

	public CacheAddress getSecondaryAddress(HttpServletRequest request)
	{
		return getSignatureForRequest(request).getSecondaryAddress();
	}

	public RequestSignature getSignatureTemplate()
	{
		return signatureTemplate;
	}

	@Override
	public boolean isExpired(Date now)
	{
		// Variation entries never expire by time; only validate decides their validity.
		return false;
	}
}
