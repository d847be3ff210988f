/*
 * Empty event type with no fields; none of these files posts it.
 */
package com.quick.jsbridge.eventbus;

public class MessageEvent {
}
