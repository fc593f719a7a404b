package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.h6;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.i6;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.j6;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.kh;

public final class TextBlock extends fe {
    private static final TextBlock DEFAULT_INSTANCE;
    private h6 header;
    private int bitField0_;
    private j6 body;
    private i6 footer;

    static {
        TextBlock defaultInstance = new TextBlock();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(TextBlock.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", "", ""};
                TextBlock msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new TextBlock();
            case 4:
                return new kh(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
