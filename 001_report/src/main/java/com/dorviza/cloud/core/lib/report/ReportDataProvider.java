package com.dorviza.cloud.core.lib.report;

import com.dorviza.cloud.core.lib.report.model.MainPageProperties;
import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo;
import com.dorviza.cloud.core.lib.report.model.annotation.Annotation;
import com.dorviza.cloud.core.lib.report.model.annotation.BaseAnnotation;
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState;
import com.dorviza.cloud.core.lib.report.model.localization.Language;
import com.dorviza.cloud.core.lib.report.model.qualitycheck.QualityCheckReport;
import com.dorviza.cloud.core.lib.report.model.viewerrequests.RenderPreviewRequest;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Most methods return a CompletableFuture, so lookups can run concurrently. Only getIdentifier and
 * getRequesterMail answer synchronously. closeResources returns nothing the library could wait on.
 */
public interface ReportDataProvider {

    /**
     * Returns the identifier of the file in the form of the objectType followed
     * by the object id. E.g.: {@code VersionInfo.type.17495}
     *
     * @return The identifier of the file for which the report will be
     *         generated
     */
    String getIdentifier();

    /**
     * Obtain the language of the user that generated the report. The retrieved language will be used
     * to generate a localized text for this user.
     */
    CompletableFuture<Language> getUserLanguage();

    /**
     * For a list of page groups, return the thumbnails for those groups. It can return one thumbnail for
     * a page group
     *
     * @param pageGroups       contains a list of all the page groups. Each page group contains a list of all the pages
     *                         in that group. When rendering the page group, you can also render the annotations for the
     *                         pages in that group
     * @param versionId        id of the currently reported version
     * @param alignInfo        the align info of the reported version
     * @return the thumbnails of the page groups. A key of the map contains the begin-page of the page group
     *
     */
    CompletableFuture<Map<Integer, byte[]>> getThumbnails(Map<Integer, List<Annotation>> pageGroups, int versionId, AlignInfo alignInfo);

    /**
     * Opens an {@link InputStream} for the file that is to be reported.
     *
     * @param version the version whose content is wanted
     * @return {@link InputStream} for the file.
     */
    CompletableFuture<InputStream> getContent(int version);

    /**
     * For thumbnails which are not in the page group, but still need to be rendered.
     * Currently this is for a viewerRequest on an unselected page.
     *
     * @param version     The version whose thumbnail is wanted
     * @param viewerRequests The uris per version returned by {@link #getThumbnailUris(List)}.
     */
    CompletableFuture<byte[]> getThumbnailFromURI(int version, Map<Integer, String> viewerRequests);

    /**
     * Returns the uri's of the thumbnails of the given versions
     *
     * @param versions the versions in the report
     */
    CompletableFuture<Map<Integer, String>> getThumbnailUris(List<Integer> versions);

    /**
     * The logo should be between 200x200 and 240x240 pixels. You should return
     * it in a form of a byte array.
     * <p>
     * Do not worry about the logo placement. That part is taken care of in the report generation library.
     *
     * @return the '<em>byte array</em>' of logo picture to be included in the report. <code>null</code> if no logo
     * should be used in the report.
     */
    CompletableFuture<byte[]> getDefaultLogo();

    /**
     * Override this method, if you want to define your own report footer text. Default value is
     * <p>
     * Page %s of %s - Generated %s - Report Release %s
     * <p>
     * This String is internationalized and contains internationalization parameters. So  when overriding this Strings,
     * you will need to provide all internationalization parameters.
     * There are 4 parameters that will be passed to String.format(String, ...).
     * The first two %s can be used to identify the current page and number of pages. The third %s can be used for the
     * generation date.
     * And the last %s can be used to specify your organization Name and/or the report release version.
     * <p>
     * You may decide to use all parameters or not, it's up to you. But don't forget the other % symbols.
     *
     * @return the footer text to be used, null will use default footer text.
     */
    CompletableFuture<String> getFooterText();

    /**
     * If you wish to override the website link in the footer of the main page of the report (the link behind the
     * report release number), you can override this method and return your custom link as a String.
     * If this method is overridden, {@link #getFooterText()} MUST also be overridden
     *
     * @return String representation of the custom link.
     */
    CompletableFuture<String> getFooterLink();

    /**
     * Return a list of all the versions that have versalite content
     *
     * @return a list of all the versions that have versalite content
     */
    CompletableFuture<List<Integer>> getVersionsWithContent();

    /**
     * Returns the approvalStates associated with this version and its subpages
     */
    CompletableFuture<ApprovalState> getApprovalReportInformation(int versionId);

    /**
     * Returns the main page fields associated with the current version
     */
    CompletableFuture<MainPageProperties> getMainPageProperties(int versionId);

    /**
     * When this method gets called, this means that new thumbnail pages are available.
     *
     * @param versions The versions whose thumbnails were missing.
     */
    CompletableFuture<Void> updateThumbnails(List<Integer> versions);

    /**
     * This is called before the annotations are added to the report/markup
     */
    CompletableFuture<List<BaseAnnotation>> getAnnotations(int version, PDDocument document);

    /**
     * Returns the mail of the user who made the request
     *
     * @return The mail of the user who made this request
     */
    String getRequesterMail();

    /**
     * Returns the AlignInfo for the requested version
     *
     * @return AlignInfo
     */
    CompletableFuture<AlignInfo> getAlignInfo(int version);

    /**
     * Returns the main thumbnail (at the bottom of the report or the thumbnail details of an approval state)
     *
     * @param version the version whose thumbnail is wanted
     */
    CompletableFuture<byte[]> getMainThumbnail(AlignInfo info, int version);

    /**
     * given a list of requests (the id is the pdf anotation id that needs to be stamped in the report) get a thumbnail containing the annotations. This call is a batch call and needs to be processed in parrallel.
     *
     * @param requests map on ids indicating which annotation needs to be rendered in the thumbnail.
     * @param version  the version for which the requests were made
     * @return map, with as key the unique is of the pdf annotation. The bytes are the thumbnail in jpeg format
     */
    CompletableFuture<Map<Long, byte[]>> getRenderPreviewRequests(Map<Integer, List<RenderPreviewRequest>> requests, int version);

    /**
     * Returns the {@link QualityCheckReport} for the requested version
     *
     * @return QualityCheckReport
     */
    CompletableFuture<QualityCheckReport> getQualityCheckReport(int version, AlignInfo alignInfo);

    /**
     * Contains the closing code for closing non-closable resources.
     */
    void closeResources();
}
