package com.garderen.hpd.cache.reader;

import com.garderen.hpd.audit.AuditRecord;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;

/**
 * This class manages the process of logging status information about each cacheable
 * request to a custom node logger.
 */
public class CacheReadAudit
{
	private static final Logger logger = Logger.getLogger(CacheReadAudit.class);

	private static final Logger auditLogger = Logger.getLogger("com.garderen.hpd.audit.reader");

	private ServletRequest request;
	private AuditRecord auditRecord = null;

	private static final String ATTRIBUTE = CacheReadAudit.class.getName();

	/**
	 * One instance per request, stored as a request attribute so later get calls return it. The
	 * status starts as DECLINED until a caller changes it.
	 */
	private CacheReadAudit(ServletRequest request)
	{
		this.request = request;
		request.setAttribute(ATTRIBUTE, this);
		auditRecord = checkAudit();
		setStatus(CacheReadStatus.DECLINED);
	}

	public static CacheReadAudit get(ServletRequest request)
	{
		CacheReadAudit audit =
			(CacheReadAudit) request.getAttribute(ATTRIBUTE);

		if (audit == null)
		{
			audit = new CacheReadAudit(request);
		}
		return audit;
	}

	public void setStatus(CacheReadStatus status)
	{
		if (auditRecord != null)
		{
			auditRecord.setTitle(status.toString());
		}
	}

	public void addDetail(String detail)
	{
		if (auditRecord != null)
		{
			auditRecord.addDebug(detail);
		}
	}

	/**
	 * value.toString() is called whenever a record exists, so value must be non-null while
	 * auditing is on.
	 */
	public void addKeyValue(String key, Object value)
	{
		if (auditRecord != null)
		{
			auditRecord.addInfo(key, value.toString());
		}
	}

	/**
	* @param detail for logging calls with text similar to status but is more informative. The status
	*   may have less information due to business requirements.
	*/
	public void setStatus(CacheReadStatus status, String detail)
	{
		setStatus(status);
		addDetail(detail);
	}

	public void log()
	{
		emitAuditRecord();
		// Removed after emitting so a later get on the same request starts a new record.
		request.removeAttribute(ATTRIBUTE);
	}

	/**
	* @param detail for logging calls with text similar to status but is more informative. The status
	*   may have less information due to business requirements.
	*/
	public void log(CacheReadStatus status, String detail)
	{
		setStatus(status, detail);
		log();
	}

	public void log(CacheReadStatus status)
	{
		setStatus(status);
		log();
	}

	private AuditRecord checkAudit()
	{
		// A record is built only if some logger would output it. When it is null, every setter and
		// log call does nothing.
		if (auditLogger.isDebugEnabled())
		{
			return new AuditRecord(AuditRecord.Level.DEBUG);
		}
		else if (auditLogger.isInfoEnabled())
		{
			return new AuditRecord(AuditRecord.Level.INFO);
		}
		else if (logger.isDebugEnabled())
		{
			return new AuditRecord(AuditRecord.Level.DEBUG);
		}

		return null;
	}

	private void emitAuditRecord()
	{
		if (auditRecord != null)
		{
			// The same record goes to both the audit logger and this class's logger.
			auditRecord.emit(auditLogger);
			auditRecord.emit(logger);
		}
	}
}
