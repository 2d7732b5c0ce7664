// Stand-in for Fabric (a crash-report service, not served): a kit that reports nothing.
package io.fabric.sdk.android;

/**
 * Empty abstract base, unlike Fabric's generic Kit, which declares abstract methods.
 */
public abstract class Kit {
}
