package com.bratedex.app;

/**
 * Receives a Gson JsonObject record together with an error string.
 */
public interface ResultCallback {
    void onResult(com.google.gson.JsonObject record, String error);
}
