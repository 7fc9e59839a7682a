/*
 * Bundles what PDFDocumentHelper.initializeVersionPart derives from a thumbnail and its alignment
 * data, so later drawing code can read the page, scale, fonts and sizes from one value.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.util.DrawingUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * realTrimbox holds four values in the order lower-left x, lower-left y, upper-right x,
 * upper-right y.
 */
case class InitialPDFProperties(
                                 doc: PDDocument,
                                 realTrimbox: Seq[Double],
                                 properties: Properties,
                                 mediabox: PDRectangle,
                                 thumbnail: PDImageXObject,
                                 drawingUtils: DrawingUtils,
                                 fontPack: FontPack,
                                 orientation: OrientationType)
