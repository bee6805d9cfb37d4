package com.tutk.webrtc;

/**
 * Stand-in for the echo canceller type of the camera maker's SDK, which is not served. The app
 * only passes it around (always null); echo cancelling runs through the platform's effects.
 */
public class AEC {
}
