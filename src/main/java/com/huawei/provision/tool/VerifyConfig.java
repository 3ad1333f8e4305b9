/*
 * Loads verification settings, a Base64 root certificate and a provider name, by deserializing
 * JSON from the given file or, when the file is null, from the classpath resource
 * defaultVerifyConfig.json. Missing files, read errors and JSON syntax errors are all reported as
 * ConfigException.
 */
package com.huawei.provision.tool;

import com.google.gson.JsonSyntaxException;
import com.huawei.provision.lib.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class VerifyConfig {
    /**
     * rootCert is Base64 text that callers decode before parsing it as a certificate; p7Provider
     * is passed to the verifier factory.
     */
    String rootCert;
    String p7Provider;

    public static VerifyConfig getCustomConfigOrDefault(File config) throws ConfigException {
        InputStream is = null;
        try {
            if (config == null) {
                is = VerifyConfig.class.getClassLoader().getResourceAsStream("defaultVerifyConfig.json");
            } else {
                is = new FileInputStream(config);
            }
            // Only the classpath lookup can yield null here; a missing file instead makes
            // FileInputStream throw FileNotFoundException.
            if (is == null) {
                throw new ConfigException("DefaultVerifyConfig not found!");
            }
            // Fields absent from the JSON stay null, and Gson returns null for empty input rather
            // than an empty object.
            return Utils.GSON.fromJson(new String(Utils.readFully(is), StandardCharsets.UTF_8), VerifyConfig.class);
        } catch (FileNotFoundException ignore) {
            throw new ConfigException("Failed to find config file!");
        } catch (IOException e) {
            throw new ConfigException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new ConfigException("Bad config format: " + e.getMessage());
        } finally {
            // The stream is closed on every exit, including after a thrown exception.
            Utils.closeQuietly(is);
        }
    }
}
