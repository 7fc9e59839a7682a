/*
 * Marks whether a stage comes before, at, or after the current approval stage.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

trait StagePhase

object StagePhase {

  object PreviousStage extends StagePhase

  object CurrentStage extends StagePhase

  object FutureStage extends StagePhase

}
