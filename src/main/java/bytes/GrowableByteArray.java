package bytes;

/**
 * A byte array with a fill count, grown by its users (LogPanel.appendIndexEntry).
 */
public final class GrowableByteArray {
    public byte[] data = new byte[4096];
    public int size;
}
