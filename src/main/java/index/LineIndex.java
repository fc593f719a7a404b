package index;

/**
 * The entry index of a log file built by LogPanel.buildLineIndex: start offset, byte length and
 * level (-1 unknown, else 0..4) of each of count entries, plus how many entries each level has.
 */
public final class LineIndex {
    public final long[] starts;
    public final int[] lengths;
    public final byte[] levels;
    public final int count;
    public final int[] levelCounts;

    public LineIndex(long[] starts, int[] lengths, byte[] levels, int count, int[] levelCounts) {
        this.starts = starts;
        this.lengths = lengths;
        this.levels = levels;
        this.count = count;
        this.levelCounts = levelCounts;
    }
}
