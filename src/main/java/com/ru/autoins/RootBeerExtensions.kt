package com.ru.autoins

import com.scottyab.rootbeer.RootBeer

/**
 * Root check built from a subset of RootBeer's individual checks.
 */
fun RootBeer.isRootedCustom(): Boolean {
    // Any one of these checks is enough to report the device as rooted.
    return checkForSuBinary() || checkForRootNative() || detectRootManagementApps() || detectRootCloakingApps()
}
