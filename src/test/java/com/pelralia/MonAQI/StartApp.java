/*
 * Runs the app once as a developer tool rather than as a check. It can load readings from a UTF-8
 * file named by the readings property and place the phone at a given location. It then launches
 * the app, saves a screenshot and prints every text on screen. Nothing is asserted, so it fails
 * only when a step throws.
 */
package com.pelralia.MonAQI;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MonAQI as a phone does (see README), writes a screenshot and prints the texts on screen.
 * Not part of the test suite: run it with -Dtest=StartApp. System properties: location=LAT,LNG for
 * a location fix, screenshot=FILE (default target/monaqi.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        final String readings = System.getProperty("readings", "");
        // An unset or empty readings property skips Phone.readings entirely.
        if (readings.length() > 0)
            Phone.readings(new String(java.nio.file.Files.readAllBytes(new File(readings).toPath()), java.nio.charset.StandardCharsets.UTF_8));
        final Phone phone = new Phone();
        final String location = System.getProperty("location", "");
        // A value without a comma is ignored, and a part that is not a number throws
        // NumberFormatException.
        if (location.contains(",")) {
            final String[] latLng = location.split(",");
            phone.locate(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
        }
        phone.launch();
        final File screenshot = new File(System.getProperty("screenshot", "target/monaqi.png")).getAbsoluteFile();
        phone.screenshot(screenshot);
        System.out.println("Screenshot: " + screenshot);
        System.out.println("Texts on screen:");
        for (String text : phone.texts()) System.out.println("  " + text);
    }
}
