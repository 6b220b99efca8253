package com.alsadex.providers.moduleproviders;

/**
 * The LNS (lists of exhibitors, speakers...) module.
 */
public class LnsModuleProvider {

    /** The HomeButton module key of LNS buttons. */
    public static String menuId() {
        return "lns";
    }
}
