package de.brirolio.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

/**
 * Test helper: starts the central-server replacement (stubs/server/CentralServer.java) on
 * 127.0.0.1:443 with a fresh state folder, once for the whole test JVM, and stops it when the JVM
 * ends; tests share its one household until one starts it anew (fresh). Robolectric loads this
 * class again in each sandbox, so the running server is remembered in a system property, which
 * all of them share.
 */
final class CentralStub {
  private static final String CODE = "brirolio.central.code", PID = "brirolio.central.pid";
  /** The update files it serves once a test writes them (until then the update hosts answer 404). */
  static final Path RELEASE = Path.of("target", "update-release").toAbsolutePath();
  static final String APK = "Brirolio-Android-1.0.84.apk";

  private CentralStub() {}

  /** Returns the activation code of the running replacement, starting it first if needed. */
  static String code() throws IOException, InterruptedException {
    synchronized (System.getProperties()) {
      String running = System.getProperty(CODE);
      if (running != null) return running;
      String code = "TEST-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
      Path state = Files.createTempDirectory("central-state");
      // Another run's replacement may hold the port for a while; its end is waited for.
      for (long deadline = System.nanoTime() + 120_000_000_000L; ; Thread.sleep(2000)) {
        String failure = start(state, code);
        if (failure == null) {
          System.setProperty(CODE, code);
          return code;
        }
        if (!failure.contains("BindException") || System.nanoTime() > deadline)
          throw new IOException("The central-server replacement did not start:\n" + failure);
      }
    }
  }

  /** Starts the replacement; null once it listens, else what it printed before it ended. */
  private static String start(Path state, String code) throws IOException {
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/server/CentralServer.java", "--state", state.toString(), "--code", code,
        "--release", RELEASE.resolve("release.json").toString(), "--apk", RELEASE.resolve(APK).toString())
        .redirectErrorStream(true).start();
    var lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    var output = new StringBuilder();
    for (String line; (line = lines.readLine()) != null; ) {
      output.append(line).append('\n');
      if (!line.startsWith("listening")) continue;
      System.setProperty(PID, Long.toString(process.pid()));
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        process.destroy();
        try (var files = Files.walk(state)) {
          process.waitFor();
          files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException | InterruptedException ignored) {
          // The folder is temporary; a leftover does no harm.
        }
      }));
      // Its later output (stack traces of failed requests) goes on to the test log.
      Thread drain = new Thread(() -> lines.lines().forEach(System.out::println));
      drain.setDaemon(true);
      drain.start();
      return null;
    }
    return output.toString();
  }

  /**
   * Starts the replacement again with an empty state folder, so with a new household that is
   * still legacy, for tests that take the household through its setup.
   */
  static String fresh() throws IOException, InterruptedException {
    synchronized (System.getProperties()) {
      String running = System.getProperty(PID);
      if (running != null) ProcessHandle.of(Long.parseLong(running)).ifPresent(process -> {
        process.destroy();
        process.onExit().join();
      });
      System.clearProperty(CODE);
      return code();
    }
  }
}
