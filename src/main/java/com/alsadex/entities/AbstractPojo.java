package com.alsadex.entities;

/**
 * Base type of the entity a module provider returns for an id.
 */
public abstract class AbstractPojo {
}
