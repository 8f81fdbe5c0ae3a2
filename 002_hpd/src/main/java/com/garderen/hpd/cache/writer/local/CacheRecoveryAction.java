package com.garderen.hpd.cache.writer.local;

import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.common.Status;

import java.io.File;

/**
 * The interface that must be implemented by post recovery customized
 * action.
 */
public interface CacheRecoveryAction
{
	/**
	 * Executes the customized post recovery action.
	 * @param fileSystemLocation the file system location.
	 * @param callback the <code>CacheWriterMBean</code> object.
	 * @param recoveryFile the file to which the recovery' related messages are
	 *  logged.
	 * @return the <code>Status</code> object.
	 */
	public Status execute(
				String fileSystemLocation,
				CacheWriterMBean callback,
				File recoveryFile)
			throws CacheMgrException;
}
