/*
 * Loads examples/raw_provision.json and confirms it passes Provision.enforceValid. It then changes
 * one field at a time and checks the start of each ProvisionFormatException message. Separate
 * BaseAppInfo, DebugInfo and Validity objects are checked against their own rules.
 */
package com.huawei.provision.lib.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The checks a provision passes before it is signed, each broken in the README's raw example.
 */
class ProvisionRulesTest {
    /**
     * Enforcing the rules on load means each later rejection can only come from the single field
     * the test changes.
     */
    private static Provision example() throws IOException, ProvisionFormatException {
        final Provision provision = Utils.GSON.fromJson(new String(
            Utils.readFile(new File("examples/raw_provision.json")), StandardCharsets.UTF_8), Provision.class);
        Provision.enforceValid(provision);
        return provision;
    }

    private static void assertRejected(String message, Executable check) {
        final String actual = assertThrows(ProvisionFormatException.class, check).getMessage();
        // Only the prefix is compared, since the messages append the current values after it; the
        // full message is the assertion's failure text.
        assertTrue(actual.startsWith(message), actual);
    }

    @Test
    void rejectsProvisionMissingWhatItsBuildTypeNeeds() throws Exception {
        // Switching to release first fails for the missing distribution type, and once that is
        // set, for the missing distribution certificate, so those checks run in that order.
        final Provision release = example();
        release.setBuildType("release");
        assertRejected("Require app distribution type", () -> Provision.enforceValid(release));
        release.setAppDistType("app_gallery");
        assertRejected("Require distribution cert in release build", () -> Provision.enforceValid(release));

        final Provision debug = example();
        // Removing only the development certificate triggers the debug-build rule, so the example
        // passes as a debug build.
        debug.getBundleInfo().setDevCert(null);
        assertRejected("Require development cert in debug build", () -> Provision.enforceValid(debug));

        final Provision unknown = example();
        unknown.setBuildType("beta");
        assertRejected("Require build type must be [release, debug]", () -> Provision.enforceValid(unknown));

        final Provision noIssuer = example();
        noIssuer.setIssuer(null);
        assertRejected("Require issuer", () -> Provision.enforceValid(noIssuer));
    }

    @Test
    void rejectsBadBaseAppDebugAndValidityInfo() {
        final BaseAppInfo baseAppInfo = new BaseAppInfo();
        baseAppInfo.setPackageName("com.example.hello");
        assertRejected("Require packageCert", baseAppInfo::enforceValid);

        final DebugInfo debugInfo = new DebugInfo();
        debugInfo.setDeviceIdType("imei");
        debugInfo.setDeviceIds(Collections.singletonList("device"));
        // imei is outside the allowed [sn, udid] set, so the type check fails even though a device
        // id is present.
        assertRejected("Require deviceIdType be [sn, udid]", debugInfo::enforceValid);
        debugInfo.setDeviceIdType("sn");
        debugInfo.setDeviceIds(null);
        assertRejected("Require deviceIds", debugInfo::enforceValid);

        final Validity validity = new Validity();
        validity.setNotBefore(100L);
        validity.setNotAfter(100L);
        assertRejected("Require notAfter later than notBefore", validity::enforceValid);
    }
}
