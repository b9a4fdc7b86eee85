package com.landavex.mcp.language.python;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.license.utilities.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the extraction of a model from Python sources.
 *
 * <p>The model is produced by a Python program packaged as a zipapp
 * ({@code /pymodel.pyz}) that is bundled into the jar's resources. This class
 * extracts that archive to a temporary file, runs it with a Python 3
 * interpreter (configured or auto-detected), and reads the produced JSON file
 * back as a {@link JsonNode}.
 */
public final class PyModelExtractor
{
   private static final String ZIPAPP_RESOURCE = "/pymodel.pyz";
   private static final ObjectMapper MAPPER = new ObjectMapper()
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

   /** Resolved once per JVM lifetime, like the extracted zipapp. */
   private static List<String> s_resolvedInterpreter;
   private static Path s_extractedZipapp;

   private PyModelExtractor()
   {
   }

   /**
    * Runs {@code pymodel.pyz} over {@code projectRoot} and returns the produced
    * model as a {@link JsonNode}.
    *
    * @param interpreterOverride the configured {@code interpreter} command,
    *        or null/blank to auto-detect one
    * @param projectRoot the scanned project root directory, also the working
    *        directory of the extractor
    * @param arguments further arguments passed to the extractor after the
    *        project root
    */
   public static JsonNode run(final String interpreterOverride, final Path projectRoot,
                               final List<String> arguments) throws IOException
   {
      // The temp JSON output is deleted in the finally block, even when the extractor fails or the
      // JSON cannot be parsed.
      final Path out = Files.createTempFile("zugel-pymodel", ".json");
      try
      {
         // The list from interpreter() is immutable and cached across calls, so it is copied
         // before arguments are appended.
         final List<String> command = new ArrayList<>(interpreter(interpreterOverride));
         command.add(zipapp().toString());
         command.add(projectRoot.toString());
         // Argument order matters: the project root comes first, then the further arguments, then
         // "-o" with the output file.
         command.addAll(arguments);
         command.add("-o");
         command.add(out.toString());
         execute(command, projectRoot);
         return MAPPER.readTree(out.toFile());
      }
      finally
      {
         Files.deleteIfExists(out);
      }
   }

   // -------------------------------------------------------------------
   // Interpreter detection
   // -------------------------------------------------------------------

   private static synchronized List<String> interpreter(final String override) throws IOException
   {
      // A configured command is split on whitespace runs, so "py -3" becomes [py, -3]. It is never
      // cached and is re-read on every call.
      if (override != null && !override.isBlank())
         return List.of(override.strip().split("\\s+"));

      // Only a successful detection is cached. If detection fails it throws, so the next call
      // probes the candidates again.
      if (s_resolvedInterpreter == null)
         s_resolvedInterpreter = detect(candidates(Platform.isWindows()));

      return s_resolvedInterpreter;
   }

   /**
    * Candidate command prefixes tried in order.
    */
   static List<List<String>> candidates(final boolean windows)
   {
      // Candidates are tried in order. On Windows the "py -3" launcher comes first.
      return windows
            ? List.of(List.of("py", "-3"), List.of("python"), List.of("python3"))
            : List.of(List.of("python3"), List.of("python"));
   }

   private static List<String> detect(final List<List<String>> candidates) throws IOException
   {
      final List<String> tried = new ArrayList<>();
      for (final List<String> candidate : candidates)
      {
         final String shown = String.join(" ", candidate);
         try
         {
            final List<String> command = new ArrayList<>(candidate);
            command.add("--version");
            final ProcessBuilder pb = new ProcessBuilder(command);
            // Streams are merged so the version text is captured whichever stream the interpreter
            // writes it to.
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            final String output;
            // Output is read fully before waitFor so a full pipe cannot block the child process.
            try (final InputStream in = process.getInputStream())
            {
              output = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
            }
            // The candidate needs both exit code 0 and a "Python 3" prefix. No minor version is
            // checked here.
            if (process.waitFor() == 0 && output.startsWith("Python 3"))
               return List.copyOf(candidate);
            tried.add(shown + " (" + (output.isEmpty() ? "no version output" : output) + ")");
         }
         catch (final IOException e)
         {
            tried.add(shown + " (not found)");
         }
         catch (final InterruptedException e)
         {
            // The interrupt flag is restored before the exception is converted to IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while looking for a Python interpreter", e);
         }
      }
      throw new IOException("No Python 3 interpreter found. Tried: " + String.join(", ", tried)
            + ". Install Python 3.10 or newer, or name one in the \"interpreter\" field of the "
            + "project section of zugel.json.");
   }

   // -------------------------------------------------------------------
   // Process
   // -------------------------------------------------------------------

   private static void execute(final List<String> command, final Path workingDirectory) throws IOException
   {
      final ProcessBuilder pb = new ProcessBuilder(command);
      pb.directory(workingDirectory.toFile());
      pb.redirectErrorStream(true);
      final Process process = pb.start();
      final String output;
      // Output is drained before waitFor to avoid a pipe deadlock. It is used only in the failure
      // message.
      try (final InputStream in = process.getInputStream())
      {
         output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      final int exitCode;
      try
      {
         exitCode = process.waitFor();
      }
      catch (final InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new IOException("Interrupted while waiting for the Python extractor", e);
      }
      if (exitCode != 0)
         throw new IOException("The Python extractor failed (exit " + exitCode + "). Command: "
               + String.join(" ", command) + System.lineSeparator() + output.strip());
   }

   // -------------------------------------------------------------------
   // Resource extraction
   // -------------------------------------------------------------------

   /**
    * The zipapp is bundled inside the jar's own classpath and the Python
    * interpreter needs a real filesystem path, not a {@code jar:} URL.
    * The extracted copy is reused for the lifetime of the JVM and removed when
    * the process exits.
    */
   private static synchronized Path zipapp() throws IOException
   {
      // The cached copy is extracted again if the temp file was removed while the JVM was running.
      if (s_extractedZipapp != null && Files.isRegularFile(s_extractedZipapp))
         return s_extractedZipapp;

      try (final InputStream in = PyModelExtractor.class.getResourceAsStream(ZIPAPP_RESOURCE))
      {
         if (in == null)
            throw new IOException("The bundled Python extractor (" + ZIPAPP_RESOURCE + ") is "
                  + "missing from this build \u2014 the zipapp step in server/pom.xml did not run.");
         final Path extracted = Files.createTempFile("pymodel", ".pyz");
         Files.copy(in, extracted, StandardCopyOption.REPLACE_EXISTING);
         // deleteOnExit only takes effect on normal JVM termination.
         extracted.toFile().deleteOnExit();
         s_extractedZipapp = extracted;
         return extracted;
      }
   }
}
