package com.dallevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevan.service.HTMLHandler;
import com.facebook.android.SessionEvents;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: runs the stand-in server of stubs/server on a copy of the sample state folder, and
 * waits for work that the app does on its own threads.
 */
public final class StandIn {
	static final Path STATE = Paths.get("target/stand-in-state");
	private static Process server;

	/**
	 * Gives each test the sample state and a running stand-in, and forgets the last deal and the
	 * share screens of earlier tests, which are never destroyed.
	 */
	static void reset() throws Exception {
		Files.createDirectories(STATE);
		for (File f : STATE.toFile().listFiles())
			f.delete();
		for (File f : new File("stubs/state").listFiles())
			Files.copy(f.toPath(), STATE.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		HTMLHandler.closeHandler();
		ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, "mAuthListeners").clear();
		if (server == null || !server.isAlive())
			start();
	}

	private static void start() throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		server = new ProcessBuilder(java, "stubs/server/StandInServer.java", STATE.toString(),
				System.getProperty("standin.tls")).inheritIO().start();
		final Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("the stand-in did not start", e);
				Thread.sleep(100);
			}
		}
	}

	/** Takes the service down; the next reset starts it again. */
	static void stop() throws Exception {
		server.destroy();
		server.waitFor();
	}

	static String read(String name) throws Exception {
		Path file = STATE.resolve(name);
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	static void write(String name, String text) throws Exception {
		Files.write(STATE.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Replaces one line of the deal file, e.g. deal("productID", "1043"). */
	static void deal(String field, String value) throws Exception {
		write("deal.properties", read("deal.properties").replaceAll("(?m)^" + field + "=.*$", field + "=" + value));
	}

	/** Starts the app from its launcher and returns the deal screen once it shows the deal. */
	static ActivityController<MyFirstActivity> openDealScreen() throws Exception {
		final FlashScreen splash = Robolectric.setupActivity(FlashScreen.class);
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		ActivityController<MyFirstActivity> deal = Robolectric.buildActivity(MyFirstActivity.class, next).setup();
		waitFor(() -> ((TextView) deal.get().findViewById(R.id.prod_name)).length() > 0);
		return deal;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Clicks and returns the toast that it brings, waiting for work on other threads. */
	static String toastOf(Activity screen, int id) throws Exception {
		ShadowToast.reset();
		click(screen, id);
		return waitFor(ShadowToast::getTextOfLatestToast);
	}

	/** The message of the latest AlertDialog shown, or null. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Runs the main looper until check gives something other than null or false, and returns it.
	 */
	static <T> T waitFor(Supplier<T> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
