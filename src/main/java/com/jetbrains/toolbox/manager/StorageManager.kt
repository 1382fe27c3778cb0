/*
 * Current state is read through storage; subscribers attach to storageChanged.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.Storage

/** The app's persisted state; listeners get the old and the new value of each change. */
interface StorageManager {
  val storage: Storage
  val storageChanged: Slot<Pair<Storage, Storage>>
}
