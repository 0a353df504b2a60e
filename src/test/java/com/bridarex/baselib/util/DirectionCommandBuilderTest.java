/*
 * Checks buildDirectionCommand, which takes a device type, a direction, a speed and a reverse flag
 * and returns comma-joined command text.
 */
package com.bridarex.baselib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PTZ direction command that the camera screens send. */
@RunWith(RobolectricTestRunner.class)
public class DirectionCommandBuilderTest {

    @Test
    public void motorizedTypesIgnoreReverseAndAppendSpeed() {
        // Types 5 and 37 keep the direction word and add the speed, even with reverse set to "1".
        assertEquals("UYTKZ,LEFT,3", DirectionCommandBuilder.buildDirectionCommand("5", "LEFT", "3", "1"));
        assertEquals("UYTKZ,UP,2", DirectionCommandBuilder.buildDirectionCommand("37", "UP", "2", "1"));
    }

    @Test
    public void otherTypesSwapDirectionsWhenReversed() {
        // For type 3, LEFT comes out as L, or as R when reversed, with no speed; type 22 reversed
        // turns DOWN into UP.
        assertEquals("UYTKZ,L", DirectionCommandBuilder.buildDirectionCommand("3", "LEFT", "3", null));
        assertEquals("UYTKZ,R", DirectionCommandBuilder.buildDirectionCommand("3", "LEFT", "3", "1"));
        assertEquals("UYTKZ,UP", DirectionCommandBuilder.buildDirectionCommand("22", "DOWN", "3", "1"));
    }

    @Test
    public void noDirectionGivesBarePrefix() {
        assertEquals("UYTKZ,", DirectionCommandBuilder.buildDirectionCommand("5", "", "3", "0"));
    }
}
