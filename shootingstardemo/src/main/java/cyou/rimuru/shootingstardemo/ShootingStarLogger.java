package cyou.rimuru.shootingstardemo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Minimal logging façade for the mod.
 *
 * <p>Every message is written to {@code shooting_star.log} in the game
 * directory, or to the console when the file cannot be opened or written.
 * The file is opened lazily on first use and flushed per record.
 */
public final class ShootingStarLogger {
	public static final String LOG_FILE_NAME = "shooting_star.log";

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

	private BufferedWriter writer;
	private boolean openAttempted;

	ShootingStarLogger() {
	}

	public void info(String message, Object... args) {
		log("INFO", message, args);
	}

	public void warn(String message, Object... args) {
		log("WARN", message, args);
	}

	public void error(String message, Object... args) {
		log("ERROR", message, args);
	}

	public void debug(String message, Object... args) {
		log("DEBUG", message, args);
	}

	public static Path logFilePath() {
		return gameDir().resolve(LOG_FILE_NAME);
	}

	private static Path gameDir() {
		return FabricLoader.getInstance().getGameDir();
	}

	/**
	 * Synchronized so the one-time open and each write and flush handle one record at a time
	 * across threads.
	 */
	private synchronized void log(String level, String message, Object[] args) {
		FormattingTuple formatted = MessageFormatter.arrayFormat(message, args);
		StringBuilder line = new StringBuilder()
				.append('[').append(LocalTime.now().format(TIME_FORMAT)).append("] [")
				.append(Thread.currentThread().getName()).append('/').append(level).append("] ")
				.append(formatted.getMessage());
		// A trailing Throwable left over after the placeholders becomes the error; its trace is
		// stripped of the final newline because newLine() adds one.
		Throwable error = formatted.getThrowable();
		if (error != null) {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
		}
		String text = line.toString();

		// The open is tried only once; after a failure every later record goes to the console.
		if (!openAttempted) {
			openAttempted = true;
			try {
				// Default options create the file or truncate it, so each run starts a fresh log.
				writer = Files.newBufferedWriter(logFilePath(), StandardCharsets.UTF_8);
			} catch (IOException | RuntimeException exception) {
				writer = null;
				System.err.println("[shooting_star_demo] could not open " + LOG_FILE_NAME + ": " + exception);
			}
		}
		if (writer != null) {
			try {
				writer.write(text);
				writer.newLine();
				writer.flush();
				return;
			} catch (IOException exception) {
				// openAttempted stays true, so the file is never reopened and this and all later
				// records go to the console.
				writer = null;
			}
		}
		// Console fallback keeps the message visible even when the file failed.
		System.out.println("[shooting_star_demo] " + text);
	}
}
