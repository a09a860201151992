package com.teltafen.bmh;

import com.teltafen.bmh.ui.HomeActivity;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import vendorstub.VendorServer;

/**
 * The start command (see README): installs the user apps listed in -Dapps (a package and a label
 * a line), serves -Ddata through the vendor server stand-in, launches the app as Android does and
 * writes PNGs of the windows it reaches to target/screens. The device's clock holds this machine's
 * time, as a TV box's does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String apps = System.getProperty("apps");
		if (apps != null) {
			for (String line : Files.readAllLines(Paths.get(apps))) {
				// At most two parts: the package, then a label that may hold spaces. A line
				// without a label uses the package as its label.
				String[] app = line.trim().split("\\s+", 2);
				// Blank lines give an empty package and are skipped.
				if (!app[0].isEmpty()) {
					AndroidHost.installApp(app[0], app.length > 1 ? app[1] : app[0]);
				}
			}
		}
		String data = System.getProperty("data");
		// Without -Ddata no server runs.
		VendorServer server = data == null ? null : new VendorServer(new File(data));
		if (server != null) {
			server.start();
		}
		try {
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			AndroidHost host = new AndroidHost().screens(new File("target/screens"));
			host.launch();
			host.runUntil(HomeActivity.class, 30000);
			host.run(2000);
			host.screenshots();
			System.out.println("HomeActivity resumed; screens in target/screens");
		} finally {
			// Stopped even when the launch fails or times out.
			if (server != null) {
				server.stop();
			}
		}
	}
}
