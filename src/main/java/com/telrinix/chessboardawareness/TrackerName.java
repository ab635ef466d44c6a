package com.telrinix.chessboardawareness;

/**
 * Enum used to identify the tracker that needs to be used for tracking.
 */
enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
}
