package com.valratro.alansdk;

/**
 * Answer to a script call, called by the native core.
 */
public interface ScriptMethodCallback {
    /**
     * @param method   the method that was called
     * @param response its answer, or null on error
     * @param error    the error, or null on success
     */
    void onResponse(String method, String response, String error);
}
