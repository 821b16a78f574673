/*
 * Forwards analytics calls from the web layer to UmengBridge. preInit and init first attach the
 * context, then start the SDK for a region that defaults to "global", with init also passing the
 * consent flag; both resolve with the bridge's ok result. trackEvent and trackPage forward an
 * event or page path and resolve with no data.
 */
package cn.altafen.youra.plugins;

import cn.altafen.youra.umeng.UmengBridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "UmengAnalytics")
public class UmengAnalyticsPlugin extends Plugin {
    @PluginMethod
    public void init(PluginCall call) {
        UmengBridge.attach(getContext());
        String region = call.getString("region", "global");
        // Boolean.TRUE.equals turns a null flag into false, so consent must be explicitly true.
        boolean granted = Boolean.TRUE.equals(call.getBoolean("granted", false));
        boolean ok = UmengBridge.init(getContext(), region, granted);
        JSObject result = new JSObject();
        result.put("ok", ok);
        call.resolve(result);
    }

    @PluginMethod
    public void preInit(PluginCall call) {
        UmengBridge.attach(getContext());
        String region = call.getString("region", "global");
        boolean ok = UmengBridge.preInit(getContext(), region);
        JSObject result = new JSObject();
        result.put("ok", ok);
        call.resolve(result);
    }

    @PluginMethod
    public void trackEvent(PluginCall call) {
        // A missing eventId is forwarded as an empty string rather than rejected.
        String eventId = call.getString("eventId", "");
        Map<String, String> props = new HashMap<>();
        JSONObject params = call.getObject("params", null);
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.opt(key);
                // Missing and JSON null values are dropped; every other value is stringified, so 3
                // becomes "3" and true becomes "true".
                if (value != null && value != JSONObject.NULL) {
                    props.put(key, String.valueOf(value));
                }
            }
        }
        UmengBridge.trackEvent(getContext(), eventId, props);
        call.resolve();
    }

    @PluginMethod
    public void trackPage(PluginCall call) {
        // A missing path is forwarded as an empty string.
        UmengBridge.trackPage(call.getString("path", ""));
        call.resolve();
    }
}
