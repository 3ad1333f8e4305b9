/*
 * Command-line entry point that dispatches on a first word of sign, verify, help or version. The
 * sign path reads options into a SignInfo, builds unsigned provision content from an input file
 * according to input type and sign type, then signs it with the signer config entry chosen by sign
 * type and writes the result. The verify path reads a signed provision and checks it either with
 * the BC provider and no root certificate, or with a root certificate and provider taken from a
 * config file. It writes the result as JSON and logs the part of it selected by an output option.
 * Help text is streamed line by line from classpath resources to the logger, and listed checked
 * failures end in a printed stack trace and an "exit" log line.
 */
package com.huawei.provision.tool;

import com.huawei.provision.lib.ProvisionFactory;
import com.huawei.provision.lib.SignedProvisionGenerator;
import com.huawei.provision.lib.appgallery.AppGalleryDebugProvisionContentGenerator;
import com.huawei.provision.lib.appgallery.AppGalleryReleaseProvisionContentGenerator;
import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.exception.ProvisionGenerationException;
import com.huawei.provision.lib.exception.ProvisionVerifyException;
import com.huawei.provision.lib.internal.InternalDebugProvisionContentGenerator;
import com.huawei.provision.lib.internal.InternalDevelopmentProvisionContentGenerator;
import com.huawei.provision.lib.internal.InternalReleaseProvisionContentGenerator;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.parametertools.OptionsParser;
import com.huawei.provision.lib.util.Utils;
import com.huawei.provision.signer.ProvisionSigner;
import com.huawei.provision.signer.SignerConfig;
import com.huawei.provision.signer.SignerConfigException;
import com.huawei.provision.signer.SignerParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry of command line tool
 */
public class ProvisionSignerTool {

    /**
     * Version of the tool
     */
    public static final String VERSION = "ProvisionSignerTool-V1.4.0";

    /**
     * Classpath resource names read by printUsage: the general page, then the pages shown for help
     * inside the sign and verify commands.
     */
    private static final String HELP_PAGE_GENERAL = "help.txt";
    private static final String HELP_PAGE_SIGN = "help_sign.txt";
    private static final String HELP_PAGE_VERIFY = "help_verify.txt";

    /**
     * All normal output, including the version string, help text and verification JSON, goes
     * through this logger, so what the user actually sees depends on the log4j configuration.
     */
    private static final Logger LOG = LogManager.getLogger(ProvisionSignerTool.class);

    /**
     * Main func for command line tool
     *
     * @param params Params from command line.
     */
    public static void main(String[] params) {
        // Help is tested before any command, so an empty argument array, or a first argument of
        // --help or -h, prints the general page and returns without reaching the command switch.
        if (params.length == 0 || "--help".equals(params[0]) || "-h".equals(params[0])) {
            printUsage(HELP_PAGE_GENERAL);
            return;
        }
        if ("--version".equals(params[0])) {
            LOG.info(VERSION);
            return;
        }
        // Sub-commands receive every argument after the command word; for example ["sign", a, b]
        // hands [a, b] to sign.
        String cmd = params[0];
        try {
            if ("sign".equals(cmd)) {
                sign(Arrays.copyOfRange(params, 1, params.length));
            } else if ("verify".equals(cmd)) {
                verify(Arrays.copyOfRange(params, 1, params.length));
            } else if ("help".equals(cmd)) {
                printUsage(HELP_PAGE_GENERAL);
            } else if ("version".equals(cmd)) {
                LOG.info(VERSION);
            } else {
                // Unknown command words are reported through the same catch block as other
                // parameter errors.
                throw new ParameterException("Unsupported command: " + cmd + ". See --help for supported commands");
            }
        } catch (ParameterException | OptionsParser.OptionsException | SignatureException | ProvisionVerifyException
                | SignerConfigException | ProvisionFormatException | ConfigException e) {
            // Only the listed checked exceptions are caught here; their stack trace goes to
            // standard error and main returns normally. Unchecked ones, such as the
            // IllegalArgumentException for an unknown input type or a ReadResourceException,
            // propagate out of main.
            e.printStackTrace();
            LOG.info("exit");
        }
    }

    /**
     * Parses verify options, requires an input file and one output option, then delegates to
     * outputVerifyContent; help returns early without verifying anything.
     */
    private static void verify(String[] params) throws OptionsParser.OptionsException, ParameterException,
            ProvisionVerifyException, ConfigException {
        OptionsParser optionsParser = new OptionsParser(params);
        File input = null;
        File output = null;
        File config = null;
        String optionRecord = null;
        String optionOriginalForm = null;
        // Each of these options both names the output file and selects what printVerifyContent
        // logs; "out" has no case there and falls to the default, which logs the whole result.
        String[] verifyOption = new String[]{"out_permission", "out_udid", "out_bundleName",
            "out_certification", "out_all", "out","out_baseAppInfo", "out_acls"};
        String optionName;
        // Get verify commandline arguments.
        while ((optionName = optionsParser.nextOption().orElse(null)) != null) {
            optionOriginalForm = optionsParser.getOptionOriginalForm();
            if ("help".equals(optionName) || "h".equals(optionName)) {
                printUsage(HELP_PAGE_VERIFY);
                return;
            }
            // When several output options are given, the last one wins for both the file and the
            // logged selection.
            if (Arrays.asList(verifyOption).contains(optionName)) {
                optionRecord = optionName;
                output = new File(optionsParser.getRequiredValue("Output signed provision file name"));
            } else if ("in".equals(optionName)) {
                input = new File(optionsParser.getRequiredValue("Input content file name"));
            } else if ("config".equals(optionName)) {
                config = new File(optionsParser.getRequiredValue("Config file name"));
            } else {
                throw new ParameterException("Unsupported option: " + optionOriginalForm + ". See --help for supported options.");
            }
        }
        if (input == null) {
            throw new ParameterException("Input file required!");
        }
        // optionRecord is only ever set together with output, so passing this check also
        // guarantees output is non-null; config remains optional.
        if (optionRecord == null) {
            throw new ParameterException("optionRecord is null, optionRecord required!");
        }
        outputVerifyContent(input, output, config, optionRecord);
    }

    /**
     * Reads the signed provision, verifies it, writes the result JSON to output and then logs the
     * selected part; IO and certificate failures are rethrown as ProvisionVerifyException.
     */
    private static void outputVerifyContent(File input, File output, File config, String optionRecord)
            throws ProvisionVerifyException, ConfigException {
        try {
            byte[] provisionBytes = Utils.readFile(input);
            VerificationResult result;
            // Without a config file the BC provider is used and no root certificate is supplied to
            // the verifier.
            if (config == null) {
                result = ProvisionFactory.getProvisionVerifier(ProvisionFactory.PROVIDER_BC).verify(provisionBytes, null);
            } else {
                // With a config file, rootCert is Base64-decoded before certificate parsing, so
                // text that is not valid Base64 raises the decoder's IllegalArgumentException
                // rather than a CertificateException.
                VerifyConfig verifyConfig = VerifyConfig.getCustomConfigOrDefault(config);
                result = ProvisionFactory.getProvisionVerifier(verifyConfig.p7Provider)
                        .verify(provisionBytes, Utils.generateCertificate(Base64.getDecoder().decode(verifyConfig.rootCert)));
            }
            // The full result is written to the file before printVerifyContent runs, so the file
            // exists even when that method later throws for missing content.
            if (output != null) {
                Utils.outputFile(Utils.GSON.toJson(result).getBytes(StandardCharsets.UTF_8), output);
                printVerifyContent(result, optionRecord);
            } else {
                LOG.info(Utils.GSON.toJson(result));
            }
        } catch (IOException e) {
            throw new ProvisionVerifyException("Failed to handle input or output file: " + e.getMessage());
        } catch (CertificateException e) {
            throw new ProvisionVerifyException("Failed to generate root cert from verify config: " + e.getMessage());
        }
    }

    /**
     * Logs one part of the verified provision chosen by the option name; the full result has
     * already been written to the output file.
     */
    private static void printVerifyContent(VerificationResult result, String optionRecord)
            throws ProvisionVerifyException {
        Provision provision = result.getContent();
        // A null content means verification produced no provision; the only error detail is in the
        // result JSON already written.
        if (provision == null) {
            throw new ProvisionVerifyException("Failed to get provision content, error information in result json.");
        }
        BundleInfo bundleInfo = provision.getBundleInfo();
        switch (optionRecord) {
            case "out_permission":
                LOG.info(Utils.GSON.toJson(provision.getPermissions()));
                break;
            case "out_udid":
                LOG.info(Utils.GSON.toJson(provision.getDebugInfo()));
                break;
            case "out_bundleName":
                LOG.info(Utils.GSON.toJson(bundleInfo.getBundleName()));
                break;
            case "out_certification":
                LOG.info(Utils.GSON.toJson(bundleInfo.getDistCert()));
                break;
            // out_all logs four values in this order: debug info, bundle name, development
            // certificate and distribution certificate; permissions are not included.
            case "out_all":
                LOG.info(Utils.GSON.toJson(provision.getDebugInfo()));
                LOG.info(Utils.GSON.toJson(bundleInfo.getBundleName()));
                LOG.info(Utils.GSON.toJson(bundleInfo.getDevCert()));
                LOG.info(Utils.GSON.toJson(bundleInfo.getDistCert()));
                break;
            case "out_baseAppInfo":
                LOG.info(Utils.GSON.toJson(provision.getBaseAppInfo()));
                break;
            case "out_acls":
                LOG.info(Utils.GSON.toJson(provision.getAccessControlList()));
                break;
            // Reached by the plain "out" option, which logs the complete verification result.
            default:
                LOG.info(Utils.GSON.toJson(result));
                break;
        }
    }

    /**
     * Collects options, builds provision content and signs it; certificate and IO failures are
     * wrapped in SignatureException so main reports them like any other signing error.
     */
    private static void sign(String[] params) throws OptionsParser.OptionsException, ParameterException,
            SignatureException, SignerConfigException, ProvisionFormatException {
        Optional<SignInfo> signInfoOpt = getSignInfo(params);
        // Empty is returned only when help was requested, so asking for sign help prints the page
        // and then still raises this exception.
        if (!signInfoOpt.isPresent()) {
            throw new SignatureException("Failed to get sign info. ");
        }
        SignInfo signInfo = signInfoOpt.get();
        try {
            // Content is built entirely before any signer config is loaded, so bad input fails
            // without touching the signer.
            byte[] provisionContent = getProvisionContent(signInfo.input, signInfo.inputType, signInfo.signType);
            sign(signInfo.config, signInfo.output, signInfo.signType, signInfo.signerParams, provisionContent);
        } catch (CertificateException e) {
            throw new SignatureException("Failed to generate provision content certificate: " + e.getMessage());
        } catch (IOException e) {
            throw new SignatureException("Failed to handle input or output file: " + e.getMessage());
        }
    }

    /**
     * Fills a SignInfo from the sign options and validates it once every option is read, so
     * options may appear in any order.
     */
    private static Optional<SignInfo> getSignInfo(String[] params) throws ParameterException,
            OptionsParser.OptionsException {
        // Credentials are gathered in their own SignerParams and attached to SignInfo only after
        // the loop.
        SignerParams signerParams = new SignerParams();
        String optionName;
        OptionsParser optionsParser = new OptionsParser(params);
        SignInfo signInfo = new SignInfo();
        // Get sign commandline arguments.
        while ((optionName = optionsParser.nextOption().orElse(null)) != null) {
            String optionOriginalForm = optionsParser.getOptionOriginalForm();
            // Any option name not matched here throws with the form the user typed, as reported by
            // the parser.
            switch (optionName) {
                case "help":
                case "h":
                    printUsage(HELP_PAGE_SIGN);
                    return Optional.empty();
                case "out":
                    signInfo.output = new File(optionsParser.getRequiredValue("Output signed provision file name"));
                    break;
                case "in":
                    signInfo.input = new File(optionsParser.getRequiredValue("Input content file name"));
                    break;
                case "inputType":
                    signInfo.inputType = optionsParser.getRequiredValue("Provision input type");
                    break;
                case "signType":
                    signInfo.signType = optionsParser.getRequiredValue("Provision sign type");
                    break;
                case "config":
                    signInfo.config = new File(optionsParser.getRequiredValue("Config file name"));
                    break;
                case "username":
                    signerParams.setUserName(optionsParser.getRequiredValue("W3 domain account"));
                    break;
                case "password":
                    signerParams.setPassword(optionsParser.getRequiredValue("W3 domain password"));
                    break;
                default:
                    throw new ParameterException("Unsupported option: " + optionOriginalForm + ". See --help for supported options.");
            }
        }
        signInfo.signerParams = signerParams;
        // Runs after all options are consumed, so a missing required value is reported only once
        // parsing has finished.
        signInfo.enforceValid();
        return Optional.of(signInfo);
    }

    /**
     * Picks the signer config entry for signType, builds a signer from it and the credentials, and
     * generates the signed provision using the Base64-decoded root certificate and provider from
     * that entry. A ProvisionVerifyException from generation is reported as a self-verify failure.
     */
    private static void sign(File config, File output, String signType, SignerParams signerParams, byte[] provisionContent)
            throws SignatureException, ProvisionFormatException, SignerConfigException {
        try {
            SignerConfig signerConfig = MultipleSignerConfigs.getSpecificConfig(config, signType);
            ProvisionSigner signer = new ProvisionSigner.Builder().setConfig(signerConfig).setParams(signerParams).build();
            byte[] signedProvision = new SignedProvisionGenerator()
                .setContent(provisionContent)
                .setProvisionSigner(signer)
                .generateInner(true, Utils.generateCertificate(Base64.getDecoder().decode(signerConfig.getRootCert())),
                        signerConfig.getP7Provider());
            // The output file is written only after generation succeeds, so a failed signing
            // leaves no output file behind.
            Utils.outputFile(signedProvision, output);
        } catch (IOException e) {
            throw new SignatureException("Failed to handle input or output file: " + e.getMessage());
        } catch (ProvisionVerifyException e) {
            throw new SignatureException("Failed to self verify provision: " + e.getMessage());
        } catch (CertificateException e) {
            throw new SignatureException("Failed to generate provision content certificate: " + e.getMessage());
        } catch (ProvisionGenerationException e) {
            throw new SignatureException("Failed to generate encode provision: " + e.getMessage());
        }
    }

    /**
     * The file is read before inputType is examined, so an unreadable input fails with IOException
     * even when the type is unknown; inputType is non-null here because enforceValid checked it.
     */
    private static byte[] getProvisionContent(File input, String inputType, String signType)
            throws CertificateException, ProvisionFormatException, IOException {
        byte[] bytes = Utils.readFile(input);
        switch (inputType) {
            case ProvisionInput.INPUT_TYPE_RAW_PROVISION:
                // Raw provisions are parsed, validated and re-serialized, so the content that gets
                // signed is the JSON serialization of the parsed object rather than the input
                // bytes.
                Provision provision = Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Provision.class);
                Provision.enforceValid(provision);
                return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
            case ProvisionInput.INPUT_TYPE_APP_GALLERY_INPUT:
                return getProvisionContentAppGallery(bytes, signType);
            case ProvisionInput.INPUT_TYPE_PKI_INTERNAL_INPUT:
                return getProvisionContentPkiInternal(bytes, signType);
            default:
                // Unknown input types throw an unchecked exception, which main's catch does not
                // list.
                throw new IllegalArgumentException("Unknown input type: " + inputType);
        }
    }

    /**
     * The internal input supports three sign types (debug, release and development), while the app
     * gallery path accepts only debug and release.
     */
    private static byte[] getProvisionContentPkiInternal(byte[] bytes, String signType) throws CertificateException, ProvisionFormatException {
        switch (signType) {
            case MultipleSignerConfigs.SIGN_TYPE_DEBUG:
                return getInternalDebugProvisionContent(bytes);
            case MultipleSignerConfigs.SIGN_TYPE_RELEASE:
                return getInternalReleaseProvisionContent(bytes);
            case MultipleSignerConfigs.SIGN_TYPE_DEVELOPMENT:
                return getInternalDevelopmentProvisionContent(bytes);
            default:
                throw new ProvisionFormatException("Not support sign type: " + signType);
        }
    }

    /**
     * Builds release content from the JSON input; certificate fields are strings that are UTF-8
     * encoded and then parsed as certificates. Validity starts at the current time and lasts 730
     * days, that is 730 × 86,400,000 = 63,072,000,000 ms.
     */
    private static byte[] getInternalReleaseProvisionContent(byte[] bytes) throws CertificateException, ProvisionFormatException {
        ProvisionInput.PkiInternalReleaseInput provisionInput =
                Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ProvisionInput.PkiInternalReleaseInput.class);
        return new InternalReleaseProvisionContentGenerator()
            .setDistributionType(provisionInput.getAppDistType())
            .setBundleName(provisionInput.getBundleName())
            .setDeveloperId(provisionInput.getDeveloperId())
            .setDistributionCertificate(Utils.generateCertificate(provisionInput.getDistCert().getBytes(StandardCharsets.UTF_8)))
            .setPackageName(provisionInput.getPackageName())
            .setPackageCert(provisionInput.getPackageCert())
            .setAbilityPrivilegeLevel(provisionInput.getAbilityPrivilegeLevel())
            .setAllowedAccessControlList(provisionInput.getAllowedAccessControlList())
            .setDataGroupIds(provisionInput.getDataGroupIds())
            .setAppIdentifier(provisionInput.getAppIdentifier())
            .setRestrictedPermissions(provisionInput.getRestrictedPermissions())
            .setRestrictedCapabilities(provisionInput.getRestrictedCapabilities())
            .setAppPrivilegeCapabilities(provisionInput.getAppPrivilegeCapabilities())
            .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
            .setAppServicesCapabilities(provisionInput.getAppServicesCapabilities())
            .generate();
    }

    /**
     * Debug content adds the device UDID list and a development certificate on top of the release
     * fields, with the same 730-day validity from now.
     */
    private static byte[] getInternalDebugProvisionContent(byte[] bytes) throws CertificateException, ProvisionFormatException {
        ProvisionInput.PkiInternalDebugInput provisionInput =
                Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ProvisionInput.PkiInternalDebugInput.class);
        return new InternalDebugProvisionContentGenerator()
            .setUdidOfDevices(provisionInput.getUdidOfDevices())
            .setDevelopmentCertificate(Utils.generateCertificate(provisionInput.getDevCert().getBytes(StandardCharsets.UTF_8)))
            .setBundleName(provisionInput.getBundleName())
            .setDeveloperId(provisionInput.getDeveloperId())
            .setDistributionCertificate(Utils.generateCertificate(provisionInput.getDistCert().getBytes(StandardCharsets.UTF_8)))
            .setPackageName(provisionInput.getPackageName())
            .setPackageCert(provisionInput.getPackageCert())
            .setAbilityPrivilegeLevel(provisionInput.getAbilityPrivilegeLevel())
            .setAllowedAccessControlList(provisionInput.getAllowedAccessControlList())
            .setDataGroupIds(provisionInput.getDataGroupIds())
            .setAppIdentifier(provisionInput.getAppIdentifier())
            .setAppPrivilegeCapabilities(provisionInput.getAppPrivilegeCapabilities())
            .setRestrictedPermissions(provisionInput.getRestrictedPermissions())
            .setRestrictedCapabilities(provisionInput.getRestrictedCapabilities())
            .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
            .setAppServicesCapabilities(provisionInput.getAppServicesCapabilities())
            .generate();
    }

    /**
     * Development content is read with the same input class as release and uses only the
     * distribution certificate, with no development certificate and no UDID list.
     */
    private static byte[] getInternalDevelopmentProvisionContent(byte[] bytes) throws CertificateException, ProvisionFormatException {
        ProvisionInput.PkiInternalReleaseInput provisionInput =
                Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ProvisionInput.PkiInternalReleaseInput.class);
        return new InternalDevelopmentProvisionContentGenerator()
            .setDistributionType(provisionInput.getAppDistType())
            .setBundleName(provisionInput.getBundleName())
            .setDeveloperId(provisionInput.getDeveloperId())
            .setPackageName(provisionInput.getPackageName())
            .setPackageCert(provisionInput.getPackageCert())
            .setAbilityPrivilegeLevel(provisionInput.getAbilityPrivilegeLevel())
            .setAllowedAccessControlList(provisionInput.getAllowedAccessControlList())
            .setRestrictedPermissions(provisionInput.getRestrictedPermissions())
            .setRestrictedCapabilities(provisionInput.getRestrictedCapabilities())
            .setDataGroupIds(provisionInput.getDataGroupIds())
            .setAppIdentifier(provisionInput.getAppIdentifier())
            .setAppPrivilegeCapabilities(provisionInput.getAppPrivilegeCapabilities())
            .setDistributionCertificate(Utils.generateCertificate(provisionInput.getDistCert().getBytes(StandardCharsets.UTF_8)))
            .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
            .setAppServicesCapabilities(provisionInput.getAppServicesCapabilities())
            .generate();
    }

    /**
     * Routes app gallery input by sign type; any other value, including development, is rejected
     * with ProvisionFormatException.
     */
    private static byte[] getProvisionContentAppGallery(byte[] bytes, String signType)
            throws CertificateException, ProvisionFormatException {
        switch (signType) {
            case MultipleSignerConfigs.SIGN_TYPE_DEBUG:
                return getAppGalleryDebugProvisionContent(bytes);
            case MultipleSignerConfigs.SIGN_TYPE_RELEASE:
                return getAppGalleryReleaseProvisionContent(bytes);
            default:
                throw new ProvisionFormatException("Not support sign type: " + signType);
        }
    }

    /**
     * App gallery debug content carries UDIDs plus both development and distribution certificates,
     * valid 730 days from now.
     */
    private static byte[] getAppGalleryDebugProvisionContent(byte[] bytes) throws CertificateException, ProvisionFormatException {
        ProvisionInput.AppGalleryDebugInput provisionInput =
                Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ProvisionInput.AppGalleryDebugInput.class);
        return new AppGalleryDebugProvisionContentGenerator()
            .setUdidOfDevices(provisionInput.getUdidOfDevices())
            .setDevelopmentCertificate(Utils.generateCertificate(provisionInput.getDevCert().getBytes(StandardCharsets.UTF_8)))
            .setBundleName(provisionInput.getBundleName())
            .setDeveloperId(provisionInput.getDeveloperId())
            .setDistributionCertificate(Utils.generateCertificate(provisionInput.getDistCert().getBytes(StandardCharsets.UTF_8)))
            .setPackageName(provisionInput.getPackageName())
            .setPackageCert(provisionInput.getPackageCert())
            .setAbilityPrivilegeLevel(provisionInput.getAbilityPrivilegeLevel())
            .setAllowedAccessControlList(provisionInput.getAllowedAccessControlList())
            .setDataGroupIds(provisionInput.getDataGroupIds())
            .setAppIdentifier(provisionInput.getAppIdentifier())
            .setRestrictedPermissions(provisionInput.getRestrictedPermissions())
            .setRestrictedCapabilities(provisionInput.getRestrictedCapabilities())
            .setAppPrivilegeCapabilities(provisionInput.getAppPrivilegeCapabilities())
            .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
            .setAppServicesCapabilities(provisionInput.getAppServicesCapabilities())
            .generate();
    }

    /**
     * App gallery release content carries the distribution certificate only, valid 730 days from
     * now.
     */
    private static byte[] getAppGalleryReleaseProvisionContent(byte[] bytes) throws CertificateException, ProvisionFormatException {
        ProvisionInput.AppGalleryReleaseInput provisionInput =
                Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ProvisionInput.AppGalleryReleaseInput.class);
        return new AppGalleryReleaseProvisionContentGenerator()
            .setBundleName(provisionInput.getBundleName())
            .setDeveloperId(provisionInput.getDeveloperId())
            .setDistributionCertificate(Utils.generateCertificate(provisionInput.getDistCert().getBytes(StandardCharsets.UTF_8)))
            .setPackageName(provisionInput.getPackageName())
            .setPackageCert(provisionInput.getPackageCert())
            .setAbilityPrivilegeLevel(provisionInput.getAbilityPrivilegeLevel())
            .setAllowedAccessControlList(provisionInput.getAllowedAccessControlList())
            .setDataGroupIds(provisionInput.getDataGroupIds())
            .setAppIdentifier(provisionInput.getAppIdentifier())
            .setRestrictedPermissions(provisionInput.getRestrictedPermissions())
            .setRestrictedCapabilities(provisionInput.getRestrictedCapabilities())
            .setAppPrivilegeCapabilities(provisionInput.getAppPrivilegeCapabilities())
            .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
            .setAppServicesCapabilities(provisionInput.getAppServicesCapabilities())
            .generate();
    }

    /**
     * Streams a classpath text page to the logger one line at a time. A missing resource makes
     * requireNonNull throw NullPointerException before any reader exists, while a read error
     * becomes the unchecked ReadResourceException, which main does not catch.
     */
    private static void printUsage(String page) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Objects.requireNonNull(
                ProvisionSignerTool.class.getClassLoader().getResourceAsStream(page)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                LOG.info(line);
            }
        } catch (IOException e) {
            throw new ReadResourceException("Failed to read " + page + " resource.");
        }
    }

    /**
     * Mutable holder that getSignInfo fills option by option; signerParams is set only after
     * parsing, just before enforceValid.
     */
    private static class SignInfo {
        private File input;
        private File output;
        private File config;
        private String inputType;
        private String signType;
        private SignerParams signerParams;

        /**
         * Checks credentials first, then input, input type, sign type and output, throwing on the
         * first one missing; config is not among the checked fields.
         */
        private void enforceValid() throws ParameterException {
            if (signerParams.isEmpty()) {
                throw new ParameterException("Username & password is required!");
            }
            if (input == null) {
                throw new ParameterException("Input file is required!");
            }
            if (inputType == null) {
                throw new ParameterException("Input type is required!");
            }
            if (signType == null) {
                throw new ParameterException("Sign type is required!");
            }
            if (output == null) {
                throw new ParameterException("Output file is required!");
            }
        }
    }

    /**
     * Private checked exception for bad command-line usage; main catches it and prints its stack
     * trace.
     */
    private static class ParameterException extends Exception {

        private static final long serialVersionUID = 1L;

        ParameterException(String message) {
            super(message);
        }
    }
}
