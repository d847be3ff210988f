/*
 * Empty event that clearCache posts on the default EventBus after minimized pages are cleared.
 */
package com.quick.jsbridge.eventbus;

public class PageCloseEvent {
}
