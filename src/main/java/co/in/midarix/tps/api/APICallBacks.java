package co.in.midarix.tps.api;

/**
 * Interface of all the type of call back functions which will called after getting response of any
 * web operation(Server Request such as get, post, delete, put requests etc.)
 */

public interface APICallBacks {
    /**
     * Receives the raw response body as a string; parsing it is left to the implementer.
     */
    void onTaskCompleted(String result);
}
