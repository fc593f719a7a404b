package androidx.activity;

import android.os.Bundle;

import androidx.activity.result.g_2;
import androidx.fragment.app.u_2;

import savedstate.StateProvider;

import java.util.ArrayList;
import java.util.HashMap;

public final class f_2 implements StateProvider {
    public final n_2 a;

    public f_2(u_2 owner) {
        this.a = owner;
    }

    /**
     * Registered codes and keys are written as two lists from the same unmodified map, so they
     * line up index by index. Pending results are cloned so later puts into g do not reach the
     * saved Bundle.
     */
    @Override
    public final Bundle saveState() {
        n_2 activity = this.a;
        activity.getClass();
        Bundle bundle = new Bundle();
        g_2 registry = activity.k;
        registry.getClass();
        HashMap hashMap = registry.b;
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList(hashMap.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList(hashMap.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList(registry.d));
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
        return bundle;
    }
}
