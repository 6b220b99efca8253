package com.alsadex.providers.moduleproviders;

/**
 * The attendee directory module.
 */
public class AttendeeDirectoryModuleProvider {

    /** The HomeButton module key of the attendee directory button. */
    public static String menuId() {
        return "attendeeDirectory";
    }
}
