package com.milanix.phone;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the web page stop the visitor ring and the duty alarm. */
@CapacitorPlugin(name = "VisitorRing")
public class VisitorRingPlugin extends Plugin {
    /**
     * Resolves with no data right after asking the ring to stop.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        VisitorRingService.halt(getContext());
        call.resolve();
    }

    /**
     * Resolves with no data right after asking the duty alarm to stop.
     */
    @PluginMethod
    public void stopDuty(PluginCall call) {
        DutyAlarmService.halt(getContext());
        call.resolve();
    }
}
