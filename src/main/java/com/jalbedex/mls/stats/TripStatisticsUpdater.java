package com.jalbedex.mls.stats;

import android.location.Location;

/**
 * Adds each recorded fix to the trip's statistics.
 */
public class TripStatisticsUpdater {

    private final TripStatistics tripStatistics = new TripStatistics();
    private Location lastLocation;

    /**
     * Starts a trip at startTime. Only the distance is tracked, so the time is not kept.
     */
    public TripStatisticsUpdater(long startTime) {
    }

    /**
     * Records the fix when it lies at least minRecordingDistance meters from the last recorded
     * one, adding that distance to the total. The first fix only starts the trip.
     */
    public void addLocation(Location location, float minRecordingDistance) {
        if (lastLocation == null) {
            lastLocation = location;
            return;
        }
        float meters = lastLocation.distanceTo(location);
        if (meters >= minRecordingDistance) {
            tripStatistics.addTotalDistance(meters);
            lastLocation = location;
        }
    }

    public TripStatistics getTripStatistics() {
        return tripStatistics;
    }
}
