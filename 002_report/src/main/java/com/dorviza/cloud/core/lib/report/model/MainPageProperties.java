package com.dorviza.cloud.core.lib.report.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Rows shown on the main page, plus extra values looked up by key.
 */
public class MainPageProperties {
    public List<MainPageEntry> fieldMap;
    public Map<String, String> otherValues;

    public MainPageProperties(String name,
                              long size,
                              long created,
                              long modified,
                              String linkToDetailsPage,
                              int versionOfDocument,
                              String site,
                              String id,
                              String folder,
                              String assetId,
                              String email) {
        // Rows keep this list order. The bracketed values are literal tokens, not constructor
        // arguments.
        fieldMap = new ArrayList<>();
        fieldMap.add(new MainPageEntry("name", name, true, 3));
        fieldMap.add(new MainPageEntry("folder", folder, false, 3));
        fieldMap.add(new MainPageEntry("site", site, false, 3));
        // The "id" row shows assetId, while the id argument goes into otherValues as "repoId".
        fieldMap.add(new MainPageEntry("id", assetId, false, 1));
        fieldMap.add(new MainPageEntry("number_of_annotations", "[number_of_annotations]", false, 1));
        // Timestamps and size are stored as decimal strings of the long values.
        fieldMap.add(new MainPageEntry("created", String.valueOf(created), false, 1));
        fieldMap.add(new MainPageEntry("size", String.valueOf(size), false, 1));
        fieldMap.add(new MainPageEntry("modified", String.valueOf(modified), false, 1));
        fieldMap.add(new MainPageEntry("version", "[version]", false, 1));
        fieldMap.add(new MainPageEntry("downloaded", "[downloaded]", false, 1));
        fieldMap.add(new MainPageEntry("downloaded_by", "[email]", false, 1));
        fieldMap.add(new MainPageEntry("approval_status", "[approval_status]", false, 3));

        otherValues = new HashMap<>();
        otherValues.put("linkToDetailsPage", linkToDetailsPage);
        // A null email leaves the key absent. addMail, by contrast, stores whatever it is given,
        // null included.
        if (email != null) {
            otherValues.put("email", email);
        }
        otherValues.put("repoId", id);
        otherValues.put("lastVersionOfDocument",String.valueOf(versionOfDocument));
    }

    /**
     * Rejects a list that has neither a "name" nor a "document" row, because getName depends on
     * one of them. A null list throws NullPointerException.
     */
    public MainPageProperties(List<MainPageEntry> fieldMap, Map<String, String> otherValues) {
        if (!fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals("name")).findFirst().isPresent() &&
                !fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals("document")).findFirst().isPresent()) {
            throw new IllegalArgumentException("The fieldMap must contain a name or document entry.");
        }
        this.fieldMap = fieldMap;
        this.otherValues = otherValues;
    }

    /**
     * Prefers the "name" row and falls back to "document". fieldMap is public, so if both rows are
     * removed later, get() throws NoSuchElementException.
     */
    public String getName() {
        Optional<MainPageEntry> name = fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals("name")).findFirst();

        if (name.isPresent()) {
            return name.get().value;
        } else {
            return fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals("document")).findFirst().get().value;
        }
    }

    public String getLinkToDetailsPage() {
        return otherValues.get("linkToDetailsPage");
    }

    public void addMail(String mail) {
        otherValues.put("email", mail);
    }
}
