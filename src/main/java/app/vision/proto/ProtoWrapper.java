package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ae;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.fe;

public final class ProtoWrapper extends ae {
    public ProtoWrapper(fe inner) {
        super(inner);
    }
}
