package com.parse;

/**
 * Robolectric starts the app's Application, and so Parse.initialize, once for each test in one JVM;
 * Parse allows that once, so each test ends by clearing what initialize set.
 */
public final class ParseReset {
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
