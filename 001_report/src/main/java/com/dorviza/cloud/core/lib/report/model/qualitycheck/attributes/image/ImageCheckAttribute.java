/*
 * Record of an image check result that carries optional raw image bytes. The constructor copies
 * the byte array it receives, and getIdentifiedValue always returns an empty string.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.image;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Optional;

public record ImageCheckAttribute(
        Optional<byte[]> identifiedImage,
        String title,
        String description,
        String annotationsText,
        Optional<BoundingBox> boundingBox,
        Optional<String> errorText
) implements CheckAttribute {

    public ImageCheckAttribute {
        // Cloning keeps later changes the caller makes to its array from reaching this record. If
        // the Optional holds a null array, map yields an empty Optional.
        identifiedImage = identifiedImage != null
                ? identifiedImage.map(bytes -> bytes != null ? bytes.clone() : null)
                : Optional.empty();
        boundingBox = boundingBox != null ? boundingBox : Optional.empty();
        errorText = errorText != null ? errorText : Optional.empty();
    }

    @Override
    public String getIdentifiedLabelKey() {
        return "identified-image";
    }

    @Override
    public String getIdentifiedValue() {
        return "";
    }

}
