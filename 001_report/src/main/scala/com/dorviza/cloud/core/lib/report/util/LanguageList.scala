package com.dorviza.cloud.core.lib.report.util

import java.io.{IOException, InputStream}

import com.dorviza.cloud.core.lib.report.model.localization.Language
import org.slf4j.{Logger, LoggerFactory}
import spray.json._

import scala.collection.mutable
import scala.io.Source

/**
 * Caches each language's translation map the first time that language is requested, so each
 * translation file is read once per instance.
 */
class LanguageList {

  val log: Logger = LoggerFactory.getLogger(classOf[LanguageList])
  private val wordMap: mutable.Map[Language, Map[String, String]] = mutable.Map.empty

  @throws[IOException]
  def get(language: Language, word: String): String = {
    try {
      if (!wordMap.contains(language)) {
        wordMap.update(language, loadMap(language))
      }
      // A word missing from the file makes this lookup throw; it is logged and rethrown like any
      // load failure.
      wordMap(language)(word)
    } catch {
      case t: Throwable =>
        log.error(t.getMessage)
        throw t
    }
  }

  /**
    * Reads translation data from json files on classpath for language given in first argument
    *
    * @param lang language to load
    * @throws spray.json.JsonParser.ParsingException if json file is invalid
    * @return initialized translation map for given language
    */
  @throws[IOException]
  private def loadMap(lang: Language): Map[String, String] = {
    try {
      val is: InputStream = getClass.getResourceAsStream(s"/translations/${lang.value}/translations_pdfreport.json")
      addJsonToMap(is)
    } catch {
      case e: Throwable =>
        throw e
    }
  }

  /**
    * Builds a translation map from the string fields of the json in the InputStream
    *
    * @param is InputStream with valid json inside
    * @throws spray.json.JsonParser.ParsingException if json file is invalid
    */
  private def addJsonToMap(is: InputStream): Map[String, String] = {
    val source = Source.fromInputStream(is)
    // Closing the source closes the resource stream too.
    val jsonString = try source.getLines().mkString finally source.close()
    // Only string-valued fields are kept. Fields with numbers, objects or other non-string values
    // are dropped.
    jsonString.parseJson.asJsObject.fields.collect {
      case (key: String, value: JsString) => (key, value.value)
    }
  }

}
