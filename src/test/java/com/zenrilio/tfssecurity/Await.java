package com.zenrilio.tfssecurity;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper while the app's own threads work, until a condition holds (five seconds at
 * most).
 */
public final class Await {
    private Await() {
    }

    /**
     * 250 rounds of 20 ms make the five seconds. The check after the loop lets a condition met in
     * the last round still pass.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
