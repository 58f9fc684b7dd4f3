/*
 * Subclasses Capacitor's BridgeActivity without adding or overriding any member.
 */
package net.renlera.sinnaechurch;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
