// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written for this project from its callers.
package com.mapbox.mapboxsdk.exceptions;

public class CannotAddSourceException extends RuntimeException {
    public CannotAddSourceException(String message) {
        super(message);
    }
}
