/*
 * Builds the local feed item that represents a detected Visual Studio install, and reads the hive
 * and instance id back out of such an item. makeVisualStudioFeedItem stores the hive twice: as the
 * argument after "/rootSuffix" in the package arguments, and as the tail of the channel id built
 * by getChannel. getHive and getInstanceId recover those two values. All literal text comes from
 * the shared strings array by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

class VisualStudio {

  companion object {

    private val VS_APP_TYPE = "VisualStudio"

    private val strings = arrayOf(
      "  ",
      "VisualStudio",
      " (",
      " ",
      "Visual Studio",
      "Visual Studio ",
      "default",
      "hive",
      "instance",
      "Microsoft",
      "version",
      "location",
      ")",
      "Community",
      "Professional",
      "devenv.exe",
      "Enterprise",
      "VisualStudio",
      "default",
      "/rootSuffix",
      "/rootSuffix",
      "Preview",
      "Visual Studio "
    )

    fun makeVisualStudioFeedItem(
      devenvExePath: File,
      version: String,
      hive: String,
      instanceId: String?,
      presentableVersion: String
    ): LocalFeedItem {
      // A hive of "Exp" gives " (Exp)", and an empty hive gives "".
      val packageVersionSuffix = if (hive.isEmpty()) "" else "${strings[2]}$hive${strings[12]}"

      // The hive follows the "/rootSuffix" flag, which is the pair getHive searches for.
      val platformArguments = if (hive.isNotEmpty()) listOf(strings[20], hive) else emptyList()
      val applicationType = applicationTypeForVersion(version)

      val itemVersion = "$presentableVersion$packageVersionSuffix"

      val feedItem = RemoteFeedItem(
        build = presentableVersion,
        displayVersion = itemVersion,
        iconUrl = getIconUrlFromExe(devenvExePath),
        vendor = strings[9],
        `package` = ApplicationPackage(
          platform = RemoteOs.Windows,
          type = ApplicationPackageType.Copy,
          size = 0,
          url = "",
          executablePath = strings[15],
          arguments = platformArguments
        ),
        productCode = applicationType,
        channelStatus = ApplicationQuality.default,
        majorVersion = ApplicationMajorVersion.MAX,
        fullVersion = version,
        buildVersion = version
      )

      // With no hive, presentableVersion "2019" gives "Visual Studio 2019". With hive "Exp",
      // double spaces in the version become single ones and " (Exp)" is appended.
      val displayName = if (packageVersionSuffix.isEmpty()) {
        "${strings[22]}$presentableVersion"
      }
      else {
        "${strings[5]}${presentableVersion.replace(strings[0], strings[3])}$packageVersionSuffix"
      }

      return LocalFeedItem.detectedApplication(
        feedItem = feedItem,
        location = devenvExePath.parent,
        channel = getChannel(hive, instanceId),
        localVersion = null,
        displayName = displayName
      )
    }

    fun getInstanceId(feedItem: LocalFeedItem): String? {
      val hiveFromFeedItem = getHive(feedItem)
      // A channel id equal to the hive, or to "default", means no instance id was stored.
      // Otherwise the hive is stripped, so "abcExp" with hive "Exp" yields "abc".
      return if ((feedItem.channel.channelId != hiveFromFeedItem) && (feedItem.channel.channelId != strings[18]))
        feedItem.channel.channelId.removeSuffix(hiveFromFeedItem)
      else null
    }

    fun getHive(feedItem: LocalFeedItem): String {
      val arguments = feedItem.feedItem.`package`.arguments

      // Returns "" when the flag is missing or is the last argument.
      val index = arguments.indexOf(strings[19])
      if (index != -1 && index < arguments.size - 1) {
        return arguments[index+1]
      }

      return ""
    }

    /**
     * Matches the "VisualStudio" prefix that applicationTypeForVersion puts before the version.
     */
    fun isVisualStudioApplicationType(applicationType: String) =
      applicationType.startsWith(strings[17])

    private fun applicationTypeForVersion(vsVersion: String) =
      ("${strings[1]}$vsVersion")

    fun getChannel(hive: String, instanceId: String?) = LocalChannel(
      channelId = (instanceId?.let { id -> "$id$hive" } ?: hive.ifEmpty { strings[6] }),
      applicationType = strings[17],
      channelDirectory = File(""),
      isDetected = true,
      isLocalConfigOverride = false
    )
  }
}
