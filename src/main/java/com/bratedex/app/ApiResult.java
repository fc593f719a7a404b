package com.bratedex.app;

import com.google.gson.JsonObject;

/**
 * One server answer: data on success; message on an error; failed when no answer came, retryable
 * when the connection was never made.
 */
public final class ApiResult {
    public boolean failed;
    public boolean retryable;
    public String message;
    public JsonObject data;
}
