/*
 * Accumulates durations, keeping the minimum, maximum and running average.
 */
package com.garderen.hpd.dependency.local;

public class TimeStatistic {
  
    private long min;
    private long max;
    private long average;
    private long count;
    private long sum;
    private boolean first = true;
    
    
    public void addTime(long duration) {
        sum += duration;
        count++;
        // Integer division truncates: sum 7 over count 2 gives 3.
        average = sum/count;
        // The first sample sets both bounds; after that one sample cannot be both below min and
        // above max, so the else-if chain is enough.
        if (first) {
            first = false;
            min = max = duration;
        } else if (duration < min) {
            min = duration;
        } else if (duration > max) {
            max = duration;
        }
    }
    
    public long getMax(){
        return max;
    }
    
    public long getMin() {
        return min;
    }

    public long getAverage(){
        return average;
    }

}
