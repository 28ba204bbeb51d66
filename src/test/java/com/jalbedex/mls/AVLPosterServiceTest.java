/*
 * Runs the location service just long enough to produce the intent for one fix, then runs
 * AVLPosterService on that intent against a local AvlServer. Each test then checks what the server
 * received, which records remain in the DBObjCollection table, and the global GPS count. update
 * and pass must run in that order: update yields the intent, and pass consumes it and waits for
 * the poster to stop itself. The last test drives DBObjCollection directly.
 */
package com.jalbedex.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.jalbedex.mls.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import avl.AvlServer;

/** Fixes from LocationGovernorService, posted by AVLPosterService to the AVL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AVLPosterServiceTest {

    /**
     * Collection name the tests read to see which fix records the poster still holds.
     */
    private static final String COLLECTION = "com.mobilitatmls.avlCollection";

    private Application app;
    private AvlServer avl;
    private DBObjCollection db;

    @Before
    public void setUp() throws Exception {
        // The GPS count checked below lives in the MLSGlobals singleton, so it has to be reset or
        // it would carry over between tests.
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
        avl = new AvlServer(0);
        db = new DBObjCollection(app);
    }

    @After
    public void tearDown() {
        // Stops whichever server was assigned last, since the retry test replaces avl partway
        // through.
        avl.stop();
    }

    /** The intent that LocationGovernorService hands to AVLPosterService for one fix. */
    private Intent update(String url) {
        // The config mirrors a login: driver 42, route 7 and vehicle 12 come back as DvrID, RteID
        // and VehID, and odometer 1234.567 comes back rounded to 1234.57.
        Intent config = new Intent(app, LocationGovernorService.class).setAction(LocationGovernorService.ACTION_CONFIG)
                .putExtra(LocationGovernorService.AVL_CONFIG_VEHICLE, 12)
                .putExtra(LocationGovernorService.AVL_CONFIG_ROUTE, 7)
                .putExtra(LocationGovernorService.AVL_CONFIG_DRIVER, 42)
                .putExtra(LocationGovernorService.AVL_CONFIG_ODOMETER, 1234.567f)
                .putExtra(LocationGovernorService.AVL_CONFIG_INSTANCE_URL, url);
        Robolectric.buildService(LocationGovernorService.class, config).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Speed 10 m/s explains the expected Speed of 22.369364, which is 10 times 2.2369364, the
        // factor from meters per second to miles per hour.
        shadowOf(locations).simulateLocation(PageCallsTest.gpsFix(41.3874, 10));
        // Idling lets the location callback run, so the poster intent exists before it is read.
        ShadowLooper.idleMainLooper();
        return TestSupport.lastStartedService();
    }

    /** Hands the intent to AVLPosterService as the system does, and waits until its worker is done. */
    private void pass(Intent update) throws Exception {
        AVLPosterService poster = Robolectric.buildService(AVLPosterService.class, update).create().startCommand(0, 1).get();
        // Checking only after the poster stops itself keeps the table and server assertions from
        // racing its worker.
        await(() -> shadowOf(poster).isStoppedBySelf());
    }

    @Test
    public void eachFixIsStoredPostedWithItsFieldsAndDeletedOnceTheServerTakesIt() throws Exception {
        pass(update(avl.url()));
        assertTrue(db.getCollection(COLLECTION).isEmpty());
        assertEquals(0, MLSGlobals.getInstance().getGPSCount());

        assertEquals(1, avl.posts().size());
        Map<String, String> fields = avl.posts().get(0);
        assertEquals("2024-05-01T14:55:42.123Z", fields.get("Time"));
        assertEquals("41.3874", fields.get("Lat"));
        assertEquals("2.0", fields.get("Lon"));
        assertEquals("42", fields.get("DvrID"));
        assertEquals("12", fields.get("VehID"));
        assertEquals("7", fields.get("RteID"));
        assertEquals("22.369364", fields.get("Speed"));
        assertEquals("90.0", fields.get("Heading"));
        assertEquals("0", fields.get("Stat"));
        assertTrue(fields.get("Note").startsWith("MLSApp:v2.0"));
        assertEquals("1234.57", fields.get("Odom"));
    }

    @Test
    public void aRecordThatGetsA404OrNoAnswerIsKeptUntilTheServerTakesIt() throws Exception {
        // A post to an unknown path is rejected, so the record stays in the table.
        pass(update(avl.url() + "/gone"));
        assertEquals(1, db.getCollection(COLLECTION).size());

        String unreachable = avl.url();
        avl.stop();
        pass(update(unreachable));
        assertEquals(2, db.getCollection(COLLECTION).size());
        // The GPS count matches the number of records still waiting, as it did with zero after the
        // successful post in the first test.
        assertEquals(2, MLSGlobals.getInstance().getGPSCount());

        avl = new AvlServer(0);
        pass(update(avl.url()));
        assertTrue(db.getCollection(COLLECTION).isEmpty());
        assertEquals(1, avl.posts().size());
    }

    @Test
    public void collectionStoresReadsDeletesAndCountsTheWholeTable() {
        db.addObjectRecord("a", "first");
        db.addObjectRecord("a", "second");
        db.addObjectRecord("b", "other");
        // A plain Object is not kept, so collection a still holds two records afterwards.
        db.addObjectRecord("a", new Object());

        List<ObjectCollectionRecord> a = db.getCollection("a");
        assertEquals(2, a.size());
        assertEquals("first", a.get(0).object);
        assertEquals("second", a.get(1).object);
        // deleteObject returns the rows left in the whole table: three were stored and one
        // deleted, leaving second and other.
        assertEquals(2, db.deleteObject(a.get(0)));
        assertEquals("second", db.getCollection("a").get(0).object);
        assertEquals(1, db.getCollection("a").size());
        assertTrue(db.getCollection("none").isEmpty());
    }
}
