/*
 * Checks two utility rules under Robolectric: a WeightedCache with a weight limit evicts its least
 * recently used entry and reports it to the cleanup handler, and a Promise run with runLater
 * passes its return value or thrown error to callbacks through the main looper, which the test
 * idles before checking.
 */
package com.dordanor.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache and promise rules that the bitmap loader and every background job rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheAndPromiseTest {

    @Test
    public void cacheEvictsLeastRecentlyUsedOverMaxWeightAndCleansUp() {
        final List<String> cleaned = new ArrayList<>();
        WeightedCache<String, String> cache = new WeightedCache<>();
        cache.setMaxWeight(10);
        cache.setCleanupHandler((key, value, weight) -> cleaned.add(key));

        cache.add("a", "A", 4);
        cache.add("b", "B", 4);
        cache.get("a"); // "a" becomes the most recently used
        // The total would be 4 + 4 + 4 = 12, over the limit of 10, so one entry goes; the get
        // above made "b" the least recently used, and the total drops back to 8.
        cache.add("c", "C", 4);

        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("a") && cache.contains("c"));
        // The handler is called for the evicted key only; the entries still held are not cleaned.
        assertEquals(List.of("b"), cleaned);
        // tryAdd is expected to fail when the new total would equal the max weight, not only when
        // it would exceed it.
        assertFalse(cache.tryAdd("d", "D", 2)); // 8 + 2 reaches the limit
    }

    @Test
    public void promiseReportsSuccessAndErrorOnTheMainThread() {
        final List<Object> results = new ArrayList<>();
        new Promise<Object>() {
            @Override
            protected Object execute() {
                return 42;
            }
        }.runLater().onSuccess(new Promise.SuccessCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                results.add(result);
            }
        });
        new Promise<Object>() {
            @Override
            protected Object execute() {
                throw new IllegalStateException("boom");
            }
        }.runLater().onError(new Promise.ErrorCallback<Object>() {
            @Override
            public void onError(Throwable error) {
                results.add(error.getMessage());
            }
        });
        // Runs the queued main-thread work; the assertion below expects the success value to be
        // recorded before the error message.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(42, "boom"), results);
    }
}
