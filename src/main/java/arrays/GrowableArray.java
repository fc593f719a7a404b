package arrays;

/**
 * A primitive array with a fill count, grown by its users (LogPanel.appendIndexEntry). Kind 10
 * holds a long[], kind 9 an int[].
 */
public final class GrowableArray {
    public Object data;
    public int size;

    public GrowableArray(int capacity, int kind) {
        this.data = kind == 10 ? new long[capacity] : new int[capacity];
    }
}
