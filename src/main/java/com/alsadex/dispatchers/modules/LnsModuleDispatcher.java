package com.alsadex.dispatchers.modules;

import android.content.Context;

import com.alsadex.Application;
import com.alsadex.common.busevents.fragmentoperations.OnAddNewFragmentEvent;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.LnsEntity;
import com.alsadex.modules.lns.LnsEntityFragment;

/** Opens the screen of an LNS entity of the event, above the current one. */
public class LnsModuleDispatcher {

    private final Context mContext;
    private final long mEventId;

    public LnsModuleDispatcher(Context context, long eventId) {
        mContext = context;
        mEventId = eventId;
    }

    /** False when the event has no such entity. */
    public boolean tryDispatch(String entityId) {
        LnsEntity entity = Application.getInstance().getDaoSession(mEventId).getLnsEntityDao().load(entityId);
        if (entity == null) {
            return false;
        }
        EventBus.getDefault().post(new OnAddNewFragmentEvent(LnsEntityFragment.newInstance(mEventId, entityId), "lns"));
        return true;
    }
}
