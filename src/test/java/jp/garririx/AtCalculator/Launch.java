/*
 * Serves as a start command run through the test runner. Host starts the activity without
 * agreeing, so the consent dialog shows unless -Dtaps includes its buttons. NATIVE graphics mode
 * makes drawing produce real pixels for the screenshot, and the result is printed only when
 * textResult is on screen.
 */
package jp.garririx.AtCalculator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts MainActivity in Robolectric, taps the views named by -Dtaps (id names,
 * comma separated) in order, prints what textResult shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Host host = new Host();
		String taps = System.getProperty("taps", "");
		if (!taps.isEmpty()) host.tap(taps.split(","));

		View decor = host.activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// A dismissed dialog stays drawn until its fade-out animation ends, which no frame here runs.
		((ViewGroup) host.activity.findViewById(android.R.id.content)).clearDisappearingChildren();
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality value has no effect; the target directory must exist
			// relative to the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		View result = host.activity.findViewById(R.id.textResult);
		System.out.println("textResult: " + (result == null ? "(not shown)" : host.result()));
		System.out.println("screenshot: target/screenshot.png");
	}
}
