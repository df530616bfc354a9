package com.altatix.refactor.files

import java.nio.file.Path

/**
 * Lists the files a preview will be built over.
 */
interface FolderFiles {

    /** Lists the files under [root]. */
    suspend fun list(root: Path): List<String>
}
