package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio38970Test {

    @Test
    public void showsItsSounds() {
        Audio38970 screen = Robolectric.buildActivity(Audio38970.class).setup().get();
        assertEquals("Classic rings", screen.getSupportActionBar().getTitle());
    }
}
