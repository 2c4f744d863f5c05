package de.pelrerio.eclipse.jbossdeployer.jsr88;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

/** Runs the tools and their hosts as processes, as a user would, and builds the archives. */
final class Tools
{
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    // The README's classpath; target/test-classes adds only jndi.properties, which turns off the
    // JNP client's multicast discovery, so that a run reaches nothing beyond 127.0.0.1.
    static final String CLASSPATH = "target/test-classes:target/classes:target/lib/*";

    /** Runs a tool's main class and returns what it printed; fails if it does not end by itself. */
    static String run(String tool, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(JAVA, "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-cp", CLASSPATH, "de.pelrerio.eclipse.jbossdeployer.jsr88." + tool));
        command.addAll(List.of(args));
        File log = File.createTempFile("tool", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail(tool + " did not end: " + Files.readString(log.toPath()));
        }
        String output = Files.readString(log.toPath());
        log.delete();
        return output;
    }

    /** Starts a host and waits until its log holds the line that tells it is up. */
    static Process start(File directory, File log, String upLine, String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 1800 && process.isAlive(); i++) {
            if (Files.readString(log.toPath()).contains(upLine))
                return process;
            Thread.sleep(100);
        }
        stop(process);
        return fail("host did not start: " + Files.readString(log.toPath()));
    }

    static void stop(Process process) throws Exception
    {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        process.waitFor(60, TimeUnit.SECONDS);
    }

    /** Writes an archive of the given entries, given as name and content in turn. */
    static File archive(File directory, String name, String... entries) throws Exception
    {
        File archive = new File(directory, name);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new ZipEntry(entries[i]));
                jar.write(entries[i + 1].getBytes());
            }
        }
        return archive;
    }

    /** A status that reports RUNNING for the given number of polls, then COMPLETED. */
    static DeploymentStatus runningFor(int polls, AtomicInteger reads)
    {
        return (DeploymentStatus) Proxy.newProxyInstance(Tools.class.getClassLoader(), new Class<?>[] {DeploymentStatus.class},
                (proxy, method, args) -> reads.incrementAndGet() <= polls ? StateType.RUNNING : StateType.COMPLETED);
    }

    static void assertPrinted(String output, String... lines)
    {
        for (String line : lines)
            assertTrue(output.contains(line), "expected '" + line + "' in:\n" + output);
    }
}
