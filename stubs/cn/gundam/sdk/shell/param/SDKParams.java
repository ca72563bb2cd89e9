/*
 * Stand-in for the Aligames/UC game SDK, which no registry serves: only the members the app calls.
 */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/**
 * Named parameters of an SDK call.
 */
public class SDKParams extends HashMap<String, Object> {
}
