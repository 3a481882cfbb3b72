package com.aldatro.video.model;

/**
 * Posted when a music item was added to or removed from the favourites.
 */
public class MusicFavoriteEvent {
}
