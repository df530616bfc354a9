// Stand-in for the editor's file writer (com.altatix.codewriter), which can't be had here:
// it reads and writes the files of the open folder and keeps each written set so it can be undone.
package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

enum class Author { USER }

data class FileMove(val from: String, val to: String)

/** One file written: [before] is what it held (null when it did not exist), [text] what it holds now (null: deleted). */
data class FileChange(val path: String, val before: String?, val text: String?)

data class FileText(val path: String, val text: String)

data class ChangeSet(
    val id: String,
    val title: String,
    val author: Author,
    val moves: List<FileMove>,
    val edits: List<FileChange>,
    val files: List<String>,
    val undone: Boolean = false,
)

class CodeWriterException(val status: Int, override val message: String) : RuntimeException(message)

/** Reads and writes paths relative to [folder], `/`-separated. */
class CodeWriter(private val folder: () -> Path?) {
    private val applied = ConcurrentHashMap<String, ChangeSet>()

    fun read(path: String): FileText {
        val file = file(path)
        if (!Files.isRegularFile(file)) throw CodeWriterException(404, "$path is not a file of the open folder.")
        return FileText(path, Files.readString(file))
    }

    /** Moves each file first, then writes each change; the set is kept for [undoSet]. [turnId] is the editor's alone. */
    fun applySet(
        title: String,
        changes: List<FileChange>,
        moves: List<FileMove>,
        author: Author,
        turnId: String?,
    ): ChangeSet {
        for (move in moves) move(move.from, move.to)
        for (change in changes) write(change.path, change.text)
        val set = ChangeSet(UUID.randomUUID().toString(), title, author, moves, changes, changes.map { it.path })
        applied[set.id] = set
        return set
    }

    /** Puts every file of the set back as it was, then moves the moved files back. */
    fun undoSet(id: String): ChangeSet {
        val set = applied.remove(id) ?: throw CodeWriterException(404, "No change set $id to undo.")
        for (change in set.edits.asReversed()) write(change.path, change.before)
        for (move in set.moves.asReversed()) move(move.to, move.from)
        return set.copy(undone = true)
    }

    private fun move(from: String, to: String) {
        val target = file(to)
        Files.createDirectories(target.parent)
        Files.move(file(from), target)
    }

    private fun write(path: String, text: String?) {
        val file = file(path)
        if (text == null) {
            Files.deleteIfExists(file)
        } else {
            Files.createDirectories(file.parent)
            Files.writeString(file, text)
        }
    }

    private fun file(path: String): Path {
        val root = folder() ?: throw CodeWriterException(409, "Open a folder first.")
        val file = root.resolve(path.trimStart('/')).normalize()
        if (!file.startsWith(root) || file == root) throw CodeWriterException(400, "$path is not a file of the open folder.")
        return file
    }
}
