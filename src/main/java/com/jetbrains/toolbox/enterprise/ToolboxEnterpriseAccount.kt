package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.UserInfo

/** A user of the enterprise server; [isProviderManaged]: its sign-in is the provider's own. */
class ToolboxEnterpriseAccount(
    override val provider: AccountProvider<*>,
    val isProviderManaged: Boolean,
    override val userInfo: UserInfo,
) : Account
