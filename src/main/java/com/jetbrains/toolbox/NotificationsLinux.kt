/*
 * Sends desktop notifications and launcher badge and progress updates over the D-Bus session bus,
 * and never lets a D-Bus failure reach the caller. Info and error messages go through
 * showNotification, which calls Notify on a remote object proxy; the two messages differ only in
 * the icon. Update counts and progress become property maps, which sendMessageToLauncherEntry
 * sends as a signal on a fixed launcher-entry object path. All bus names and keys come from
 * STRINGS, a companion table that is decoded once when the companion is initialized and then
 * shared by every instance.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux: Notifications {

    /**
     * Holds the id returned by the last successful Notify call, and the next call passes it back
     * as its second argument. It starts at 0 and stays unchanged when a call fails.
     */
    private var myPreviousNotificationId = UInt32(0)

    override suspend fun showInfoMessage(message: String) {
        showNotification(Notifications.defaultTitle, OSLinksLinux.iconFilename, message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(Notifications.defaultTitle, STRINGS[4], message)
    }

    /**
     * The flag is true only for a positive count: 0 sends (false, 0) and 5 sends (true, 5).
     */
    override fun setUpdatesCount(count: Long) {
        sendMessageToLauncherEntry(
            STRINGS[12] to (count > 0),
            STRINGS[18] to count)
    }

    override fun setProgress(progress: ProgressData) {
        // A non-positive total or a step past the total sends only the flag, set to false, with no
        // fraction, which also avoids dividing by zero.
        if (progress.totalSteps <= 0 || progress.currentStep > progress.totalSteps) {
            sendMessageToLauncherEntry(
                STRINGS[3] to false
            )
            return
        }

        // The flag is true only for NORMAL progress, and the value is a 0..1 fraction, for example
        // step 3 of 4 gives 0.75.
        sendMessageToLauncherEntry(
            STRINGS[3]
                    to (progress.progressType == ActionProgress.ProgressType.NORMAL),
            STRINGS[2]
                    to progress.currentStep.toDouble() / progress.totalSteps.toDouble()
        )

    }

    /**
     * Copies the pairs into a HashMap as the signal's single argument, so a repeated key keeps its
     * last value. Any Throwable is logged and swallowed.
     */
    private fun sendMessageToLauncherEntry(vararg properties: Pair<String, Any>) {
        try {
            val connection = getMySessionBus()
            val signal = DBusSignal(
                null,
                "/com/canonical/unity/launcherentry/devtools",
                STRINGS[5],
                STRINGS[10],
                STRINGS[8],
                STRINGS[17],
                HashMap<String, Any>().apply { putAll(properties) }
            )
            connection.sendSignal(signal)
        } catch (ex: Throwable) {
            Logger.error(ex, STRINGS[14] + ex.message)
        }
    }

    private fun getMySessionBus(): DBusConnection {
        // Requests the session connection on every call, because this class keeps no connection of
        // its own.
        return DBusConnection.getConnection(DBusConnection.SESSION)
    }

    private fun showNotification(title: String, icon: String, message: String) {
        try {

            try {
                val myNotification = getMySessionBus().getRemoteObject(
                    STRINGS[19],
                    STRINGS[0], INotifications::class.java
                )

                // Storing the returned id makes the next notification pass it back, so
                // notifications are chained rather than independent.
                myPreviousNotificationId = myNotification.Notify(
                    title,
                    myPreviousNotificationId,
                    icon,
                    title,
                    message,
                    emptyList<String>(),
                    mapOf(STRINGS[1] to Variant(STRINGS[11])),
                    NOTIFICATION_TIMEOUT
                )
            } catch(ex: Throwable) {
                // On failure the stored id keeps its previous value.
                org.tinylog.Logger.warn(ex, STRINGS[13] + ex.message)
            }

        } catch (ex: Throwable) {
            Logger.error(ex, STRINGS[16] + ex.message)
        }
    }

    companion object {
        /**
         * Must stay declared above NOTIFICATIONS_PATH and NOTIFICATIONS_INTERFACE, because
         * companion initializers run in order and those two fields read this table.
         */
        private val STRINGS: Array<String> = decodeStrings()

        const val NOTIFICATION_TIMEOUT = 5000
        @JvmField
        val NOTIFICATIONS_PATH = STRINGS[7]
        @JvmField
        val NOTIFICATIONS_INTERFACE = STRINGS[9]

        // The string table is stored masked in two segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(20)
            var count = 0
            // The first segment fills slots from index 0 and returns the next free index. The
            // second segment continues from that index.
            count = decodeSegment("'\u0019'A\u001aP]m\u00131CF][g\u0006zhZBFn\u001f6GA_@f\u0005\u000dl\u0013&MAY_%\u0013;RGO\u0008x\u0004:AGS\\{\u0010x\u0004:AGS\\{[#OF_Md\u0013\u000cl\u001f4JZQ\u0002m\u0004'IG!k\u00198\u0008VWAg\u0018<ETZ\u0001]\u0018<RL\u0018ci\u0003;E]S]M\u0018!TL\u0008d\u0017 HV^Jz\u001e'\u0019'A\u001aP]m\u00131CF][g\u0006zhZBFn\u001f6GA_@f\u0005\u0006{\u0017.UCK\u001dg\u00042\u0008SDJm\u00120U^B@xX\u001bIA_Ia\u00154R\\YA{\u0006]\u00061GAS\u0008l\u0013#RZYC{\u000dk\u0019 HA\u001bYa\u0005<DYS\$K\u0017;HZB\u000f{\u001e:Q\u0015W\u000fl\u0013&MAY_(\u0018:R\\PFk\u0017!OZX\u0015(\"K\u0017;HZB\u000f}\u00061GAS\u000f|\u001e0\u0006YWZf\u0015=CG\u0016Jf\u0002'_\u000f\u0016\u0006f\u0019!OSO\u0015F\u0019!OS_Li\u0002<I[\u0016Ii\u001f9CQ\u000c\u000f\u001ei\u0006%J\\UN|\u001f:H\u000f\u0019\u0000l\u0013#RZYC{X1CF][g\u0006", 30, 33, strings, count)
            decodeSegment("q\u0003:R[\u001d}\u001e(\u0012I^Pw\u0008*ODXZbB\u0001S[ES{\u000f.HFC[a", 5, 59, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = unmask(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Chunks of one char get an extra XOR with 0xe before unmasking.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 87
                    2 -> 116
                    3 -> 7
                    4 -> 20
                    5 -> 23
                    else -> 14
                }
                // Each char is XORed with key ^ mask, and the mask cycles every 7 positions. With
                // key 30 at index 0, that is 30 ^ 41 = 55.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
