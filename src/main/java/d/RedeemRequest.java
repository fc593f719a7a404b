package d;

/**
 * The redeem request in flight (DialogConfirmClickListener 4 → ApiResponseCallback 0): activity
 * the MembershipActivity, dialogView the redeem dialog's view, dialog the redeem dialog.
 */
public final class RedeemRequest {
    public final Object activity;
    public final Object dialogView;
    public final Object dialog;

    public RedeemRequest(Object activity, Object dialogView, Object dialog) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.dialog = dialog;
    }
}
