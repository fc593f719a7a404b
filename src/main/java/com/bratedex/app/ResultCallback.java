package com.bratedex.app;

public interface ResultCallback {
    /**
     * One callback carries both the record and the error text.
     */
    void onResult(v3.r_2 record, String error);
}
