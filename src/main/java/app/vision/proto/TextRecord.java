package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.m3_2;

public final class TextRecord extends fe {
    private static final TextRecord DEFAULT_INSTANCE;
    private m3_2 header;
    private int bitField0_;
    private String name_ = "";
    private LogListAdapter template_;
    private boolean visible_;

    static {
        TextRecord defaultInstance = new TextRecord();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(TextRecord.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", "", "", ""};
                TextRecord msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new TextRecord();
            case 4:
                return new FileAgeComparator(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
