/*
 * Fits the report thumbnail into the free area of a PDF page between a given top coordinate and a
 * logo band above the bottom margin, keeps its aspect ratio, and draws it centred through the
 * caller's content stream.
 */
package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.InitialPDFProperties
import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.{PDPage, PDPageContentStream}

object MainPageDrawer {

  val startOffsetFromAbove = 50
  val offsetFromBelow = 20
}

class MainPageDrawer(fontPack: FontPack, localizationInfo: LocalizationInfo) {
  val lang = localizationInfo.language

  def addThumbnail(initProps: InitialPDFProperties, mainPage: PDPage, topY: Double, contents: PDPageContentStream) {
    val margin = 40
    val pageWidthInPoints = mainPage.getMediaBox.getWidth - 2 * margin
    val pageHeightInPoints = topY - DrawingUtils.LOGO_HEIGHT - 2 * margin

    val horizontalScaleFactor: Double = pageWidthInPoints / initProps.properties.imageWidth
    val verticalScaleFactor: Double = pageHeightInPoints / initProps.properties.imageHeight

    // The smaller factor keeps the image inside both limits: a box 515 points wide and 300 high,
    // with a 1030 by 400 image, gives 0.5 and 0.75, so 0.5 is used.
    val scaleFactor = Math.min(horizontalScaleFactor, verticalScaleFactor)
    val imageWidth = initProps.properties.imageWidth * scaleFactor
    val imageHeight = initProps.properties.imageHeight * scaleFactor

    val startX = (mainPage.getMediaBox.getWidth - imageWidth) / 2
    // Half of the unused box height, so the image sits centred between topY minus the margin and
    // the logo height plus the margin.
    val verticalPadding = (topY - DrawingUtils.LOGO_HEIGHT - 2 * margin - imageHeight) / 2
    val startY = topY - margin - imageHeight - verticalPadding

    val imageRect = new PDRectangle(startX.toFloat, startY.toFloat, imageWidth.toFloat, imageHeight.toFloat)
    contents.drawImage(initProps.thumbnail, imageRect.getLowerLeftX, imageRect.getLowerLeftY, imageRect.getWidth, imageRect.getHeight)
  }

}
