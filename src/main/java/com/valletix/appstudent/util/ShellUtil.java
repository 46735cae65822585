package com.valletix.appstudent.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command and collects what it prints.
 */
public class ShellUtil {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static class CommandResult {
        /**
         * Standard output and error of the command, one line per LINE_SEPARATOR.
         */
        public String output;

        CommandResult(String output) {
            this.output = output;
        }
    }

    /**
     * Runs the command through "sh -c", or "su -c" when root is asked for, and waits for it to end.
     * A command that cannot be started gives what was read so far (empty).
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        StringBuilder output = new StringBuilder();
        Process process = null;
        try {
            process = new ProcessBuilder(isRoot ? "su" : "sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (output.length() > 0) {
                    output.append(LINE_SEPARATOR);
                }
                output.append(line);
            }
            reader.close();
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(output.toString());
    }
}
