package com.dorviza.cloud.core.lib.report;

import com.dorviza.cloud.core.lib.report.model.MainPageProperties;
import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo;
import com.dorviza.cloud.core.lib.report.model.annotation.Annotation;
import com.dorviza.cloud.core.lib.report.model.annotation.BaseAnnotation;
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState;
import com.dorviza.cloud.core.lib.report.model.localization.Language;
import com.dorviza.cloud.core.lib.report.model.viewerrequests.RenderPreviewRequest;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Asynchronous source of everything a report needs. Every call returns a CompletableFuture except
 * getIdentifier, getRequesterMail and closeResources, which answer or act at once.
 */
public interface ReportDataProvider {

    String getIdentifier();

    CompletableFuture<Language> getUserLanguage();

    /**
     * The request map is keyed by Integer with a list of annotations under each key. The result
     * maps those Integer keys to raw image bytes.
     */
    CompletableFuture<Map<Integer, byte[]>> getThumbnails(Map<Integer, List<Annotation>> allRequestedAnnotations,
                                                          int shrink,
                                                          AlignInfo alignInfo);

    CompletableFuture<InputStream> getContent(int page);

    CompletableFuture<byte[]> getThumbnailFromURI(int shrink, Map<Integer, String> versionsWithMimetypes);

    CompletableFuture<Map<Integer, String>> getThumbnailUris(List<Integer> versions);

    CompletableFuture<byte[]> getDefaultLogo();

    CompletableFuture<List<Integer>> getVersionsWithContent();

    CompletableFuture<ApprovalState> getApprovalReportInformation(int version);

    CompletableFuture<MainPageProperties> getMainPageProperties(int version);

    CompletableFuture<Void> updateThumbnails(List<Integer> versions);

    /**
     * Needs an already opened PDFBox document as well as the version.
     */
    CompletableFuture<List<BaseAnnotation>> getAnnotations(int version, PDDocument document);

    String getRequesterMail();

    CompletableFuture<AlignInfo> getAlignInfo(int version);

    CompletableFuture<byte[]> getMainThumbnail(AlignInfo alignInfo, int version);

    /**
     * The request map is keyed by Integer, but the result is keyed by Long, so callers must not
     * reuse one key type for both.
     */
    CompletableFuture<Map<Long, byte[]>> getRenderPreviewRequests(Map<Integer, List<RenderPreviewRequest>> renderPreviewRequestsByAnnotId,
                                                                  int version);
    void closeResources();
}
