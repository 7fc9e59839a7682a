/*
 * Record of a font check result. identifiedFontName is a plain String rather than an Optional, so
 * getIdentifiedValue maps null to an empty string itself.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.font;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Optional;

public record FontCheckAttribute(
    String identifiedFontName,
    String title,
    String description,
    String annotationsText,
    Optional<BoundingBox> boundingBox,
    Optional<String> errorText
) implements CheckAttribute {

    /**
     * Only boundingBox and errorText get empty Optionals when null; every other component keeps
     * the value passed in.
     */
    public FontCheckAttribute {
        boundingBox = boundingBox != null ? boundingBox : Optional.empty();
        errorText = errorText != null ? errorText : Optional.empty();
    }

    @Override
    public String getIdentifiedLabelKey() {
        return "identified-font";
    }

    @Override
    public String getIdentifiedValue() {
        return identifiedFontName != null ? identifiedFontName : "";
    }

}
