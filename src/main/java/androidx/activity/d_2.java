package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.l_2;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import controls.DismissButtonListener;
import drag.DragHelper;
import endicon.ClearIconDelegate;
import endicon.DropdownMenuDelegate;
import intrinsics.NullChecks;
import recreation.AccountPrefs;
import recreation.RecreateReflection;
import recreation.RecreationSupport;
import sheet.SettlingTracker;

import java.lang.reflect.Method;

/**
 * Runs one action, picked by kind a, against target b. The type of b must match the kind or the
 * cast throws ClassCastException. Kind 3, kind 8 and any unlisted value fall to default, which
 * expects a TextInputLayout.
 */
public final class d_2 implements Runnable {
    public final int a;
    public final Object b;

    public d_2(int kind, Object obj) {
        this.a = kind;
        this.b = obj;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                ((n_2) this.b).invalidateOptionsMenu();
                return;
            case 1:
                m_2 pendingHolder = (m_2) this.b;
                Runnable pending = pendingHolder.b;
                if (pending != null) {
                    pending.run();
                    // The pending runnable is cleared only after it returns, so one that throws
                    // stays set.
                    pendingHolder.b = null;
                }
                return;
            case 2:
                p_2.a((p_2) this.b);
                return;
            default:
                ((TextInputLayout) this.b).d.requestLayout();
                return;
            case 4:
                Activity activity = (Activity) this.b;
                int i = RecreationSupport.initMarker;
                // Nothing happens when the activity is already finishing.
                if (!activity.isFinishing()) {
                    int i2 = Build.VERSION.SDK_INT;
                    if (i2 >= 28) {
                        Class<?> threadClass = RecreateReflection.threadClass;
                        activity.recreate();
                        return;
                    }
                    Class<?> threadClass = RecreateReflection.threadClass;
                    // On API 26 and 27 the relaunch goes through the reflected method rather than
                    // recreate. If that method is absent, or both stop methods are, the plain
                    // recreate at the end is used.
                    boolean needsRelaunch = i2 == 26 || i2 == 27;
                    Method relaunchMethod = RecreateReflection.relaunchMethod;
                    if ((!needsRelaunch || relaunchMethod != null)
                            && (RecreateReflection.stopMethod != null || RecreateReflection.fallbackStopMethod != null)) {
                        try {
                            // Both the token and the main-thread object must be non-null; a null
                            // from either drops to the plain recreate.
                            Object token = RecreateReflection.tokenField.get(activity);
                            if (token != null) {
                                Object mainThread = RecreateReflection.mainThreadField.get(activity);
                                if (mainThread != null) {
                                    Application application = activity.getApplication();
                                    // The callbacks are registered before the relaunch. The
                                    // finally block posts the second task with the application and
                                    // callbacks whether or not the relaunch throws.
                                    AccountPrefs callbacks = new AccountPrefs(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    Handler handler = RecreateReflection.mainHandler;
                                    handler.post(new DismissButtonListener(callbacks, token, 1));
                                    try {
                                        if (needsRelaunch) {
                                            // Nine arguments in the reflected method's parameter
                                            // order; null and false fill every slot besides the
                                            // token.
                                            relaunchMethod.invoke(mainThread, new Object[]{token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE});
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new DismissButtonListener(application, callbacks, 2));
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable th) {
                            // fall back to a plain recreate below
                        }
                    }
                    activity.recreate();
                    return;
                }
                return;
            case 5:
                View view = (View) this.b;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 7:
                ((CarouselLayoutManager) this.b).l0();
                return;
            case 9:
                SettlingTracker settlingTracker = (SettlingTracker) this.b;
                settlingTracker.settlePending = false;
                DragHelper dragHelper = ((SideSheetBehavior) settlingTracker.behavior).i;
                // Settling repeats while the drag helper reports progress. Once it stops, the
                // target state is applied only if the sheet is still in state 2.
                if (dragHelper == null || !dragHelper.continueSettling()) {
                    SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settlingTracker.behavior;
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.s(settlingTracker.targetState);
                        return;
                    }
                    return;
                }
                settlingTracker.continueSettling(settlingTracker.targetState);
                return;
            case 11:
                DropdownMenuDelegate dropdownDelegate = (DropdownMenuDelegate) this.b;
                boolean isPopupShowing = dropdownDelegate.autoCompleteTextView.isPopupShowing();
                dropdownDelegate.setIconChecked(isPopupShowing);
                dropdownDelegate.popupShowing = isPopupShowing;
                return;
            case 10:
                ((ClearIconDelegate) this.b).animateIcon(true);
                return;
            case 6:
                d0_2 processOwner = (d0_2) this.b;
                d0_2 instance = d0_2.i;
                NullChecks.checkParameterNotNull(processOwner, "this$0");
                // ON_PAUSE is dispatched only when b is 0. ON_STOP follows only when a is also 0
                // and c is set, and d records that it was sent.
                if (processOwner.b == 0) {
                    processOwner.c = true;
                    processOwner.f.e(l_2.ON_PAUSE);
                }
                if (processOwner.a == 0 && processOwner.c) {
                    processOwner.f.e(l_2.ON_STOP);
                    processOwner.d = true;
                    return;
                }
                return;
        }
    }
}
