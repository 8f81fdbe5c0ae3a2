package com.garderen.hpd.dependency.local;

import java.util.Map;

/**
 * Maps scope names to int scope IDs and back, using the name/ID map returned by getScopes.
 */
public interface ScopeMapper {
	
	/**
     * Given a scope name, return the corresponding scope ID.
     * Returns 0 if not found only if the instance of this class
     * has no scopes defined.
     * 
     * @param name
     * @return the vignette scope ID.
     */
    public abstract int getScopeIdFromScopeName(String name);

    
    /**
     * Given a scope ID, return the corresponding scope name.
     * Non-null value returned only if this instance has the
     * name defined.
     * 
     * @param id
     * @return the scope name.
     */
    public abstract String getScopeNameFromId(int id);

    /**
     * 
     * @return The map of url/scopeid that this mapper is created from.
     */
    public Map<String,Integer> getScopes();

}
