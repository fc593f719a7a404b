package com.bratedex.app;

/**
 * The owner of the editor's image panel (EditorActivity), as ImageGridAdapter holds it. Declares no
 * members.
 */
public interface ImagePanelHost {}
