package com.aldatro.video.model;

/**
 * Asks the editor to check the VIP items in use before export.
 */
public class ExportVipCheckEvent extends BaseEvent {
}
