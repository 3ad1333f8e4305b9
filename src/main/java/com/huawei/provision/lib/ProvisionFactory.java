package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionGenerationException;
import com.huawei.provision.lib.exception.ProvisionVerifyException;

/**
 * Provision verifier and generator factory.
 */
public class ProvisionFactory {
    /**
     * Sun security provider, dependent on java platform.
     *
     * @deprecated use #PROVIDER_BC instead.
     */
    @Deprecated
    public static final String PROVIDER_SUN = "SUN";
    /**
     * BC(BouncyCastle) security provider, dependent on BC library.
     */
    public static final String PROVIDER_BC = "BC";

    /**
     * Get generator with specific provider name.
     *
     * @param providerName Name of provider, contains #PROVIDER_SUN, PROVIDER_BC.
     * @return Concrete instance of provision generator.
     * @throws ProvisionGenerationException If failed to get provision generator.
     */
    public static IProvisionGenerator getProvisionGenerator(final String providerName)
            throws ProvisionGenerationException {
        // Both provider names return the BouncyCastle generator, so the deprecated SUN name works
        // only as an alias. A null name throws NullPointerException from the String switch. Any
        // other name is rejected.
        switch (providerName) {
            case PROVIDER_SUN:
            case PROVIDER_BC:
                return new ProvisionGeneratorBcImpl();
            default:
                throw new ProvisionGenerationException("Not support generator provider: " + providerName);
        }
    }

    /**
     * Get verifier with specific provider name.
     *
     * @param providerName Name of provider, contains #PROVIDER_SUN, PROVIDER_BC.
     * @return Concrete instance of provision verifier.
     * @throws ProvisionVerifyException If failed to get provision verifier.
     */
    public static IProvisionVerifier getProvisionVerifier(final String providerName) throws ProvisionVerifyException {
        // Same mapping as for generators: either accepted name gives the BouncyCastle verifier.
        switch (providerName) {
            case PROVIDER_SUN:
            case PROVIDER_BC:
                return new ProvisionVerifierBcImpl();
            default:
                throw new ProvisionVerifyException("Not support verifier provider: " + providerName);
        }
    }
}
