/*
 * Tests ViewerTextOutputProtocol, which reads viewer JSON into the AlignInfo subclass chosen by
 * mediatype, and tests CadAlignInfo.addFileType. The read helper casts the converted
 * ViewerTextOutput to the type the test expects, so reading the wrong subclass fails with
 * ClassCastException.
 */
package com.dorviza.cloud.core.lib.report.thumbnailtools

import com.dorviza.cloud.core.lib.report.model.aligninfo._
import com.dorviza.cloud.core.lib.report.thumbnailtools.ViewerTextOutputProtocol._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.collection.JavaConverters._

class ViewerTextOutputProtocolTest {

  private def read[T](json: String) = json.parseJson.convertTo[ViewerTextOutput].asInstanceOf[T]
  /**
   * A CAD output whose viewbox (0, 0, 254, 127) comes back as its trim box.
   */
  private val cadJson = """{"aligninfo":{"mediatype":"cad","dimensions":{"area":1,"hsize":2,"plotbox":[0,0,1,1],"rulelength":3,"unit":"mm","viewbox":[0,0,254,127],"vsize":4}}}"""

  @Test
  def alignInfoIsReadByItsMediaType(): Unit = {
    // A null aligninfo reads as UnviewableAlignInfo.
    assertTrue(read[AlignInfo]("""{"aligninfo":null}""").isInstanceOf[UnviewableAlignInfo])
    val image = read[ImageAlignInfo]("""{"aligninfo":{"mediatype":"image","dimensions":{"columns":400,"rows":300,"xresolution":10,"yresolution":20,"digitalFilm":true}}}""")
    // The image trim box is columns over xresolution by rows over yresolution, from the origin:
    // 400 / 10 = 40 and 300 / 20 = 15.
    assertEquals((true, List(0.0, 0.0, 40.0, 15.0)), (image.isDigitalFilm, image.getTrimbox(0).asScala))
    val graphic = read[GraphicAlignInfo]("""{"aligninfo":{"mediatype":"graphic","pageboxes":[{"begin":0,"end":1,"mediabox":[0,0,600,800],"trimbox":[10,20,590,780]}]}}""")
    // Page 1 falls in the page box spanning pages 0 to 1, so it gets that box's trim box and media
    // box.
    assertEquals((List(10.0, 20.0, 590.0, 780.0), List(0.0, 0.0, 600.0, 800.0)), (graphic.getTrimbox(1).asScala, graphic.getMediabox(1).asScala))
    val cad = read[CadAlignInfo](cadJson)
    assertEquals((1.0, 2.0, 3.0, 4.0, List(0.0, 0.0, 254.0, 127.0)), (cad.area, cad.hsize, cad.rulelength, cad.vsize, cad.getTrimbox(0).asScala))
    // A cad media type with printableareas reads as multi-dimensional instead of CadAlignInfo.
    assertTrue(read[AlignInfo]("""{"aligninfo":{"mediatype":"cad","printableareas":[]}}""").isInstanceOf[MultiDimensionalAlignInfo])
    // Unknown media types keep their name in OtherAlignInfo.
    assertEquals("video", read[OtherAlignInfo]("""{"aligninfo":{"mediatype":"video"}}""").mediaType)
  }

  @Test
  def aStructural3DFileTypeTurnsCadIntoMultiDimensional(): Unit = {
    val cad = read[CadAlignInfo](cadJson)
    // A viewer output with a filetype is read as the file type alone, whatever else it holds.
    val threeD = read[FileType]("""{"filetype":"ifc","mediatype":"structural 3D","aligninfo":null}""")
    // A structural 3D file type yields a new multi-dimensional object carrying that file type, and
    // the CAD object's own fileType stays null.
    val multi = cad.addFileType(threeD)
    assertTrue(multi.isInstanceOf[MultiDimensionalAlignInfo])
    assertSame(threeD, multi.fileType)
    assertNull(cad.fileType)
    val dwg = new FileType("dwg", "cad")
    // Any other file type is set on the same object, and that object is returned.
    assertSame(cad, cad.addFileType(dwg))
    assertSame(dwg, cad.fileType)
  }
}
