package com.alsadex.exceptions;

/** An error answer of the V4 API, mapped by V4ServiceWrapper; the message is the server's. */
public class LeadsDisabledException extends RuntimeException {

    public LeadsDisabledException(String message) {
        super(message);
    }
}
