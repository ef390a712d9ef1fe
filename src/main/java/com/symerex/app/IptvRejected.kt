package com.symerex.app

/** Invalid user name or password, or an inactive account. */
internal class IptvRejected : IptvFailure("El usuario o la contraseña no son válidos, o la cuenta está inactiva.")
