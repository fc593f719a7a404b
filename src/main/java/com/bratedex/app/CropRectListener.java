package com.bratedex.app;

/** Listener CropView is given for crop rectangle changes; a marker that declares no members. */
public interface CropRectListener {}
