/*
 * Three unmet preconditions, told apart by subclass: permissions, location, connection.
 */
package com.ru.autoins.profile

sealed class BadPreconditionException : Exception()
{
    class Permissions : BadPreconditionException() {}

    class Location : BadPreconditionException() {}

    class Connection : BadPreconditionException() {}
}
