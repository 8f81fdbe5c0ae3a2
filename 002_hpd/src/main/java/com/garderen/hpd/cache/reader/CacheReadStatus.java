package com.garderen.hpd.cache.reader;

/**
  * Enumeration of possible request-level cacheable stages.
  */
public enum CacheReadStatus
{
	DECLINED,
	L1_CACHE_HIT,
	L2_CACHE_HIT,
	CACHE_MISS,
	ERROR;

	// transform into pretty reported text
	private String pretty;

	@Override
	public String toString()
	{
		if (pretty == null)
		{
			// Computed once per constant; L1_CACHE_HIT is reported as "L1 CACHE HIT".
			pretty = super.toString().replace('_', ' ');
		}
		return pretty;
	}
}
