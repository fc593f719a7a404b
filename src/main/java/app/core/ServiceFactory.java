package app.core;

import android.content.Context;
import android.os.Looper;

import app.api.ClientListener;
import app.api.ConnectionCallbacks;
import app.api.ConnectionFailedListener;
import app.client.ClientSettings;

import com.google.android.gms.common.internal.a_2;

/**
 * Subclasses build the a_2 client from the context, looper, settings and listeners given.
 */
public abstract class ServiceFactory {
	public abstract a_2 createClient(Context context, Looper looper, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener, ClientListener clientListener);
}
