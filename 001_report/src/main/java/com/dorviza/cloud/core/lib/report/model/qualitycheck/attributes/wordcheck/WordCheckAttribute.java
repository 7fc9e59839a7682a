/*
 * Record of a word check result. The constructor replaces every null Optional component with an
 * empty one, and getIdentifiedValue returns the identified text or an empty string.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.wordcheck;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Optional;

public record WordCheckAttribute(
        Optional<String> identifiedText,
        String title,
        String description,
        String annotationsText,
        Optional<BoundingBox> boundingBox,
        Optional<String> errorText
) implements CheckAttribute {

    /**
     * Defaulting here lets getIdentifiedValue call orElse without a null check. The three String
     * components are stored as given.
     */
    public WordCheckAttribute {
        identifiedText = identifiedText != null ? identifiedText : Optional.empty();
        boundingBox = boundingBox != null ? boundingBox : Optional.empty();
        errorText = errorText != null ? errorText : Optional.empty();
    }

    @Override
    public String getIdentifiedLabelKey() {
        return "identified-text";
    }

    @Override
    public String getIdentifiedValue() {
        return identifiedText.orElse("");
    }

}
