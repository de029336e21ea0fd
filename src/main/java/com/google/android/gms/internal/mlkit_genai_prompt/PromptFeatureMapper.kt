/*
 * Maps a generation config and a feature type to a numeric feature id, and gives access to the app
 * context held by PromptModelClient.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

import com.google.mlkit.genai.prompt.GenerationConfig

import kotlin.NoWhenBranchMatchedException

object PromptFeatureMapper {

  fun getAppContext(featureMapper: PromptFeatureMapper): Context {
    // The stored value is cast, so anything other than a Context there throws.
    return PromptModelClient.appContext.value as Context
  }

  // Feature id by release stage (0, 1), model preference (1, 2) and feature type position.
  fun getFeatureId(options: GenerationConfig, featureType: FeatureType): Int {
    val modelConfig = options.modelConfig
    return when (modelConfig.releaseStage) {
      // Release stage 0 maps ordinals 0 to 4 and throws NoWhenBranchMatchedException for any other
      // ordinal.
      0 -> when (modelConfig.preference) {
        1 -> when (featureType.ordinal) {
          0 -> 645
          1 -> 649
          2 -> 650
          3 -> 651
          4 -> 655
          else -> throw NoWhenBranchMatchedException()
        }
        2 -> when (featureType.ordinal) {
          0 -> 636
          1 -> 643
          2 -> 644
          3 -> 648
          4 -> 654
          else -> throw NoWhenBranchMatchedException()
        }
        else -> -1
      }
      // Release stage 1 maps only ordinals 0 and 3. Other ordinals, preferences or stages return
      // -1.
      1 -> when (modelConfig.preference) {
        1 -> when (featureType.ordinal) {
          0 -> 646
          3 -> 653
          else -> -1
        }
        2 -> when (featureType.ordinal) {
          0 -> 647
          3 -> 652
          else -> -1
        }
        else -> -1
      }
      else -> -1
    }
  }
}
