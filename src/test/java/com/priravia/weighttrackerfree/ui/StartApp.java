package com.priravia.weighttrackerfree.ui;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test; `mvn -B -q test -Dtest=StartApp`): starts the app from
 * its launcher and saves a picture of the tab screen to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		System.out.println("Tab screen: " + savePicture(startFromLauncher(), "start"));
	}
}
