package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.hf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.if_;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.le;

public final class TypeRegistry extends fe {
    private static final TypeRegistry DEFAULT_INSTANCE;
    private le option_ = hf.d;

    static {
        TypeRegistry defaultInstance = new TypeRegistry();
        DEFAULT_INSTANCE = defaultInstance;
        fe.d(TypeRegistry.class, defaultInstance);
    }

    public static TypeRegistry getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object i(fe prev, int type) {
        switch (type - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] args = new Object[]{"", ListItem.class};
                TypeRegistry msg = DEFAULT_INSTANCE;
                return new if_(msg, "", args);
            case 3:
                return new TypeRegistry();
            case 4:
                return new FileAgeComparator(2);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
