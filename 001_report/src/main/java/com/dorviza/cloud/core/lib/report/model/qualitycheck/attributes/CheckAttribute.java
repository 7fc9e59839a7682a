/*
 * Contract shared by the check attribute records: display texts, an optional bounding box and
 * error text, and a label key paired with an identified value.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes;

import java.util.Optional;

public interface CheckAttribute {

    String title();

    String description();

    String annotationsText();

    Optional<BoundingBox> boundingBox();

    Optional<String> errorText();

    String getIdentifiedLabelKey();

    String getIdentifiedValue();

}
