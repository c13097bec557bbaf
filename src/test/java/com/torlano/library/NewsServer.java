package com.torlano.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the news server's replacement (stubs/server) on this machine, at the address of the app's
 * server setting, with a fresh state folder; it runs until the test JVM ends.
 */
public final class NewsServer {
	private static Process process;
	private static File state;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(NewsServer::stop));
	}

	private NewsServer() {
	}

	public static synchronized void start() throws Exception {
		if (process != null && process.isAlive()) {
			return;
		}
		state = Files.createTempDirectory("news-server-state").toFile();
		process = new ProcessBuilder("python3", "stubs/server/news_server.py", "--state", state.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.startsWith("news server listening")) {
			throw new IllegalStateException("news server did not start: " + line);
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** The text of what the running server keeps (its state file), or "" while it keeps nothing. */
	public static synchronized String state() {
		File file = new File(state, "state.json");
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}
}
