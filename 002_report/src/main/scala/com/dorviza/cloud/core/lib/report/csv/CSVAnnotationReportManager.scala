/*
 * Builds a CSV annotation report as a single string from an asynchronously supplied report data
 * provider. getReport resolves the caller's DTO into a spec, filling in defaults and the user's
 * language from the provider when needed. It then fetches and filters annotations for every
 * selected version in parallel. Finally it writes a localized header followed by one block of rows
 * per version. All futures run on the global execution context.
 */
package com.dorviza.cloud.core.lib.report.csv

import java.util
import java.util.concurrent.CompletableFuture

import akka.http.scaladsl.util.FastFuture
import com.dorviza.cloud.core.lib.report.model.annotation.{Annotation, AnnotationFilterInfo, ReviewState, StateFilterType}
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.util.AnnotationsUtil
import com.dorviza.cloud.core.lib.report.{ReportDataProvider, Versions}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.immutable.Seq
import scala.compat.java8.FutureConverters._
import scala.concurrent.{ExecutionContext, Future}

object CSVAnnotationReportManager {

  private val eskoLog = LoggerFactory.getLogger(this.getClass)

  /**
   * Each step waits on the previous Java future, so a failure anywhere (provider, language lookup,
   * bad filter name) fails the returned future instead of throwing.
   */
  def getReport(dataProvider: CompletableFuture[ReportDataProvider], dto: CSVAnnotationReportSpecDTO): Future[String] = {
    implicit val ec: ExecutionContext = ExecutionContext.global
    //TODO: get ExecutionContext in a cleaner way

    dataProvider.toScala.flatMap { provider =>
      provider.getVersionsWithContent.toScala.flatMap { availableVersions =>
        // Version identifiers arrive as Java values and are converted to Int so Versions can
        // compare them against the bounds.
        resolveCSVAnnotationReportSpecDTO(dto, availableVersions.asScala.to[Seq].map(_.toInt), provider).flatMap { spec =>
          val lang: Language = spec.localizationInfo.language
          val sb = new StringBuilder()

          // The header is appended before any rows are built, so it is always the first line, even
          // when no annotation matches.
          sb.append(AnnotationCSVEntry.getHeader(lang))
          // Future.sequence keeps the order of spec.versions, so rows come out grouped by version
          // in that order; each annotation may map to zero or more entries.
          Future.sequence(spec.versions.map(version => getAnnotationsSeq(version, spec.filterInfo, provider).map(_.flatMap(AnnotationCSVEntry.fromMainAnnotation(_, version, spec))))).map {
            entries => entries.flatten.foreach(entry => sb.append(entry.asString))
            eskoLog.info("Successfully generated a CSV Annotation report for {}", provider.getIdentifier())
            sb.toString()
          }
        }
      }
    }
  }

  private def resolveCSVAnnotationReportSpecDTO(dto: CSVAnnotationReportSpecDTO, availableVersions: Seq[Int], dataProvider: ReportDataProvider)(implicit ec: ExecutionContext): Future[CSVAnnotationReportSpec] = {
    import dto._

    // Missing fields get defaults: UTC for the timezone and "LAST" as the version selector.
    val timezone = dto.timezone.getOrElse("UTC")
    val versionType = Versions(input = version.getOrElse("LAST"), lowerBound = lowerBound, upperBound = upperBound, availableVersions = availableVersions)
    val languageFuture = language match {
      // An explicit language needs no lookup, so it is wrapped in an already-completed future.
      case Some(lang) => FastFuture.successful(Language.getInstance(lang))
      case None => dataProvider.getUserLanguage.toScala
    }

    // Java enum valueOf throws on an unknown name, so a bad filter string makes the returned
    // future fail. When no type is given, state filtering defaults to may_not_contain and the user
    // name type is left to AnnotationFilterInfo, which picks it from the values.
    val stateFilterType = dto.stateFilterType.map(x => StateFilterType.valueOf(x.toLowerCase)).getOrElse(StateFilterType.may_not_contain)
    val stateFilterValues = dto.stateFilterValues.getOrElse(List()).map(state => ReviewState.valueOf(state.toLowerCase)).toList
    val userNameFilterType = dto.usernameFilterType.map(x => StateFilterType.valueOf(x.toLowerCase)).orNull
    val userNameFilterValues = dto.usernameFilterValues.getOrElse(List()).toList
    // The filter lists are copied into new mutable Java collections; an absent tag set becomes an
    // empty set.
    val filterInfo = new AnnotationFilterInfo(stateFilterType, new util.ArrayList[ReviewState](stateFilterValues.asJava), userNameFilterType, new util.ArrayList[String](userNameFilterValues.asJava), new util.HashSet[String](tags.getOrElse(Set()).asJava))

    languageFuture.map {
      language => CSVAnnotationReportSpec(new LocalizationInfo(dateFormat.orNull, language, timezone), versionType, filterInfo)
    }
  }

  private def getAnnotationsSeq(version: Int, filterInfo: AnnotationFilterInfo, provider: ReportDataProvider)(implicit ec: ExecutionContext): Future[Seq[Annotation]] = {

    provider.getAnnotations(version, null).toScala.map {
      annotations =>
        // The filter util returns pairs, and only the second element of each is kept.
        val filteredAnnotations = AnnotationsUtil.makeFilteredAnnotationsPerPage(annotations.asScala.to[Seq], filterInfo).map(_._2)
        AnnotationsUtil.getRealAnnotations(Some(filteredAnnotations))
    }
  }
}
