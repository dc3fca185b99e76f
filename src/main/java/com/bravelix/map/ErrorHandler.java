package com.bravelix.map;

/**
 * Callback for map errors; the only type defined is a tile buffer that could not be created.
 */
interface ErrorHandler {
    /**
     * occurred error types:
     */
    public enum ErrorType {
        /**
         * a tile buffer could not be created
         */
        BUFFER_CREATION_ERROR
    }
    /**
     * handle some error
     * @param type    occurred error type
     * @param message error description
     */
    void handleError(ErrorType type, String message);
}
