/*
 * Record of a barcode check result. The compact constructor turns each null Optional component
 * into an empty one, so the accessors and getIdentifiedValue can call Optional methods without
 * null checks.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.barcode;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Optional;

public record BarcodeCheckAttribute(
        Optional<BarcodeType> identifiedBarcodeType,
        Optional<String> identifiedValue,
        String title,
        String description,
        String annotationsText,
        Optional<BoundingBox> boundingBox,
        Optional<String> errorText
) implements CheckAttribute {

    /**
     * Only the four Optional components are defaulted here; title, description and annotationsText
     * are kept as passed, including null.
     */
    public BarcodeCheckAttribute {
        identifiedBarcodeType = identifiedBarcodeType != null ? identifiedBarcodeType : Optional.empty();
        identifiedValue = identifiedValue != null ? identifiedValue : Optional.empty();
        boundingBox = boundingBox != null ? boundingBox : Optional.empty();
        errorText = errorText != null ? errorText : Optional.empty();
    }

    @Override
    public String getIdentifiedLabelKey() {
        return "identified-barcode";
    }

    @Override
    public String getIdentifiedValue() {
        // Returns an empty string when no value was identified. identifiedBarcodeType does not
        // affect this value.
        return identifiedValue.orElse("");
    }

}
