package com.huawei.provision.lib.parametertools;

import java.util.Optional;

/**
 * Command line options parser: options start with - or --, and a value follows its option.
 *
 */
public class OptionsParser {
    private final String[] params;

    private int index;

    private String optionOriginalForm;

    public OptionsParser(String[] params) {
        this.params = params.clone();
    }

    /**
     * Get next option's name, without its leading - or --.
     *
     * @return option name, or empty when the arguments end.
     * @throws OptionsException if the next argument is no option.
     */
    public Optional<String> nextOption() throws OptionsException {
        if (index >= params.length) {
            return Optional.empty();
        }
        final String param = params[index++];
        if (!param.startsWith("-")) {
            throw new OptionsException("Unexpected parameter: " + param + ", an option starting with - is expected");
        }
        optionOriginalForm = param;
        return Optional.of(param.startsWith("--") ? param.substring(2) : param.substring(1));
    }

    /**
     * Get the last option as typed.
     *
     * @return last option with its leading - or --.
     */
    public String getOptionOriginalForm() {
        return optionOriginalForm;
    }

    /**
     * Take next argument as the value of the last option.
     *
     * @param description description of the value.
     * @return value.
     * @throws OptionsException if no argument is left.
     */
    public String getRequiredValue(String description) throws OptionsException {
        if (index >= params.length) {
            throw new OptionsException(description + " is required after " + optionOriginalForm);
        }
        return params[index++];
    }

    /**
     * Options parsing exception.
     */
    public static class OptionsException extends Exception {
        private static final long serialVersionUID = 1L;

        public OptionsException(String message) {
            super(message);
        }
    }
}
