package com.alsadex.exceptions;

/** An error answer of the V4 API, mapped by V4ServiceWrapper; the message is the server's. */
public class UnknownEventException extends RuntimeException {

    public UnknownEventException(String message) {
        super(message);
    }
}
