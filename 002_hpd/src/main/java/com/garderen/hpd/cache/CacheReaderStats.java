package com.garderen.hpd.cache;

/**
 * This interface provides access to statistical information about cache reader
 * module operation.
 * 
 * The developer wanting to use these statistics directly needs to be aware of
 * two properties:
 * <ul>
 * <li>The statistical data gathered by the cache listener are a snapshot peek.
 * There is no synchronisation and most of the values are values are accessed or
 * modified by different threads.</li>
 * <li>The set of returned statistical attributes is not all-inclusive. There
 * might be a statistical attribute value or interval that cannot be accessed
 * with this interface. Possible values are internally calculated and not always
 * exposed.</li>
 * </ul>
 * 
 */
public interface CacheReaderStats extends CacheReaderBasicStats
{
    /**
     * Returns the most recently accessed size addresses (MRU). The values
     * returned by the arrays elements [*][3] corresponding to a variation entry
     * of the body entry that actually was requested.
     * 
     * @param atLeastAccesses
     *            The addresses accessed at least this many times are returned.
     * @return The MRU addresses as a two dimensional array in String format.
     *         Array elements: [0] = request URL without parameters
     *         [1] = Time of cache hit as a String (or the word "Now"). [2] =
     *         Parameters as returned by a <code>getClientParams</code>
     *         command (for example, ?click=; separated) [3] = Size,
     *         Timesteamp, Modified as returned by a
     *         <code>getVisibleEntries</code> command (for example,
     *         10;200600401-D1;2 for a resource that was modified at
     *         2003-04-23D1 with 10 Bytes and 2 checksums).
     */
    String[][] getMruAddresses(int atLeastAccesses);
}
