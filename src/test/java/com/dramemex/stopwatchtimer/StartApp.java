package com.dramemex.stopwatchtimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dramemex.stopwatchtimer.activity.ListNavigation;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: ListNavigation on the tab given by -Dtab
 * (timer or stopwatch), then writes a screenshot to target/ and prints its path. Run by the
 * README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Falls back to the timer tab when -Dtab is not given.
		String tab = System.getProperty("tab", "timer");
		ListNavigation activity = AppHost.start(tab).get();
		// Lets the digit animations and the service ticks run before capture.
		AppHost.waitMillis(600);
		View screen = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		// Real pixels come only because the class runs in native graphics mode.
		screen.draw(new Canvas(bitmap));
		// The target directory must exist, or the FileOutputStream constructor throws.
		File file = new File("target/screen-" + tab + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
