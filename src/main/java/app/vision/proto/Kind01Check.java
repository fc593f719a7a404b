package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.he;

public final class Kind01Check implements he {
    public static final Kind01Check INSTANCE = new Kind01Check();

    @Override
    public final boolean a(int i10) {
        return i10 == 0 || i10 == 1;
    }
}
