package cn.renvodor.v6app.plugin;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

/**
 * Registered with the bridge so that the front end finds the plugin; it has no methods.
 */
@NativePlugin
public class Phone extends Plugin {
}
