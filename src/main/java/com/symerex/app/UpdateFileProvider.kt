/*
 * A FileProvider subclass that adds no behavior, only a distinct class name.
 */
package com.symerex.app

import androidx.core.content.FileProvider

internal class UpdateFileProvider : FileProvider()
