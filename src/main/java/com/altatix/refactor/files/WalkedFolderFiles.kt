/*
 * Gathers, on the IO dispatcher, the path of every regular file under a folder, relative to that
 * folder. The visitor prunes dot folders and node_modules as it enters them, so nothing below them
 * is visited. Files that fail to be read are passed over, and the collected list is returned once
 * the walk ends.
 */
package com.altatix.refactor.files

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists a folder by walking the disk: every regular file, relative to the folder and joined with
 * `/`. Folders whose name starts with a dot, and `node_modules`, are left out with all below them.
 */
class WalkedFolderFiles : FolderFiles {
    override suspend fun list(root: Path): List<String> = withContext(Dispatchers.IO) {
        val out = ArrayList<String>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Only a filesystem root has no file name, and it is walked.
                val name = dir.fileName?.toString() ?: return FileVisitResult.CONTINUE
                // The root itself is never skipped, even when its own name starts with a dot.
                return if (dir != root && (name.startsWith(".") || name == "node_modules")) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // A Path iterates over its name elements, so the joined form uses / on every
                // platform, as in a/b/c.py.
                if (attrs.isRegularFile) out += root.relativize(file).joinToString("/")
                return FileVisitResult.CONTINUE
            }

            // A file that can't be read is left out rather than failing the listing.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        out
    }
}
