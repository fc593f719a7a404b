package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.kh;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.p9;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.qa;

public final class ChunkInfo extends fe {
    private static final ChunkInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String label_ = "";
    private p9 header_;
    private qa layout_;
    private boolean visible_;

    static {
        ChunkInfo defaultInstance = new ChunkInfo();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(ChunkInfo.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] args = new Object[]{"", "", "", "", ""};
                ChunkInfo msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new ChunkInfo();
            case 4:
                return new kh(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = prev == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
