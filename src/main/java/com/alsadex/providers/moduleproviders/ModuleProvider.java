package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.auth.AuthOptions;
import com.alsadex.entities.AbstractPojo;

/**
 * Base of the module providers, which read a module's data in the current event's database.
 */
public abstract class ModuleProvider {

    private final long mEventId = Application.getInstance().getEventId();

    /** A singleton is old once the current event is not the one it was built for. */
    protected static boolean instanceNullOrOld(ModuleProvider instance) {
        return instance == null || instance.mEventId != Application.getInstance().getEventId();
    }

    /** The login options of an event's account, with the login form's hints. */
    public static AuthOptions getAuthOptions(long eventId, long ownerId) {
        Application app = Application.getInstance();
        return new AuthOptions(eventId, app.getString(R.string.auth_hint_login), app.getString(R.string.auth_hint_password));
    }

    public abstract String getMenuId();

    public abstract AbstractPojo getEntity(long id);

    public boolean getIsMyVisitMenuActivated() {
        return true;
    }
}
