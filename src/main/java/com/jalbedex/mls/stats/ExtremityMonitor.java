/*
 * Tracks the smallest and largest values passed to update. Both bounds start at opposite
 * infinities, so the first value sets both of them, and set can overwrite them directly.
 */
package com.jalbedex.mls.stats;

public class ExtremityMonitor {
    /*
     * A min/max storage that keeps track of min/max
     */
	private double min;
    private double max;
    
    ExtremityMonitor(){
        reset();
    }

    private void reset() {
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
    }

    double getMin() {
        return this.min;
    }

    double getMax() {
        return this.max;
    }
    
    /**
     * A NaN fails both comparisons and is ignored, and one value can move both bounds at once.
     */
    void update( final double nextValue ) {
        if (nextValue < this.min) {
            this.min = nextValue;
        }

        if (nextValue > this.max) {
            this.max = nextValue;
        }
    }

    public void set(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Becomes true once a finite value has been recorded. A set call with infinite bounds makes it
     * false again.
     */
    boolean hasData(){
        return (this.min != Double.POSITIVE_INFINITY && this.max != Double.NEGATIVE_INFINITY);
    }

    @Override
    public String toString(){
        return "Min: " + this.min + " Max: " + this.max;
    }

}
