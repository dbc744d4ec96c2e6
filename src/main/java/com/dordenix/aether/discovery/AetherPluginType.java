/*
 * Tells AetherSDK.initialize to keep a plugin as a service or hand it to one.
 */
package com.dordenix.aether.discovery;

public enum AetherPluginType {
    Service,
    ServicePlugin
}
