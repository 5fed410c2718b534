package com.syvolin.fly360.activities;

/**
 * Plays the first-run guide video; the player screen does the work from the intent's video URL,
 * source and projection list.
 */
public class FlyFirstRunPlayerActivity extends FlyMediaPlayerActivity {
}
