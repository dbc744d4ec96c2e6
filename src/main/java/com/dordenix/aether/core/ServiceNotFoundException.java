package com.dordenix.aether.core;

/**
 * Thrown by AetherSDK.getService when no service is registered under the id.
 */
public class ServiceNotFoundException extends Exception {

    public ServiceNotFoundException(String id) {
        super("Service not found: " + id);
    }
}
