package com.garderen.hpd.cache;

/**
 * The Validity of a cache entry. Each value tells whether the entry
 * counts as valid.
 */
public enum Validity
{
    /**
     * The cache entry is valid.
     */
    VALID (true),
    /**
     * The cache entry has been checked and found to be still valid.
     */
    VALIDATED (true),
    /**
     * The cache entry has been made valid by successfully regenerating its content.
     */
    MADE_VALID (true),
    /**
     * The cache entry is not valid, e.g. after an unsuccessful attempt to
     * regenerate it.
     */
    INVALIDATED (false);

    /**
     * Fixed per constant and returned by isValid, so only INVALIDATED reports false. A new
     * constant must pass its own validity to the constructor.
     */
    private final boolean valid;
    
    Validity(boolean validity)
    {
        this.valid = validity;
    }
    
    /**
     * A convenience method to return TRUE if the Validity is anything but
     * INVALIDATED.
     * 
     * @return true if the state is either VALID, VALIDATED or MADE_VALID.
     */
    public boolean isValid()
    {
        return valid;
    }
}
