/*
 * Holds counts about the dependency store: page entries, page set entries, total dependencies,
 * orphaned sets and fragment cache orphan sets. The constructor sets all five, and every count
 * except orphanedSets can be changed afterwards by a setter. toString joins the counts as
 * comma-separated "label: value" pairs.
 */
package com.garderen.hpd.dependency.local;

public class DependencyStatistics {
    private int pageEntries;
    private int pageSetEntries;
    private int totalDependencies;
    /**
     * This field has a getter but no setter, so only the constructor sets it.
     */
    private int orphanedSets;
    private int fragmentCacheOrphanSets;
    
    public DependencyStatistics(int pageEntries, int pageSetEntries, int totalDependencies, int orphanedSets, int fragmentCacheOrphanSets){
        this.pageEntries = pageEntries;
        this.pageSetEntries = pageSetEntries;
        this.totalDependencies = totalDependencies;
        this.orphanedSets = orphanedSets;
        this.fragmentCacheOrphanSets = fragmentCacheOrphanSets;
    }
    
    public int getOrphanedSets(){
        return orphanedSets;
    }
    
    public int getPageEntries() {
        return pageEntries;
    }
    
    public void setPageEntries(int pageEntries) {
        this.pageEntries = pageEntries;
    }
    
    public int getPageSetEntries() {
        return pageSetEntries;
    }
    
    public void setPageSetEntries(int pageSetEntries) {
        this.pageSetEntries = pageSetEntries;
    }
    
    public int getTotalDependencies() {
        return totalDependencies;
    }
    
    public void setTotalDependencies(int totalDependencies) {
        this.totalDependencies = totalDependencies;
    }
    
    public int getFragmentCacheOrphanSets() {
        return fragmentCacheOrphanSets;
    }

    public void setFragmentCacheOrphanSets(int fragmentCacheOrphanSets) {
        this.fragmentCacheOrphanSets = fragmentCacheOrphanSets;
    }
    
    public String toString(){
        // The capacity of 64 is only an initial size; the builder grows as needed for longer
        // output.
        StringBuilder sb = new StringBuilder(64);
        sb.append("pages: ").append(this.pageEntries).append(", ");
        sb.append("sets: ").append(this.pageSetEntries).append(", ");
        sb.append("orphaned sets: ").append(this.orphanedSets).append(", ");
        sb.append("fragment cache orphan sets: ").append(this.fragmentCacheOrphanSets).append(", ");
        // The output ends with the total, e.g. "pages: 3, sets: 2, orphaned sets: 0, fragment
        // cache orphan sets: 1, total deps: 40".
        sb.append("total deps: ").append(this.totalDependencies);
        return sb.toString();
    }    
}
