package com.dallevan;

/**
 * Type of ImageZoomActivity's unused zoom listener field; touches are handled by the activity.
 */
public class SimpleZoomListener {
}
