/*
 * When the demo system property is set, installs a dev-only recorder: VideoRecorder for the video
 * mode, DemoRecorder for any other mode.
 */
package dev.brilemex.rain;

import net.fabricmc.api.ClientModInitializer;

public final class RainLensClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Dev runs only: scripted screenshots and checks, or a video capture.
		if (DemoRecorder.enabled()) {
			if ("video".equals(System.getProperty("brilemex_rain.demo.mode"))) {
				VideoRecorder.install();
			} else {
				DemoRecorder.install();
			}
		}
	}
}
