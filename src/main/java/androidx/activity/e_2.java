package androidx.activity;

import androidx.fragment.app.u_2;

import functions.Producer;

public final class e_2 implements Producer {
    public final n_2 a;

    /**
     * The owner is kept as n_2; invoke reports fully drawn and returns null.
     */
    public e_2(u_2 owner) {
        this.a = owner;
    }

    @Override
    public final Object invoke() {
        this.a.reportFullyDrawn();
        return null;
    }
}
