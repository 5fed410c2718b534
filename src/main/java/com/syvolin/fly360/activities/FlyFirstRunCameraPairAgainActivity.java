package com.syvolin.fly360.activities;

/**
 * Pairing started again after the camera could not be named; it works as the first pairing.
 */
public class FlyFirstRunCameraPairAgainActivity extends FlyFirstRunCameraPairActivity {
}
