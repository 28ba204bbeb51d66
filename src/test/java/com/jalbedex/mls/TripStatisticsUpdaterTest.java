/*
 * Checks that TripStatisticsUpdater measures distance from the last fix it recorded, not from
 * every fix it is given. A fix half way to the end adds no distance, and the end fix then adds the
 * whole start-to-end distance.
 */
package com.jalbedex.mls;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.jalbedex.mls.stats.TripStatisticsUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripStatisticsUpdaterTest {

    @Test
    public void onlyMovesOfAtLeastTheMinimumCountFromTheLastRecordedFix() {
        TripStatisticsUpdater trip = new TripStatisticsUpdater(0);
        Location start = PageCallsTest.gpsFix(41.0, 0);
        Location end = PageCallsTest.gpsFix(41.0012, 0);
        trip.addLocation(start, 100);
        trip.addLocation(PageCallsTest.gpsFix(41.0006, 0), 100);
        assertEquals(0, trip.getTripStatistics().getTotalDistance(), 0);
        // The full start-to-end distance shows that the skipped middle fix was never kept as the
        // reference point.
        trip.addLocation(end, 100);
        assertEquals(start.distanceTo(end), trip.getTripStatistics().getTotalDistance(), 0.01);
    }
}
