package com.bratedex.app;

import android.widget.Toast;

/**
 * A step retried after DeviceService was asked to start. Kind 3: runs a script picked in the
 * floating panel's picker (SharedClickListener case 2) once the service is up.
 */
public final class DeferredAction implements Runnable {
    public final Object target;
    public final Object store;
    public final Object item;
    public final int kind;

    public DeferredAction(Object target, Object store, Object item, int kind) {
        this.target = target;
        this.store = store;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                FloatingControlService service = (FloatingControlService) target;
                ScriptRepository repository = (ScriptRepository) store;
                ScriptManager.ScriptInfo info = (ScriptManager.ScriptInfo) item;
                DeviceService deviceService = DeviceService.instance;
                // Retried once only: a service that is still not up is reported, not waited for.
                if (deviceService == null) {
                    Toast.makeText(service, "脚本服务未启动，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                String source = repository.readScriptSource(info.id);
                repository.incrementRunCount(info.id);
                deviceService.runScript(info.id, info.name, source, null);
                Toast.makeText(service, "已运行: " + info.name, Toast.LENGTH_SHORT).show();
                service.collapsePanel();
                return;
            }
        }
    }
}
