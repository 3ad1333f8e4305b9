/*
 * Redirects standard output and error into one buffer while the provisioning tool's main runs,
 * then returns the text decoded as UTF-8.
 */
package com.huawei.provision.tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the tool's main and returns what it printed, standard output and error together.
 */
final class ToolOutput {
    private ToolOutput() {
    }

    static String run(String... args) {
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output and error share this autoflushing stream, so their text interleaves in the order
        // it was written.
        final PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            ProvisionSignerTool.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
