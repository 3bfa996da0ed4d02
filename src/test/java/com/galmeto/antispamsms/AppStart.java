/*
 * Boots the app in Robolectric, starts the service the boot broadcast requests, opens
 * MainActivity, prints each grid button's label and saves a PNG of the drawn window. It prints
 * rather than asserts, so it fails only when a step throws.
 */
package com.galmeto.antispamsms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric, as a phone would start it: the device boots, the
 * service comes up, the user opens the main screen. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startRequestedService();
		System.out.println("AntiSpamSMSService started: " + AntiSpamSMSService.m_initialized);

		// setupActivity runs create, start and resume, so the grid has its children and the window
		// a size.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView buttons = (GridView) activity.findViewById(R.id.buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("Main screen button: "
					+ ((TextView) buttons.getChildAt(i).findViewById(R.id.ButtonText)).getText());
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		// Relative to the working directory; the target folder must already exist or the stream
		// fails.
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
