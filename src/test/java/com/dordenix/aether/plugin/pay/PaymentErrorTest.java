/*
 * Checks that PaymentError renders as JSON with keys status, error, refid and msg in that order,
 * leaving out refid when it is null.
 */
package com.dordenix.aether.plugin.pay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentErrorTest {

    @Test
    public void toStringIsItsJsonWithoutANullRefId() {
        assertEquals("{\"status\":1,\"error\":42,\"refid\":\"order-7\",\"msg\":\"declined\"}",
                new PaymentError(1, 42, "order-7", "declined").toString());
        // The exception passed to the five-argument constructor does not appear in the output.
        assertEquals("{\"status\":1,\"error\":42,\"msg\":\"declined\"}",
                new PaymentError(1, 42, null, "declined", new RuntimeException()).toString());
    }
}
