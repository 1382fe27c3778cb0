/*
 * Declares a D-Bus proxy for the KDE wallet service, storing and reading passwords by wallet
 * handle, folder and key.
 */
package com.jetbrains.toolbox.keychain;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusInterfaceName;

@DBusInterfaceName("org.kde.KWallet")
interface KWallet extends DBusInterface {

    String localWallet();

    String networkWallet();

    /**
     * The returned handle is what writePassword and readPassword take as their first argument.
     */
    int open(String wallet, long wId, String appid);

    void writePassword(int handle, String folder, String key, String value, String appId);

    String readPassword(int handle, String folder, String key, String appId);
}
