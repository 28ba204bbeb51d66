package com.jalbedex.mls.stats;

/**
 * Statistics gathered over one trip.
 */
public class TripStatistics {
    // in meters
    private double totalDistance;

    public double getTotalDistance() {
        return totalDistance;
    }

    void addTotalDistance(double meters) {
        totalDistance += meters;
    }
}
