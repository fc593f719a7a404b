package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.he;

public final class Mode02Check implements he {
    public static final Mode02Check INSTANCE = new Mode02Check();

    @Override
    public final boolean a(int i10) {
        return i10 == 0 || i10 == 2;
    }
}
