/*
 * Mutable holder for one frame's raw bytes, with its width, height, rotation and timestamp.
 */
package com.bratedex.app;

/**
 * 图像帧
 */
public final class ImageFrame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public long timestamp;
}
