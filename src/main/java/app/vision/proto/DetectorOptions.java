package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;

public final class DetectorOptions extends fe {
    private static final DetectorOptions DEFAULT_INSTANCE;
    private int bitField0_;
    private ExtraData layout_;
    private boolean legacy_;
    private EditorSnippetController style_;
    private DetectorConfig flags_;
    private OutputSink metrics_;
    private DismissButtonListener profile_;
    private CropScaleListener tuning_;
    private ApiClient cache_;

    static {
        DetectorOptions defaultInstance = new DetectorOptions();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(DetectorOptions.class, defaultInstance);
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", "", "", "", "", "", "", ""};
                DetectorOptions msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new DetectorOptions();
            case 4:
                return new FileAgeComparator(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
