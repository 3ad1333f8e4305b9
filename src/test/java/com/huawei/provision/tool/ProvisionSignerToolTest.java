/*
 * Runs the tool's main through ToolOutput and compares the printed text with help pages bundled as
 * classpath resources. It also checks the version string and the errors printed for bad commands
 * and options.
 */
package com.huawei.provision.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.provision.lib.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ProvisionSignerToolTest {
    private static String page(String name) throws IOException {
        try (InputStream in = ProvisionSignerTool.class.getClassLoader().getResourceAsStream(name)) {
            // Carriage returns are removed so a resource saved with CRLF line ends still compares
            // equal to the printed text.
            return new String(Utils.readFully(in), StandardCharsets.UTF_8).replace("\r", "");
        }
    }

    @Test
    void printsGeneralHelpWithoutArgumentsAndForHelpFlags() throws IOException {
        final String help = page("help.txt");
        assertTrue(help.contains("verify"));
        // No arguments, --help, -h and help all print the same general page.
        assertEquals(help, ToolOutput.run());
        assertEquals(help, ToolOutput.run("--help"));
        assertEquals(help, ToolOutput.run("-h"));
        assertEquals(help, ToolOutput.run("help"));
    }

    @Test
    void printsVersion() {
        assertEquals("ProvisionSignerTool-V1.4.0\n", ToolOutput.run("--version"));
        assertEquals("ProvisionSignerTool-V1.4.0\n", ToolOutput.run("version"));
    }

    @Test
    void printsCommandHelpPages() throws IOException {
        // Sign help only has to start with its page, so more may follow it; verify help must match
        // exactly.
        assertTrue(ToolOutput.run("sign", "--help").startsWith(page("help_sign.txt")));
        assertEquals(page("help_verify.txt"), ToolOutput.run("verify", "-h"));
    }

    @Test
    void reportsBadCommandLines() {
        assertTrue(ToolOutput.run("publish").contains("Unsupported command: publish."));
        assertTrue(ToolOutput.run("verify", "--in", "a.p7b", "--bogus", "x").contains("Unsupported option: --bogus."));
        // --out with nothing after it reaches getRequiredValue's end-of-arguments error, which
        // names the option as it was typed.
        assertTrue(ToolOutput.run("sign", "--out").contains("Output signed provision file name is required after --out"));
        // in has no leading dash, so nextOption rejects it as an unexpected parameter.
        assertTrue(ToolOutput.run("verify", "in").contains("Unexpected parameter: in"));
    }
}
