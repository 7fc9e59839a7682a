package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.barcode;

import java.util.Optional;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

public enum BarcodeType {

    UPC_A("UPC-A"),
    UPC_E("UPC-E"),
    EAN_8("EAN-8"),
    EAN_13("EAN-13"),
    CODE_128("Code128"),
    ITF("ITF"),
    ITF_14("ITF-14"),
    ITF_16("ITF-16"),
    QR_CODE("QRCode"),
    MICRO_QR_CODE("MicroQRCode"),
    DATA_MATRIX("DataMatrix");

    private final String type;

    BarcodeType(String type) {this.type = type;}

    public String getType() {
        return type;
    }

    /**
     * Case-insensitive parse of a constant name or display type. Null or empty input gives empty.
     * "ean 13", "Ean13" and "EAN-13" all give EAN_13.
     */
    public static Optional<BarcodeType> fromString(String input) {
        if (StringUtils.isEmpty(input)) {
            return Optional.empty();
        }

        final var normalizedInput = normalizeInput(input);

        // valueOf throws on no match rather than returning null. The catch then compares display
        // types, so "QRCode" still matches even though it normalizes to QRCODE.
        try {
            return Optional.ofNullable(BarcodeType.valueOf(normalizedInput));
        } catch (final IllegalArgumentException e) {
            // Whitespace-only input ends here, trims to empty and matches nothing.
            final var trimmedInput = StringUtils.trim(input);

            for (final BarcodeType type : BarcodeType.values()) {
                if (StringUtils.equalsIgnoreCase(type.getType(), trimmedInput)) {
                    return Optional.of(type);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Normalize input such that it can be parsed by Java's {@link BarcodeType#valueOf(String)}
     * method:
     * <ol>
     *     <li>An underscore is inserted between a letter directly followed by a digit and
     *     between a digit directly followed by a letter.</li>
     *     <li>Each whitespace character and each dash character ('-') is replaced by a single
     *     underscore.</li>
     *     <li>All characters are upper cased.</li>
     * </ol>
     * @param input The input to be transformed
     * @return Transformed input representing one of the values of the Java enum {@link BarcodeType}
     */
    private static String normalizeInput(final String input) {
        // Splitting letters from digits must come first, so "Code128" becomes CODE_128.
        String normalizedInput = RegExUtils.replaceAll(
            input,
            "(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])",
            "_"
        );
        // \s also covers tabs and newlines, so "ITF 14" becomes ITF_14.
        normalizedInput = RegExUtils.replaceAll(normalizedInput, "[\\s-]", "_");
        return StringUtils.upperCase(normalizedInput);
    }

}
