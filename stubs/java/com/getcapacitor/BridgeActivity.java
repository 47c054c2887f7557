// Stand-in for Capacitor's Android runtime: the host activity. It creates each registered plugin
// while the activity is being created, hands it the activity and calls load(), then dispatches the
// page's calls to the plugins' @PluginMethods.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends ComponentActivity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) { pluginClasses.add(plugin); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin plugin = c.getDeclaredConstructor().newInstance();
        plugin.attach(this);
        plugin.load();
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Could not load plugin " + c.getName(), e);
      }
    }
  }

  /** A page call: the plugin's name, a method name and the call's data; returns the call. */
  public PluginCall call(String pluginName, String methodName, JSObject data) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
    PluginCall call = new PluginCall(data);
    for (Method m : plugin.getClass().getMethods()) {
      if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
        try {
          m.invoke(plugin, call);
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
        return call;
      }
    }
    throw new IllegalArgumentException("No method " + pluginName + "." + methodName);
  }
}
