/*
 * Holds a message and a code; toString returns only the message.
 */
package com.evlazo.network;

public class Error {
    public String message;
    public String code;

    @Override
    public String toString() {
        return message;
    }
}
