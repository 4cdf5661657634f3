/*
 * Declares no members; HelpFragment implements it as a type marker.
 */
package com.ru.autoins.profile

interface IExitFragment
