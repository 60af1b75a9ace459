// Stand-in for Fabric's Kit: the base class of everything handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty here; the real Kit declares abstract methods such as getIdentifier.
 */
public abstract class Kit {
}
