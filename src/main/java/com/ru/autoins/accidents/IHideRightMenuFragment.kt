/*
 * Declares no members, so implementing it only tags a class by type.
 */
package com.ru.autoins.accidents

interface IHideRightMenuFragment
