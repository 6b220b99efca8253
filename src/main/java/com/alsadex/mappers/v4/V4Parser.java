package com.alsadex.mappers.v4;

import com.fasterxml.jackson.core.JsonParser;
import com.alsadex.dao.DaoSession;
import com.alsadex.mappers.exception.MapperException;
import com.alsadex.mappers.exception.V4ServerException;
import com.alsadex.utils.JacksonUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the V4 parsers: they share the DAO session, the event and the update mode, and a child
 * parser is built from its parent with the copy constructor.
 */
public abstract class V4Parser {

    protected long mTotalLength;
    protected DaoSession mDaoSession;
    protected long mEventId;
    protected boolean mUpdate;

    protected V4Parser(long totalLength, DaoSession session, long eventId, boolean update) {
        mTotalLength = totalLength;
        mDaoSession = session;
        mEventId = eventId;
        mUpdate = update;
    }

    protected V4Parser(V4Parser parser) {
        this(parser.mTotalLength, parser.mDaoSession, parser.mEventId, parser.mUpdate);
    }

    public abstract Object parse(JsonParser jsonParser) throws MapperException, V4ServerException;

    /** Parses a whole stream; the parser gets a codec, since subclasses read trees. */
    public Object parse(InputStream in) throws IOException, MapperException, V4ServerException {
        return parse(JacksonUtils.buildObjectMapper().getFactory().createParser(in));
    }
}
