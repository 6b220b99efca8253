package com.alsadex.providers.designproviders.moduledesignproviders;

/** The look of the My Visit screens. */
public class MyVisitModuleDesignProvider extends ModuleDesignProvider {

    private static final MyVisitModuleDesignProvider INSTANCE = new MyVisitModuleDesignProvider();

    public static MyVisitModuleDesignProvider getInstance() {
        return INSTANCE;
    }
}
