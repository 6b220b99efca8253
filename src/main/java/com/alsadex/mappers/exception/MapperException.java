package com.alsadex.mappers.exception;

/** A read error met while parsing; the cause is kept. */
public class MapperException extends Exception {

    public MapperException(Throwable cause) {
        super(cause);
    }
}
