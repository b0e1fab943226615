package com.priravia.weighttrackerfree.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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
		Activity tabScreen = startFromLauncher();
		DisplayMetrics dm = tabScreen.getResources().getDisplayMetrics();
		View screen = tabScreen.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap picture = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target", "start.png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Tab screen: " + png);
	}
}
