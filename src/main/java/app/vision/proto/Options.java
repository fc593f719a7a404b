package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.kh;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.v5_2;

public final class Options extends fe {
    private static final Options DEFAULT_INSTANCE;
    private int bitField0_;
    private v5_2 region_;
    private int score_;
    private BoxShape body_;

    static {
        Options defaultInstance = new Options();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(Options.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", Kind01Check.INSTANCE, "", ""};
                Options msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new Options();
            case 4:
                return new kh(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
