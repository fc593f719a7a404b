package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.b2_2;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.b5_2;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.g8;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;

public final class LanguageInfo extends fe {
    private static final LanguageInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private g8 header_;
    private byte memoizedIsInitialized = 2;
    private b2_2 footer_;
    private g8 tail_;
    private b5_2 body_;

    static {
        LanguageInfo defaultInstance = new LanguageInfo();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(LanguageInfo.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] args = new Object[]{"", "", "", "", ""};
                LanguageInfo msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new LanguageInfo();
            case 4:
                return new FileAgeComparator(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = prev == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
