package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

/**
 * Manages the enumeration of Visual Studio 2017+ instances.
 */
object VisualStudio2017 {

  /**
   * Enumerate the Visual Studio 2017 or newer instances installed on this machine.
   * @return A list of instances installed.
   */
  fun enumerateInstances(): List<VisualStudio2017Instance> =
    try {
      ArrayList<VisualStudio2017Instance>().also { list ->
        NativeInteropWin32.enumerateVisualStudio2017PlusInstances { id, name, version, location ->
          list.add(
            VisualStudio2017Instance(
              instanceId = id,
              displayName = name.trim(),
              version = version,
              installPath = location
            )
          )
        }
      }
    } catch (e: Throwable) {
      Logger.warn(e, "Cannot list Visual Studio instances")
      emptyList()
    }
}
