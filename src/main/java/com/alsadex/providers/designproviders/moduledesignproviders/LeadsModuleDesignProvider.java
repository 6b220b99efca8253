package com.alsadex.providers.designproviders.moduledesignproviders;

/** The colours of the leads screens: the defaults of ModuleDesignProvider. */
public class LeadsModuleDesignProvider extends ModuleDesignProvider {

    private static LeadsModuleDesignProvider sInstance;

    public static synchronized LeadsModuleDesignProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LeadsModuleDesignProvider();
        }
        return sInstance;
    }
}
