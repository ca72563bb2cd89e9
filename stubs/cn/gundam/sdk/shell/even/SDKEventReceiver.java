/*
 * Stand-in for the Aligames/UC game SDK, which no registry serves: only the members the app calls.
 */
package cn.gundam.sdk.shell.even;

/**
 * Receives the SDK's answers through its {@link Subscribe} methods.
 */
public abstract class SDKEventReceiver {
}
