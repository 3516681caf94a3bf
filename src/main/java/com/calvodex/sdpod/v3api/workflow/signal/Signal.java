/*
 * A signal that workflows subscribe to.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

public class Signal {
}
