/*
 * Turns plugin classes into a static id-to-service map and answers lookups from it. initialize
 * creates each class and runs its initializer methods. Services go into the map with a shared
 * Volley queue and an activity listener on the Application. Other plugins wait for a second pass
 * that hands each to the service named by its svc. getService reads that same map.
 */
package com.dordenix.aether;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start. The game calls initialize before its first activity is created, then reaches
 * the services through getService.
 */
public class AetherSDK {

    /**
     * Static, so one initialize call serves the whole process; it is emptied at the start of each
     * call.
     */
    private static final Map<String, AetherServicePlugin> mServices = new HashMap<String, AetherServicePlugin>();

    /**
     * Creates each plugin class and calls its @AetherPluginInitializer methods. Services are kept
     * under their id; service plugins are then handed to their service, whatever the order given.
     */
    public static void initialize(Application app, Class<?>... plugins) {
        mServices.clear();
        RequestQueue queue = Volley.newRequestQueue(app);
        // Held until every service is in the map, so a plugin may be listed before its service.
        List<Object> servicePlugins = new ArrayList<Object>();
        try {
            for (Class<?> type : plugins) {
                Object plugin = type.newInstance();
                // getMethods lists only public methods, inherited ones included, in no set order.
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(AetherPluginInitializer.class))
                        method.invoke(plugin);
                }
                AetherPlugin info = type.getAnnotation(AetherPlugin.class);
                if (info.type() == AetherPluginType.Service) {
                    AetherServicePlugin service = (AetherServicePlugin) plugin;
                    mServices.put(info.id(), service);
                    service.setRequestQueue(queue);
                    app.registerActivityLifecycleCallbacks(service.getActivityListener());
                } else {
                    servicePlugins.add(plugin);
                }
            }
            for (Object plugin : servicePlugins) {
                AetherPlugin info = plugin.getClass().getAnnotation(AetherPlugin.class);
                // An svc naming no service from this call makes getService throw, which ends the
                // start below.
                getService(info.svc()).registerPlugin(info.id(), plugin.getClass(), plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("AetherSDK failed to start its plugins", e);
        }
    }

    public static AetherServicePlugin getService(String id) throws ServiceNotFoundException {
        AetherServicePlugin service = mServices.get(id);
        if (service == null)
            throw new ServiceNotFoundException(id);
        return service;
    }
}
