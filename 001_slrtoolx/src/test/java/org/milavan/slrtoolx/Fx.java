/*
 * Runs test code on the JavaFX application thread and blocks the caller until it ends: run starts
 * the toolkit on first use, posts the code with runLater and waits up to 60 seconds, turning an
 * exception, interruption or timeout into an AssertionError.
 */
package org.milavan.slrtoolx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

/** Runs test code on the JavaFX application thread, starting the toolkit once. */
public final class Fx {

	private static boolean started = false;

	private Fx() {}

	public static synchronized void run(final Runnable code) {
		// The flag keeps Platform.startup, which allows one call per JVM, from running twice.
		if (!started) {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			started = true;
		}
		final CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				code.run();
				done.complete(null);
			} catch (final Throwable t) {
				done.completeExceptionally(t);
			}
		});
		try {
			done.get(60, TimeUnit.SECONDS);
		} catch (final ExecutionException ex) {
			throw new AssertionError(ex.getCause());
		} catch (final InterruptedException | TimeoutException ex) {
			throw new AssertionError(ex);
		}
	}
}
