/*
 * Holds the latest application manager model, which starts empty until setModel replaces it.
 */
package com.jetbrains.toolbox

public class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
  private var myModel: ApplicationManagerModel = ApplicationManagerModel(emptyList(), emptyList())

  override fun getModel(): ApplicationManagerModel {
    return myModel
  }

  /**
   * Replaces the whole model; readers get whichever instance was set last.
   */
  fun setModel(model: ApplicationManagerModel) {
    myModel = model
  }
}
