/*
 * A sorted set of dependency names that also records which names are critical and caches an MD5
 * signature over the names and their critical marks. Each change to the contents clears the cached
 * signature, so the next getSignature call recomputes it. Removal paths also drop the removed
 * names from the critical set. makeCritical adds to the critical set without touching the main
 * set.
 */
package com.garderen.hpd.dependency;

import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A simple tracking cut to support DependencySet.
 * 
 * 
 */
public class InternalDependencySet<DependencyName> implements
        DependencySet<DependencyName> {

    // The Dependencies for this DependencySet
    private SortedSet<DependencyName> dependencies;

    // The set of critical dependencies for this DependencySet
    private Set<DependencyName> criticalDependencies;

    // The characteristic signature presuming that all critical dependencies are
    // critical
    private byte[] characteristicSignature;

    // Flag checked during checkpoint that can cause checkpoint to always return
    // true.
    private boolean mustRecord = false;

    /*
     * Default Constructor - Creates empty DependencySet
     */
    public InternalDependencySet() {
        // A TreeSet keeps names in natural order, so the signature does not depend on insertion
        // order; elements must be mutually Comparable.
        this.dependencies = new TreeSet<DependencyName>();
        this.criticalDependencies = new HashSet<DependencyName>();
        this.characteristicSignature = null;
    }

    /*
     * Basic Set methods
     */
    public int size() {
        return dependencies.size();
    }

    public boolean isEmpty() {
        return dependencies.isEmpty();
    }

    public boolean contains(Object o) {
        return dependencies.contains(o);
    }

    public Iterator<DependencyName> iterator() {
        return dependencies.iterator();
    }

    public Object[] toArray() {
        return dependencies.toArray();
    }

    public Object[] toArray(Object[] a) {
        return dependencies.toArray(a);
    }

    public boolean add(DependencyName o) {
        // The cache is cleared only on a real change, so adding a duplicate keeps the current
        // signature.
        boolean changed = dependencies.add(o);
        if (changed == true) {
            this.characteristicSignature = null;
        }
        return changed;
    }

    public boolean remove(Object o) {
        boolean changed = dependencies.remove(o);
        if (changed == true) {
            // Dropping the critical mark means a name that is removed and then added again starts
            // out non-critical.
            this.criticalDependencies.remove(o);
            this.characteristicSignature = null;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    public boolean containsAll(Collection c) {
        return this.dependencies.containsAll(c);
    }

    @SuppressWarnings("unchecked")
    public boolean addAll(Collection<? extends DependencyName> c) {
        // This addAll requires that all additions be DependencyNames
        for (Object dn : c) {
            // Every element is checked before anything is added, so one wrong element leaves the
            // set unchanged.
            if (!(dn instanceof com.garderen.hpd.api.DependencyName)) {
                throw new IllegalArgumentException(
                        "Element of passed in collection is not correct type.  Should be of DependencyName and not: "
                                + dn.getClass().getName());
            }
        }

        boolean changed = dependencies.addAll(c);
        if (changed == true) {
            this.characteristicSignature = null;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    public boolean retainAll(Collection c) {
        boolean changed = dependencies.retainAll(c);
        // The critical set is trimmed against the same collection, so it keeps only names that are
        // still retained.
        criticalDependencies.retainAll(c);
        if (changed == true) {
            this.characteristicSignature = null;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    public boolean removeAll(Collection c) {
        boolean changed = dependencies.removeAll(c);
        criticalDependencies.removeAll(c);
        if (changed == true) {
            this.characteristicSignature = null;
        }
        return changed;
    }

    public void clear() {
        this.characteristicSignature = null;
        this.criticalDependencies.clear();
        this.dependencies.clear();
    }

    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {

        if (o == this)
            return true;

        if (!(o instanceof DependencySet))
            return false;

        DependencySet ds = (DependencySet) o;
        if (this.size() != ds.size()) {
            return false;
        }

        // Membership is compared first and critical marks after, so sets with the same names but
        // different critical marks are not equal.
        if (!dependencies.equals(ds)) {
            return false;
        }

        if (!criticalDependencies.equals(ds.getCriticalDependencies())) {
            return false;
        }

        return true;

    }

    @SuppressWarnings("unchecked")
    public int hashCode() {
        // Both sets feed the hash, which matches equals comparing both.
        return criticalDependencies.hashCode() + dependencies.hashCode();
    }

    /*
     * SortedSet Methods
     */
    public Comparator comparator() {
        return dependencies.comparator();
    }

    public SortedSet subSet(DependencyName fromElement, DependencyName toElement) {
        return dependencies.subSet(fromElement, toElement);
    }

    public SortedSet headSet(DependencyName toElement) {
        return dependencies.headSet(toElement);
    }

    public SortedSet tailSet(DependencyName fromElement) {
        return dependencies.tailSet(fromElement);
    }

    public DependencyName first() {
        return dependencies.first();
    }

    public DependencyName last() {
        return dependencies.last();
    }

    /*
     * DependencySet Methods
     */
    public boolean makeCritical(DependencyName o) {
        boolean changed = criticalDependencies.add(o);
        if (changed == true) {
            this.characteristicSignature = null;
        }
        return changed;
    }

    public boolean isCritical(Object o) {
        return this.criticalDependencies != null && this.criticalDependencies.contains(o); 
    }

    public Set getCriticalDependencies() {
        return criticalDependencies;
    }

    /**
     * Only stores the flag; the field comment says checkpoint reads it.
     */
    public void mustRecord(boolean val) {
        mustRecord = val;
    }

    public boolean isMustRecord() {
        return mustRecord;
    }
    
    /*
     * Additional InternalDependencySet methods
     */
    private static final byte[] criticalByte = { 84 }; // T

    /**
     * Each element is marked in the digest with one of these single bytes, chosen by isCritical.
     */
    private static final byte[] nonCriticalByte = { 70 }; // F

    public byte[] getSignature() {
        // Computed lazily and kept until a change to the contents clears it.
        if (characteristicSignature == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                Iterator it = this.dependencies.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    String s = o.toString();
                    // Each element adds its toString length as decimal text, then its mark, then
                    // its text, so element boundaries stay distinct: non-critical "ab","c" hash as
                    // "2Fab1Fc" but "a","bc" as "1Fa2Fbc". The length counts chars, and getBytes
                    // uses the platform charset.
                    md.update(Integer.toString(s.length()).getBytes());
                    md.update(isCritical(o) ? criticalByte : nonCriticalByte);
                    md.update(o.toString().getBytes());
                }
                // digest() returns 16 bytes and resets the MessageDigest.
                this.characteristicSignature = md.digest();
            } catch (NoSuchAlgorithmException e) {
                // Every Java SE platform must support MD5, so this wraps a checked exception that
                // should not occur.
                throw new RuntimeException(e);
            }
        }
        // The cached array itself is returned, not a copy.
        return this.characteristicSignature;
    }

    public String getHexSignature() {
        return Util.hexifyDigest(this.getSignature());
    }

}
