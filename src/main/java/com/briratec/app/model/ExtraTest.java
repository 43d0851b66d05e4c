/*
 * Instrumentation tests for Extra's typed getters, checking that a stored value of the matching
 * type is returned, and that the caller's default comes back when the key is absent or the stored
 * value has a different type.
 */
package com.briratec.app.model;

import android.test.InstrumentationTestCase;
import android.test.suitebuilder.annotation.SmallTest;

public class ExtraTest extends InstrumentationTestCase {

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @SmallTest
    public void testGetDefault() {
        Extra extra = new Extra();
        // A negative default makes it easy to tell apart from a real stored value.
        int defaultValue = -5;

        int resultInt = extra.getInt("int", defaultValue);
        assertEquals(defaultValue, resultInt);

        // put string value in instead of int
        extra.putValue("int", "string");
        // get only works if the types match, else return default
        resultInt = extra.getInt("int", defaultValue);
        // The key now exists but holds a String, so the Integer cast fails and the default is
        // returned.
        assertEquals(defaultValue, resultInt);

    }

    @SmallTest
    public void testGetInt() {
        Extra extra = new Extra();
        int originalInt = 20;

        extra.putValue("int", originalInt);
        int resultInt = extra.getInt("int", -1);
        // The int is boxed to an Integer on put, so Integer.cast succeeds on get.
        assertEquals(originalInt, resultInt);

    }

    @SmallTest
    public void testGetString() {
        Extra extra = new Extra();
        String originalString = "hello world!";

        extra.putValue("string", originalString);
        String resultString = extra.getString("string", "boo");
        assertEquals(originalString, resultString);

    }

}
