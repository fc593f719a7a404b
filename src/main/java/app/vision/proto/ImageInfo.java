package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.b5_2;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.z4_2;

public final class ImageInfo extends fe {
    private static final ImageInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private z4_2 primary_;
    private b5_2 secondary_;
    private LanguageInfo details_;
    private boolean complete_;
    private byte memoizedIsInitialized = 2;

    static {
        ImageInfo defaultInstance = new ImageInfo();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(ImageInfo.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] args = new Object[]{"", "", "", "", ""};
                ImageInfo msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new ImageInfo();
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
