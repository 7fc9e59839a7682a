/*
 * Tests the annotation report part by building a TestProvider with chosen align info, thumbnail
 * and annotations, rendering it through report, and reading back the PDFBox document's pages,
 * text, images and content-stream operators. The tests also check the zoom-in requests the
 * provider recorded. Cases cover the overview-plus-table layout, number boxes kept clear of the
 * logo, right-to-left paragraphs, zoom-in ids and viewports, and CAD cut-outs taken from an SVG
 * thumbnail. Further cases cover multi-dimensional files, filtering, and the margin and ratio
 * rules for cut-outs, which are checked directly on AnnotationsUtil, BoundingBoxUtil and
 * ReportManagerUtils.
 */
package com.dorviza.cloud.core.lib.report

import java.nio.charset.StandardCharsets
import java.{util => ju}

import com.dorviza.cloud.core.lib.report.ReportPart.{AnnotationReportPart, MainPagePart}
import com.dorviza.cloud.core.lib.report.TestProvider._
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.aligninfo._
import com.dorviza.cloud.core.lib.report.model.annotation.{AnnotationFilterInfo => FilterInfo, _}
import com.dorviza.cloud.core.lib.report.util.{AnnotationsUtil, BoundingBoxUtil, MessageNumberingUtil}
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripperByArea
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.collection.immutable.Seq

class AnnotationReportTest {

  /**
   * One main annotation per shape across pages 1 and 2, plus a reply, a review and a linked square
   * on a1. The texts carry asterisk markup, HTML, newlines and CJK characters. The version is
   * ignored, so every version gets the same list.
   */
  private def allShapes(version: Int): Seq[BaseAnnotation] = Seq(
    mainAnnotation("a1", "1", 1, "square", Array(20.0, 20.0, 60.0, 50.0), "A *bold* remark on the square that is long enough to be wrapped inside its column of the annotation table\nSecond line of the remark"),
    mainAnnotation("a2", "2", 1, "circle", Array(70.0, 40.0, 100.0, 70.0), "<html><body><p>Circle with <strong>HTML</strong> text</p></body></html>", user = "bob"),
    mainAnnotation("a3", "3", 1, "text", Array(50.0, 70.0), "Note here\n中文 note"),
    mainAnnotation("a4", "4", 1, "highlight", Array(10.0, 5.0, 80.0, 15.0), "Highlighted"),
    mainAnnotation("a5", "5", 2, "line", Array(Array(10.0, 10.0), Array(90.0, 60.0)), "A line"),
    mainAnnotation("a6", "6", 2, "arrow", Array(Array(90.0, 10.0), Array(40.0, 60.0)), "An arrow"),
    mainAnnotation("a7", "7", 2, "ink", Array(Array(10.0, 70.0), Array(30.0, 80.0), Array(50.0, 65.0)), "Freehand"),
    reply("r1", "1A", "a1", 1, "A reply to the square"),
    review("s1", "a1", 1, ReviewState.accepted),
    linked("l1", "8", "a1", 1, "square", Array(85.0, 75.0, 105.0, 80.0)))

  /**
   * Takes a 0-based page index. It keeps only image XObjects named directly in the page's
   * resources; forms and what they hold are not searched.
   */
  private def images(doc: PDDocument, page: Int): Seq[PDImageXObject] = {
    val resources = doc.getPage(page).getResources
    resources.getXObjectNames.asScala.map(resources.getXObject).collect { case i: PDImageXObject => i }.toList
  }

  @Test
  def annotationPartListsEveryPageWithOverviewAndTable(): Unit = {
    val box = ju.Arrays.asList[java.lang.Double](0.0, 0.0, 40.0, 30.0)
    // A 40 x 30 mm box, given as the same rectangle for box and trim, in one PageBoxList spanning
    // indexes 0 to 1.
    val twoPages = new GraphicAlignInfo(ju.Arrays.asList(new PageBoxList(0, 1, box, box)), new FileType("pdf", "graphic"))
    val provider = new TestProvider(alignInfo = twoPages, annotations = allShapes)
    // The circle's zoom-in does not come back and keeps its placeholder.
    provider.renderAnswer = r => if (r.id == MessageNumberingUtil.messageNumberToUniqueViewNumber("2", 1)) None else Some(png(50, 40))
    val doc = report(provider, spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.portrait))))
    // Each of the two annotated pages gets an overview page followed by a table page, in the order
    // overview 1, table 1, overview 2, table 2.
    assertEquals(4, doc.getNumberOfPages)
    // Overview pages carry the page image and the numbered boxes.
    assertTrue(images(doc, 0).exists(_.getWidth == 400))
    // text takes 1-based page numbers, while images and getPage take 0-based indexes.
    assertTrue(Seq("1", "2", "3", "4").forall(TestProvider.text(doc, 1, 1).contains))
    val table1 = TestProvider.text(doc, 2, 2)
    // The asterisks around "bold" are gone, the review shows as "Accepted by ..." with its user,
    // and newlines and CJK text survive into the table.
    for (expected <- Seq("Annotations on page 1", "A bold remark", "Circle with HTML text", "Note here", "Highlighted",
      "A reply to the square", "Accepted by Carol", "\nSecond line of the remark", "Note here\n中文 note"))
      assertTrue(table1.contains(expected), s"missing '$expected' in:\n$table1")
    // The Unicode replacement character would appear if some character could not be shown.
    assertFalse(table1.contains("\uFFFD"))
    // Every saved graphics state is restored, on the overview page and in the zoom-ins.
    for (page <- 0 to 1) {
      val parser = new PDFStreamParser(doc.getPage(page))
      parser.parse()
      val operators = parser.getTokens.asScala.collect { case o: Operator => o.getName }
      // Every q (save graphics state) needs a matching Q (restore), or later drawing on the page
      // would inherit a changed state.
      assertEquals(operators.count(_ == "q"), operators.count(_ == "Q"))
    }
    // Page 4 is the table for page 2, where the ink annotation's text lands.
    assertTrue(TestProvider.text(doc, 4, 4).contains("Freehand"))
    // One zoom-in per annotation and linked annotation, all of page 1 and 2 in one call.
    assertEquals(Set(0, 1), provider.renderRequests.keySet.map(_.toInt))
    // Four main annotations plus the linked one make 5 requests on page 1. The reply and the
    // review get none.
    assertEquals(5, provider.renderRequests(0).size)
    // The table page holds the returned 50-pixel zoom-ins, while the circle's cell keeps the
    // placeholder, expected here as a 200 x 150 image.
    assertTrue(images(doc, 1).count(i => i.getWidth == 50) >= 4)
    assertTrue(images(doc, 1).exists(i => i.getWidth == 200 && i.getHeight == 150))
    assertEquals(OrientationType.portrait, orientation(doc, 1))
  }

  /**
   * A page counts as landscape only when wider than tall, so a square page counts as portrait.
   */
  private def orientation(doc: PDDocument, page: Int) =
    if (doc.getPage(page).getMediaBox.getWidth > doc.getPage(page).getMediaBox.getHeight) OrientationType.landscape else OrientationType.portrait

  @Test
  def numberBoxesStayClearOfTheLogo(): Unit = {
    // Ten small squares are stacked 8 units apart in one column at x 100 to 110, from y 8 up to a
    // top of 84, so their number boxes crowd one strip of the overview.
    val right = (1 to 10).map(i => mainAnnotation(s"a$i", s"$i", 1, "square", Array(100.0, i * 8.0, 110.0, i * 8.0 + 4), s"n$i"))
    val doc = report(new TestProvider(logo = png(220, 220), annotations = _ => right),
      spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, false, OrientationType.portrait))))
    val page = doc.getPage(0).getMediaBox
    val stripper = new PDFTextStripperByArea()
    // The logo's slot at the bottom right, in the stripper's top-down coordinates.
    stripper.addRegion("logo", new java.awt.geom.Rectangle2D.Float(page.getWidth - 178, page.getHeight - 84, 178, 84))
    stripper.extractRegions(doc.getPage(0))
    // An empty region means no number box text was drawn over the logo's slot.
    assertEquals("", stripper.getTextForRegion("logo").trim)
  }

  @Test
  def rightToLeftParagraphsAreRightAligned(): Unit = {
    val rtl = mainAnnotation("a1", "1", 1, "square", Array(10.0, 10.0, 20.0, 20.0), "<html><body><p dir=\"rtl\">Right side</p></body></html>")
    val doc = report(new TestProvider(annotations = _ => Seq(rtl)), spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, false, OrientationType.portrait))))
    val table = doc.getPage(1)
    val stripper = new PDFTextStripperByArea()
    // The region starts 80 points right of the page's middle, so it finds the words only if the
    // paragraph is pushed to the right.
    stripper.addRegion("right", new java.awt.geom.Rectangle2D.Float(table.getMediaBox.getWidth / 2 + 80, 0, 200, table.getMediaBox.getHeight))
    stripper.extractRegions(table)
    assertTrue(stripper.getTextForRegion("right").contains("Right side"))
  }

  @Test
  def everyMessageNumberGetsAZoomInOfItsOwn(): Unit = {
    // Two message numbers, one containing a letter, must map to two distinct view ids on the same
    // page.
    val provider = new TestProvider(annotations = _ => Seq("1z", "20").map(n => mainAnnotation(n, n, 1, "square", Array(10.0, 10.0, 20.0, 20.0), n)))
    report(provider, spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.portrait))))
    assertEquals(2, provider.renderRequests(0).asScala.map(_.id).distinct.size)
  }

  @Test
  def zoomInViewportIsMovedByTheViewerOffset(): Unit = {
    // An A4 box (210 x 297 mm) with the trim inset 10 mm on every side.
    val box = ju.Arrays.asList[java.lang.Double](0.0, 0.0, 210.0, 297.0)
    val trim = ju.Arrays.asList[java.lang.Double](10.0, 10.0, 200.0, 287.0)
    val graphic = new GraphicAlignInfo(ju.Arrays.asList(new PageBoxList(0, 0, box, trim)), new FileType("pdf", "graphic"))
    val provider = new TestProvider(alignInfo = graphic, thumbnail = png(300, 420),
      annotations = _ => Seq(mainAnnotation("a1", "1", 1, "square", Array(100.0, 100.0, 200.0, 150.0), "Square")))
    report(provider, spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.landscape))))
    val request = provider.renderRequests(0).get(0)
    // One point is 25.4 / 72 = 0.3528 mm, so the 10 mm trim inset is about 28.35 points.
    val offset = 10 / 0.35277777777777775
    // The square is 100 x 50 points. A fifth of each side is added on each side, giving 80..220
    // across and 90..160 up, and each value is then shifted by the trim offset.
    val expected = Seq(80 + offset, 90 + offset, 220 + offset, 160 + offset)
    expected.zip(request.viewPort.asScala).foreach { case (e, v) => assertEquals(e, v.doubleValue, 1e-6) }
    // The 140 x 70 viewport has a 2:1 ratio, so its larger side gets 500 pixels and the window is
    // 500 x 250.
    assertEquals(ju.Arrays.asList(500, 250), request.window)
  }

  @Test
  def cadZoomInsAreCutOutOfTheSvgThumbnail(): Unit = {
    val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 400 300" width="400" height="300"><rect x="50" y="50" width="300" height="200" fill="#88aacc"/></svg>"""
    // The CAD extent is given as 0, 0, 400, 300, the same size as the SVG's viewBox.
    val cad = new CadAlignInfo(0, 400, null, 0, "mm", ju.Arrays.asList[java.lang.Double](0.0, 0.0, 400.0, 300.0), 300, new FileType("dxf", "cad"))
    val provider = new TestProvider(alignInfo = cad, thumbnail = svg.getBytes(StandardCharsets.UTF_8),
      annotations = _ => Seq(mainAnnotation("a1", "1", 1, "square", Array(100.0, 100.0, 400.0, 200.0), "Cad square")))
    // The main page, one overview and one table make 3 pages.
    val doc = report(provider, spec(Seq(MainPagePart(true), AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.landscape))))
    assertEquals(3, doc.getNumberOfPages)
    // CAD cut-outs come from the SVG thumbnail itself, so the provider is never asked to render.
    assertTrue(provider.renderRequests.isEmpty)
    // The cut-out is 300 x 100 points plus margins: 500 pixels wide at a 3:1 ratio.
    val cutOut = images(doc, 2).find(_.getWidth == 500).get
    // The 300 x 100 box grows to 420 x 140 with its margins, a 3:1 ratio, so a 500-pixel width
    // gives about 166.7 pixels of height, within one pixel.
    assertEquals(500.0 / 3, cutOut.getHeight.toDouble, 1.0)
    assertEquals(OrientationType.landscape, orientation(doc, 2))
  }

  @Test
  def multiDimensionalFilesGetTablesWithoutOverviewOrZoomIns(): Unit = {
    // For a multi-dimensional file, only the annotation table is made: no overview page, no images
    // and no render requests, even for the linked annotation.
    val provider = new TestProvider(alignInfo = new MultiDimensionalAlignInfo(new FileType("dae", "cad")),
      annotations = _ => Seq(mainAnnotation("a1", "1", 1, "square", Array(1.0, 1.0, 5.0, 5.0), "In 3D"),
        linked("l1", "2", "a1", 1, "square", Array(6.0, 6.0, 9.0, 9.0))))
    val doc = report(provider, spec(Seq(AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.portrait))))
    assertEquals(1, doc.getNumberOfPages)
    assertTrue(TestProvider.text(doc).contains("In 3D"))
    assertTrue(provider.renderRequests.isEmpty)
    assertTrue(images(doc, 0).isEmpty)
  }

  @Test
  def filterDecidesWhichAnnotationsAppearAndTheMainPageCountFollows(): Unit = {
    // a1 has an accepted review, a2 is by a different user, and a3 carries the tag Internal. All
    // three share one box.
    def annotations: Seq[BaseAnnotation] = Seq(
      mainAnnotation("a1", "1", 1, "square", Array(1.0, 1.0, 5.0, 5.0), "one"),
      mainAnnotation("a2", "2", 1, "square", Array(1.0, 1.0, 5.0, 5.0), "two", user = "bob"),
      mainAnnotation("a3", "3", 1, "square", Array(1.0, 1.0, 5.0, 5.0), "three", tags = Set("Internal")),
      review("s1", "a1", 1, ReviewState.accepted))
    // Returns the names of the main annotations that pass the filter, across all pages.
    def passing(filter: FilterInfo) = AnnotationsUtil.makeFilteredAnnotationsPerPage(annotations, filter).map(_._2.name).toSet
    def filter(states: StateFilterType, state: Seq[ReviewState], users: StateFilterType, user: Seq[String], tags: Set[String] = Set.empty) =
      new FilterInfo(states, new ju.ArrayList(state.asJava), users, new ju.ArrayList(user.asJava), new ju.HashSet(tags.asJava))
    import StateFilterType._
    // Only a1 has an accepted review, so requiring that state keeps a1 alone, and excluding it
    // keeps the other two.
    assertEquals(Set("a1"), passing(filter(must_contain, Seq(ReviewState.accepted), may_not_contain, Nil)))
    assertEquals(Set("a2", "a3"), passing(filter(may_not_contain, Seq(ReviewState.accepted), may_not_contain, Nil)))
    // Requiring the reviewing user keeps only a1, the annotation that user reviewed.
    assertEquals(Set("a1"), passing(filter(may_not_contain, Nil, must_contain, Seq("carol"))))
    assertEquals(Set("a1", "a3"), passing(filter(may_not_contain, Nil, may_not_contain, Seq("bob"))))
    // A null user filter disables user matching. A tag on a3 keeps only a3, while a tag none of
    // them has keeps the untagged a1 and a2 and leaves out a3.
    assertEquals(Set("a3"), passing(filter(may_not_contain, Nil, null, Nil, Set("Internal"))))
    assertEquals(Set("a1", "a2"), passing(filter(may_not_contain, Nil, null, Nil, Set("External"))))

    val byBob = filter(may_not_contain, Nil, must_contain, Seq("bob"))
    val doc = report(new TestProvider(annotations = _ => annotations), spec(Seq(MainPagePart(true), AnnotationReportPart(byBob, false, OrientationType.portrait))))
    // With a filter in effect, the main page shows the count of passing annotations marked
    // "(filtered)".
    assertTrue(TestProvider.text(doc, 1, 1).contains("1 (filtered)"))
    assertTrue(TestProvider.text(doc).contains("two"))
    assertFalse(TestProvider.text(doc).contains("three"))
  }

  @Test
  def cutOutsKeepAMarginAndALimitedRatio(): Unit = {
    val note = mainAnnotation("n", "1", 1, "text", Array(50.0, 60.0), "note")
    val m = com.dorviza.cloud.core.lib.report.annotation.Annotation.noteMargin
    // A note's box is its point widened by noteMargin in each direction.
    assertEquals(((50 - m, 60 - m), (50 + m, 60 + m)), AnnotationsUtil.getBoundingBoxCoordinates(note))
    // A wide box gets a fifth of its size on each side; a side below 10 counts as 10.
    assertEquals(((-20.0, 6.0), (120.0, 34.0)), BoundingBoxUtil.addMargin((0.0, 10.0), (100.0, 30.0)))
    assertEquals(((-2.0, -2.0), (2.0, 2.0)), BoundingBoxUtil.addMargin((0.0, 0.0), (0.0, 0.0)))
    // A very tall box is widened so the cut-out stays within the table's height-to-width limit.
    val ((x1, _), (x2, _)) = BoundingBoxUtil.addMargin((0.0, 0.0), (10.0, 1000.0))
    val ((_, y1), (_, y2)) = BoundingBoxUtil.addMargin((0.0, 0.0), (10.0, 1000.0))
    assertEquals(com.dorviza.cloud.core.lib.report.tablemakers.AnnotationCellDrawer.maxHeightWidthRatioForLongImages, (y2 - y1) / (x2 - x1), 1e-9)
    // For a 400 x 800 box, the larger side gets the 500 pixels and the other keeps the ratio: 250
    // x 500.
    assertEquals(ju.Arrays.asList(250, 500), ReportManagerUtils.getImageDimensions(scala.collection.immutable.Seq(0.0, 0.0, 400.0, 800.0), 500))
  }
}
