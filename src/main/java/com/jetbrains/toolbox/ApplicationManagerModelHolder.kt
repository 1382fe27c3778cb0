/*
 * Exposes read access to the current application manager model.
 */
package com.jetbrains.toolbox

public interface ApplicationManagerModelHolder {
  fun getModel(): ApplicationManagerModel
}
