package com.telranix.api;

/**
 * Device types used for quality scoring.
 */
enum DeviceType {

    /**
     * GENERIC also serves as the fallback weight set in quality scoring.
     */
    ANDROID,
    IOS,
    GENERIC;
}
