package com.bratedex.app;

import android.view.View;

public final class InsetsApplier implements ResultCallback, g0.t_2, k3.x_2 {
    @Override
    public g0.f2_2 c(View v, g0.f2_2 insets) {
        // The view height becomes insets.a.f(1).b.
        int navBarHeight = insets.a.f(1).b;
        v.getLayoutParams().height = navBarHeight;
        v.requestLayout();
        // The insets are returned unchanged, not consumed.
        return insets;
    }

    @Override
    public void onResult(v3.r_2 record, String message) {}
}
