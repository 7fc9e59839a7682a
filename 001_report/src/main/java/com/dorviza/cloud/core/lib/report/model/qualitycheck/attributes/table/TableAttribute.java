/*
 * Record of a table check result whose identified value is the optional row text, with an empty
 * string as the fallback.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.table;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Optional;

public record TableAttribute(
        Optional<String> identifiedRow,
        String title,
        String description,
        String annotationsText,
        Optional<BoundingBox> boundingBox,
        Optional<String> errorText
) implements CheckAttribute {

    /**
     * Only boundingBox and errorText are replaced with empty Optionals when null; identifiedRow is
     * stored exactly as passed.
     */
    public TableAttribute {
        boundingBox = boundingBox != null ? boundingBox : Optional.empty();
        errorText = errorText != null ? errorText : Optional.empty();
    }

    @Override
    public String getIdentifiedLabelKey() {
        return "identified-row";
    }

    @Override
    public String getIdentifiedValue() {
        // Yields the row text, or an empty string when the Optional is empty.
        return identifiedRow.orElse("");
    }
}
