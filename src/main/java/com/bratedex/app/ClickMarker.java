package com.bratedex.app;

/** Marker interface; declares no members. */
public interface ClickMarker {}
