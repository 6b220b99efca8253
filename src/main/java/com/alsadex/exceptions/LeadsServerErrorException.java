package com.alsadex.exceptions;

/** An error answer of the V4 API, mapped by V4ServiceWrapper; the message is the server's. */
public class LeadsServerErrorException extends RuntimeException {

    public LeadsServerErrorException(String message) {
        super(message);
    }
}
