package com.dordanor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The app starts as a user starts it: a new install shows the onboarding, a later start the album.
 */
public class StartTest extends AppTest {

    @Test
    public void newInstallStartsWithOnboarding() {
        startApp();
        assertTrue(textsOnScreen().toString(), onScreen("Quick start"));
    }

    @Test
    public void laterStartShowsTheEmptyAlbum() {
        finishOnboarding();
        startApp();
        assertTrue(textsOnScreen().toString(), onScreen("Start scanning"));
    }
}
