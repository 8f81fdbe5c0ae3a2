/*
 * Converts between dependency names that carry a scope name and internal FQNs that carry the
 * scope's integer id as text, using a ScopeMapper in each direction. The set methods apply the
 * single conversions to each element and return new HashSets.
 */
package com.garderen.hpd.dependency;

import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.dependency.local.ScopeMapper;

import java.util.HashSet;
import java.util.Set;

public class NameUtils {
    public static String getInternalFQN(DependencyName dn, ScopeMapper sm)
    {
        int scopeId = sm.getScopeIdFromScopeName(dn.getScope());
        // The int id becomes its decimal text as the scope: a scope mapped to 7 gives
        // DependencyName("7", id).
        return new DependencyName(scopeId + "", dn.getId()).getFQN();
    }

    public static DependencyName getDependencyNameFromInternalFQN(String fqn,
            ScopeMapper sm)
    {
        DependencyName dn = DependencyName.createDependencyNameFromFQN(fqn);
        // parseInt throws NumberFormatException unless the scope part is an integer, as
        // getInternalFQN writes it.
        String scopeName = sm.getScopeNameFromId(Integer.parseInt(dn.getScope()));
        return new DependencyName(scopeName, dn.getId());
    }

    public static Set<String> dependencyNamesToInternalFQNs(Set<DependencyName> dependencies, ScopeMapper sm)
    {
        HashSet<String> result = new HashSet<String>();
        for(DependencyName dn: dependencies)
        {
            result.add(getInternalFQN(dn, sm));
        }
        return result;
    }
    
    public static Set<DependencyName> internalFQNsToDependencyNames(Set<String> ifqns, ScopeMapper sm)
    {
        HashSet<DependencyName> result = new HashSet<DependencyName>();
        for(String dn: ifqns)
        {
            result.add(getDependencyNameFromInternalFQN(dn, sm));
        }
        return result;
    }

    public static Set<String> getIDsFromInternalFQNs(Set<String> s, ScopeMapper sm)
    {
        Set<String> result = new HashSet<String>();
        for(String id : s)
        {
            // Only ids are kept, so entries with different scopes but the same id collapse into
            // one.
            result.add(getDependencyNameFromInternalFQN(id, sm).getId());
        }
        return result;
    }
}
