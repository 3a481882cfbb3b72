package com.aldatro.video.model;

/**
 * Posted when the network state changed.
 */
public class RefreshNetworkEvent extends BaseEvent {
}
