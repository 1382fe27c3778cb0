/*
 * Declares a D-Bus proxy for the freedesktop desktop notification service, whose single method
 * shows a notification.
 */
package com.jetbrains.toolbox;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusInterfaceName;
import org.freedesktop.dbus.UInt32;
import org.freedesktop.dbus.Variant;

@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications extends DBusInterface {
    /**
     * Returns the id the service assigns; passing that id back as replacesId replaces the earlier
     * notification.
     */
    UInt32 Notify(final String appName, final UInt32 replacesId, final String appIcon, final String summary,
            final String body, final List<String> actions, final Map<String, Variant<?>> hints,
            final int expireTimeout);
}
