package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.kh;

public final class ScoreOptions extends fe {
    private static final ScoreOptions DEFAULT_INSTANCE;
    private int bitField0_;
    private float minScore_;
    private int viewMode_;
    private float dropThreshold_;
    private int maxResults_;
    private float iouThresh_;
    private int peakMode_;
    private float peak_;
    private boolean enabled_;
    private boolean enabled2_;

    static {
        ScoreOptions defaultInstance = new ScoreOptions();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(ScoreOptions.class, defaultInstance);
    }

    public ScoreOptions() {
        this.viewMode_ = -1;
        this.dropThreshold_ = 0.3f;
        this.maxResults_ = 5;
        this.iouThresh_ = 0.5f;
        this.peakMode_ = 1;
        this.enabled_ = true;
        this.peak_ = 0.85f;
        this.enabled2_ = true;
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", "", "", "", "", "", Type012Check.INSTANCE, "", "", "", ""};
                ScoreOptions msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new ScoreOptions();
            case 4:
                return new kh(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
