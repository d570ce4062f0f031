/*
 * Hands out one lazily created shared instance; synchronized so concurrent first calls cannot
 * create two.
 */
package co.in.midarix.tps.api;

public class APIParamHandler {

    private static APIParamHandler mInstance;

    public static synchronized APIParamHandler getInstance() {
        if (mInstance == null) {
            mInstance = new APIParamHandler();
        }
        return mInstance;
    }
}
