package com.parse;

/** Parse's static state outlives Robolectric's Application of each test: this clears it for the next one. */
public class ParseReset {

    public static void destroy() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
    }
}
