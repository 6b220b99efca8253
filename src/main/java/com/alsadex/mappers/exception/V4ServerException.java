package com.alsadex.mappers.exception;

/** An error answer of the V4 server met while parsing. */
public class V4ServerException extends Exception {
}
