/*
 * Stand-in for the Aligames/UC game SDK, which no registry serves: only the members the app calls.
 */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}
