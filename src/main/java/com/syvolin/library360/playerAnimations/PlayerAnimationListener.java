package com.syvolin.library360.playerAnimations;

/**
 * Told by the player's floating action menu when its open or close animation has finished, so
 * the navigation bar can match the menu: an open menu offers Cancel in place of Back, a closed
 * one lets the host restore the buttons for its current mode.
 */
public interface PlayerAnimationListener {

    /** The menu finished opening. */
    void showCancelNav();

    /** The menu finished closing. */
    void refreshNavButtons();
}
