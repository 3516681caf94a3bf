/*
 * Something that happened to a record of an entity, as listeners and signal subscriptions see it.
 */
package com.calvodex.sdpod.v3api.listener;

public class EntityEvent {
}
