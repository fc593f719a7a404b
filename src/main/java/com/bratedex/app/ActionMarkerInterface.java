package com.bratedex.app;

/**
 * Empty interface with no methods, so implementing it requires nothing.
 */
public interface ActionMarkerInterface { }
