package com.huawei.provision.tool;

import com.google.gson.JsonSyntaxException;
import com.huawei.provision.lib.util.Utils;
import com.huawei.provision.signer.SignerConfig;
import com.huawei.provision.signer.SignerConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Multiple sign configs tool.
 *
 */
public class MultipleSignerConfigs {
    /**
     * Sign type release.
     */
    public static final String SIGN_TYPE_RELEASE = "release";

    /**
     * Sign type debug.
     */
    public static final String SIGN_TYPE_DEBUG = "debug";

    /**
     * Sign type development.
     */
    public static final String SIGN_TYPE_DEVELOPMENT = "development";

    private SignerConfig signConfigRelease;

    private SignerConfig signConfigDebug;

    private SignerConfig signConfigDevelopment;

    /**
     *  Get sign config for release.
     *
     * @return signConfigRelease sign config for release.
     */
    public SignerConfig getSignConfigRelease() {
        return signConfigRelease;
    }

    /**
     *  Setter set sign config for release.
     *
     * @param signConfigRelease sign config for release.
     */
    public void setSignConfigRelease(SignerConfig signConfigRelease) {
        this.signConfigRelease = signConfigRelease;
    }

    /**
     *  Get sign config for debug.
     *
     * @return signConfigDebug sign config for debug.
     */
    public SignerConfig getSignConfigDebug() {
        return signConfigDebug;
    }

    /**
     *  Setter set sign config for debug.
     *
     * @param signConfigDebug sign config for debug.
     */
    public void setSignConfigDebug(SignerConfig signConfigDebug) {
        this.signConfigDebug = signConfigDebug;
    }

    /**
     *  Get sign config for development.
     *
     * @return signConfigDevelopment sign config for development.
     */
    public SignerConfig getSignConfigDevelopment() {
        return signConfigDevelopment;
    }

    /**
     *  Setter set sign config for development.
     *
     * @param signConfigDevelopment sign config for development.
     */
    public void setSignConfigDevelopment(SignerConfig signConfigDevelopment) {
        this.signConfigDevelopment = signConfigDevelopment;
    }

    /**
     * Loads all three configs from the classpath resource defaultSignConfigs.json when config is
     * null, otherwise from the given file. Every read or parse failure leaves as
     * SignerConfigException, and the stream is closed on every path.
     */
    private static MultipleSignerConfigs getCustomConfigOrDefault(File config) throws SignerConfigException {
        InputStream is = null;
        try {
            if (config == null) {
                is = MultipleSignerConfigs.class.getClassLoader()
                    .getResourceAsStream("defaultSignConfigs.json");
            } else {
                is = new FileInputStream(config);
            }
            // Only the classpath branch can reach this, since getResourceAsStream returns null for
            // a missing resource while FileInputStream throws instead.
            if (is == null) {
                throw new SignerConfigException("DefaultConfig not found!");
            }
            // The whole stream is decoded as UTF-8 before parsing. A sign type whose key is absent
            // from the JSON leaves its field null.
            return  Utils.GSON.fromJson(
                new String(Utils.readFully(is), StandardCharsets.UTF_8), MultipleSignerConfigs.class);
        } catch (FileNotFoundException ignore) {
            // FileNotFoundException is a subclass of IOException, so this clause must stay above
            // the IOException one.
            throw new SignerConfigException("Failed to find config file!");
        } catch (IOException e) {
            throw new SignerConfigException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new SignerConfigException("Bad config format: " + e.getMessage());
        } finally {
            // is is still null here if the FileInputStream constructor threw.
            Utils.closeQuietly(is);
        }
    }

    /**
     * Get specific signer config instance.
     *
     * @param configsFile config file.
     * @param signType sign type, can be debug,development,release
     * @return Signer config instance.
     * @throws SignerConfigException if failed to read config from file.
     */
    public static SignerConfig getSpecificConfig(File configsFile, String signType) throws SignerConfigException {
        // The file is read and parsed again on every call; nothing is cached.
        MultipleSignerConfigs configs = getCustomConfigOrDefault(configsFile);
        // Matching is case-sensitive, and a null signType throws NullPointerException from the
        // switch.
        switch (signType) {
            case SIGN_TYPE_DEVELOPMENT:
                return configs.signConfigDevelopment;
            case SIGN_TYPE_DEBUG:
                return configs.signConfigDebug;
            case SIGN_TYPE_RELEASE:
                return configs.signConfigRelease;
            default:
                // Callers can check isSignTypeValid first to avoid this unchecked exception.
                throw new IllegalArgumentException("Unknown sign type: " + signType);
        }
    }

    /**
     * Returns true if input signType is one of [debug, release, development].
     *
     * @param type sign mode.
     * @return true if input signType is one of [debug, release, development].
     */
    public static boolean isSignTypeValid(String type) {
        // A null type returns false.
        return SIGN_TYPE_RELEASE.equals(type) || SIGN_TYPE_DEBUG.equals(type) || SIGN_TYPE_DEVELOPMENT.equals(type);
    }
}
