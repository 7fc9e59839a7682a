/*
 * Turns translation keys into localized strings with an English fallback, and renders dates in a
 * LocalizationInfo's time zone, locale and optional pattern. getString looks up the lower-cased
 * key in the requested language, retries in English on any failure, and rethrows only if English
 * fails too. Both date methods first resolve the time zone, raising a TimeZoneException with
 * status 400 for an unknown id. They then use the custom pattern when one is given, falling back
 * to the locale's LONG date and SHORT time format if that pattern is invalid. Without a pattern,
 * getGlobalDateString uses fixed yyyy-MM-dd HH:mm:ss, while getDateString uses the locale format
 * plus a zone abbreviation.
 */
package com.dorviza.cloud.core.lib.report.util

import java.text.{DateFormat, SimpleDateFormat}
import java.time.ZoneId
import java.util.function.BiFunction
import java.util.{Date, TimeZone}

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import org.slf4j.{Logger, LoggerFactory}

class TimeZoneException(message: String, statusCode: Int = 400) extends StatusCodeException(message, statusCode)

object TranslationHelper {

  val log: Logger = LoggerFactory.getLogger(TranslationHelper.getClass)
  val languagesList = new LanguageList()

  val globalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

  /**
   * Exposes getString to Java callers as a BiFunction taking (key, lang), the reverse of
   * getString's own (lang, key) argument order.
   */
  val javaTranslator: BiFunction[String, Language, String] = (key, lang) => getString(lang, key)

  def getString(lang: Language, str: String): String = {
    // Keys are lower-cased before lookup, so "Title" and "TITLE" hit the same entry; the original
    // casing appears only in the warning.
    val key = str.toLowerCase()
    try {
      languagesList.get(lang, key)
    } catch {
      case _: Throwable =>
        log.warn(s"The string $str was not available in language ${lang.value}")
        try {
          languagesList.get(Language.en, key)
        } catch {
          case t: Throwable =>
            log.error(t.getMessage)
            throw t
        }
    }
  }

  def getGlobalDateString(date: Date, localizationInfo: LocalizationInfo): String = {
    val timezone = try {
      // With ZoneId.SHORT_IDS, three-letter ids such as "EST" resolve through Java's short-id map,
      // alongside region ids like "Europe/Paris".
      TimeZone.getTimeZone(ZoneId.of(localizationInfo.timezone, ZoneId.SHORT_IDS))
    } catch {
      case t: Throwable =>
        log.error(t.getMessage, t)
        throw new TimeZoneException(s"Unknown timezone: ${localizationInfo.timezone}")
    }
    val df = Option(localizationInfo.dateFormat) match {
      case Some(format) =>
        try {
          new SimpleDateFormat(format, localizationInfo.language.locale)
        } catch {
          case t: Throwable =>
            log.error("There was an error with the dateformatting {}", List(t.getMessage, t): _*)
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, localizationInfo.language.locale)
        }
      // Without a custom pattern, a copy of the fixed pattern yyyy-MM-dd HH:mm:ss is used for
      // every locale, so concurrent calls never share one formatter's time zone.
      case None => globalFormat.clone().asInstanceOf[SimpleDateFormat]
    }
    df.setTimeZone(timezone)
    df.format(date)
  }

  def getDateString(date: Date, localizationInfo: LocalizationInfo): String = {
    val timezone = try {
      TimeZone.getTimeZone(ZoneId.of(localizationInfo.timezone, ZoneId.SHORT_IDS))
    } catch {
      case t: Throwable =>
        log.error(t.getMessage, t)
        throw new TimeZoneException(s"Unknown timezone: ${localizationInfo.timezone}")
    }
    val df = Option(localizationInfo.dateFormat) match {
      case Some(format) =>
        try {
          new SimpleDateFormat(format, localizationInfo.language.locale)
        } catch {
          case t: Throwable =>
            log.error("There was an error with the dateformatting {}", List(t.getMessage, t): _*)
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, localizationInfo.language.locale)
        }
      case None => DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, localizationInfo.language.locale)
    }

    df.setTimeZone(timezone)
    Option(localizationInfo.dateFormat) match {
      case Some(_) =>
        df.format(date)
      case None =>
        // Append the time zone, which the default format leaves out
        val tzFormat = new SimpleDateFormat(" zzz")
        tzFormat.setTimeZone(timezone)
        // For example, with zone "Europe/Paris" the result ends in " CET" in winter and " CEST" in
        // summer, because the zone name follows the formatted date.
        df.format(date) + tzFormat.format(date)
    }
  }

}
