package com.alsadex.providers.designproviders.moduledesignproviders;

import com.alsadex.Application;
import com.alsadex.dao.HomeButtonDao;
import com.alsadex.models.HomeButton;
import com.alsadex.providers.moduleproviders.LnsModuleProvider;

import java.util.List;

/** The look of an LNS module: its icon is the one of its home button. */
public class LnsModuleDesignProvider extends ModuleDesignProvider {

    private String mModuleId;

    public LnsModuleDesignProvider(String lnsModuleId) {
        mModuleId = lnsModuleId;
    }

    /** The icon URL of the module's home button, or null. */
    public String getButtonIcon() {
        List<HomeButton> buttons = Application.getInstance().getCurrentDaoSession().getHomeButtonDao().queryBuilder()
                .where(HomeButtonDao.Properties.Module.eq(LnsModuleProvider.menuId()), HomeButtonDao.Properties.ModuleId.eq(mModuleId)).list();
        return buttons.isEmpty() ? null : buttons.get(0).getIcon();
    }
}
