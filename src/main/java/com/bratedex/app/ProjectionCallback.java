package com.bratedex.app;

import android.media.projection.MediaProjection;

/**
 * Bound to one projection instance: when the system stops it, the service's copy is marked stale so
 * the next getProjection builds a fresh one from the stored grant.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final DeviceService service;
    public final MediaProjection projection;

    public ProjectionCallback(DeviceService service, MediaProjection projection) {
        this.service = service;
        this.projection = projection;
    }

    @Override
    public final void onStop() {
        synchronized (service) {
            // A newer projection may already have replaced this one; only its own stop marks stale.
            if (service.projection == projection) {
                service.projectionStale = true;
                AppLogger.getInstance().logWarning("屏幕截图授权已结束");
            }
        }
    }
}
