package app.vision.proto;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.he;

public final class Type012Check implements he {
    public static final Type012Check INSTANCE = new Type012Check();

    @Override
    public final boolean a(int i10) {
        return i10 == 0 || i10 == 1 || i10 == 2;
    }
}
