package d;

/**
 * The redeem request in flight (DialogConfirmClickListener 4 → ApiResponseCallback 0): d the
 * MembershipActivity, b the redeem dialog's view, c the redeem dialog.
 */
public final class c_2 {
    public final Object d;
    public final Object b;
    public final Object c;

    public c_2(Object d, Object b, Object c) {
        this.d = d;
        this.b = b;
        this.c = c;
    }
}
