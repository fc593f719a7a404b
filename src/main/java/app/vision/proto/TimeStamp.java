package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.hf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.kh;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.le;

public final class TimeStamp extends fe {
    private static final TimeStamp DEFAULT_INSTANCE;
    private int bitField0_;
    private le params_ = hf.d;
    private long timestamp_;

    static {
        TimeStamp defaultInstance = new TimeStamp();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(TimeStamp.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", ""};
                TimeStamp msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new TimeStamp();
            case 4:
                return new kh(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
