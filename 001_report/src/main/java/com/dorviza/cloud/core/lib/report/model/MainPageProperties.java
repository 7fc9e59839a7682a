package com.dorviza.cloud.core.lib.report.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A class to generate a list of the main page fields dynamically.
 * There is a constructor taking the file properties, or a constructor where you can specify
 * all the {@link MainPageEntry} for yourself.
 *
 */
public class MainPageProperties {

    /**
     * These fields are public and mutable. The name check runs only in the list constructor, so
     * later edits can drop the name unnoticed.
     */
    public List<MainPageEntry> fieldMap;
    public Map<String, String> otherValues;

    /**
     * Creates a new MainPageProperties object.
     *
     * @param name         the name of the file
     * @param size         the size of the file
     * @param created      the creation date of the file
     * @param modified     the modification date of the file
     * @param lastVersion  the id of the last version of the file
     * @param site         the site of the file
     * @param repositoryId the id of the repository the file is in
     * @param path         The path to the file from the site.
     * @param id           The unique id of the file
     * @param mail         The mail of the person generating the report
     */
    public MainPageProperties(String name, long size, long created, long modified, int lastVersion, String site, String repositoryId, String path, String id, String mail) {
        // Numeric arguments are stored unformatted, so a size of 2048 becomes "2048". Bracketed
        // values are fixed text, not taken from the arguments.
        fieldMap = new ArrayList<>();
        fieldMap.add(new MainPageEntry("name", name, true, true, 3));
        fieldMap.add(new MainPageEntry("folder", path, true, 3));
        fieldMap.add(new MainPageEntry("site", site, true, 3));
        fieldMap.add(new MainPageEntry("id", id, true, 1));
        fieldMap.add(new MainPageEntry("number_of_annotations", "[number_of_annotations]", true, 1));
        fieldMap.add(new MainPageEntry("created", String.valueOf(created), true, 1));
        fieldMap.add(new MainPageEntry("size", String.valueOf(size), true, 1));
        fieldMap.add(new MainPageEntry("modified", String.valueOf(modified), true, 1));
        fieldMap.add(new MainPageEntry("version", "[version]", true, 1));
        fieldMap.add(new MainPageEntry("downloaded", "[downloaded]", true, 1));
        fieldMap.add(new MainPageEntry("downloaded_by", "[email]", true, 1));
        fieldMap.add(new MainPageEntry("approval_status", "[approval_status]", true, 3));

        otherValues = new HashMap<>();
        // A null mail leaves email absent, whereas addMail stores whatever it is given.
        if (mail != null)
            otherValues.put("email", mail);
        // HashMap accepts null, so a null repositoryId is kept as a null value.
        otherValues.put("repoId", repositoryId);
        // keeps track of the last version of the document
        otherValues.put("lastVersionOfDocument", String.valueOf(lastVersion));
    }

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
     * The collections passed in are kept, not copied, so later changes by the caller show through.
     * Null arguments become empty collections.
     */
    public MainPageProperties(List<MainPageEntry> fieldMap, Map<String, String> otherValues) {
        if (fieldMap == null)
            fieldMap = new ArrayList<>();
        if (otherValues == null)
            otherValues = new HashMap<>();

        this.fieldMap = fieldMap;
        this.otherValues = otherValues;
        // This throws IllegalArgumentException when no name or document entry exists, so passing
        // two nulls always throws.
        getName(); // this method make sure there already is a name field in the fieldMap or otherValues
    }

    /**
     * Get the name of the file
     *
     * @return Filename
     */
    public String getName() {
        // Lookup order is fieldMap name, fieldMap document, otherValues name, otherValues
        // document. The first match wins, even when its value is null.
        Optional<MainPageEntry> entry = fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals(
                "name")).findFirst();
        if (entry.isPresent())
            return entry.get().value;
        Optional<MainPageEntry> documentEntry = fieldMap.stream().filter(mainPageEntry -> mainPageEntry.name.equals(
                "document")).findFirst();
        if (documentEntry.isPresent())
            return documentEntry.get().value;

        if (otherValues.containsKey("name"))
            return otherValues.get("name");
        if (otherValues.containsKey("document"))
            return otherValues.get("document");
        throw new IllegalArgumentException("The fieldMap or otherValues must contain a name or document entry.");
    }

    public String getLinkToDetailsPage() {
        return otherValues.get("linkToDetailsPage");
    }

    /**
     * Adds an email to the (not visible) {@code otherValues} field of the properties page.
     *
     * @param mail The mail address
     */
    public void addMail(String mail) {
        otherValues.put("email", mail);
    }

}
