package com.alsadex.common.actions;

/** An action run when its element is tapped. */
public interface Actionnable {

    void performClick();
}
