package com.altatix.refactor.plan

import com.altatix.codewriter.FileMove

/** Turns every adapter's contribution into one plan. */
object PlanMerger {
    class Merged(
        val files: List<FileEdit>,
        val moves: List<FileMove>,
        val conflicts: List<Conflict>,
        val sources: List<String>,
        /** The change groups of all contributions, one per id. */
        val groups: List<ChangeGroup> = emptyList(),
        /** Moved-from path → the id of the ChangeGroup the move belongs to; only paths that are actually moved. */
        val moveGroups: Map<String, String> = emptyMap(),
        /** The notes of all contributions, without repeats. */
        val notes: List<String> = emptyList(),
    )

    /**
     * Combines every contribution into one plan.
     *
     * Where two changes to a file overlap and disagree, the later one is dropped
     * and the disagreement is recorded as a conflict; a mere guess gives way to a
     * surer change. A file moved to two different places is a conflict too.
     */
    fun merge(contributions: List<Contribution>, bases: Map<String, BaseText>): Merged {
        /**
         * Conflicts the contributions already found are kept, and the merge adds its own after
         * them.
         */
        val conflicts = contributions.flatMap { it.conflicts }.toMutableList()
        val created = contributions.flatMap { it.created }.toSet()
        val deleted = contributions.flatMap { it.deleted }.toSet()

        val perFile = HashMap<String, MutableList<Change>>()
        for (contribution in contributions) {
            for ((path, changes) in contribution.changes) {
                perFile.getOrPut(path) { ArrayList() }.addAll(changes)
            }
        }

        /**
         * Sorted, so file ordinals and change ids come out the same for the same input. A created
         * or deleted file with no changes still gets a FileEdit.
         */
        val paths = (perFile.keys + created + deleted).toSortedSet()
        val files = paths.mapIndexed { fileOrdinal, path ->
            val kept = sweep(path, perFile[path].orEmpty(), conflicts)
                .mapIndexed { i, change -> change.copy(id = "$fileOrdinal.$i") }
            FileEdit(
                path = path,
                base = bases[path] ?: BaseText.NEW,
                changes = kept,
                created = path in created,
                deleted = path in deleted,
            )
        }

        val moved = moves(contributions.flatMap { it.moves }, conflicts)
        val movedFrom = moved.mapTo(HashSet()) { it.from }
        /**
         * If two contributions name the same moved-from path, the later one's group id wins.
         */
        val moveGroups = contributions.flatMap { it.moveGroups.entries }
            .associate { it.key to it.value }

        return Merged(
            files = files,
            moves = moved,
            conflicts = conflicts,
            sources = contributions.flatMap { it.sources }.distinct(),
            groups = contributions.flatMap { it.groups }.distinctBy { it.id },
            moveGroups = moveGroups.filterKeys { it in movedFrom },
            notes = contributions.flatMap { it.notes }.distinct(),
        )
    }

    private fun sweep(path: String, changes: List<Change>, conflicts: MutableList<Conflict>): List<Change> {
        // Kept changes never overlap and stay in start order, so only the last kept one can
        // overlap the next.
        val sorted = changes.sortedWith(compareBy({ it.range.start }, { it.range.end }, { it.certainty.ordinal }))
        val kept = ArrayList<Change>(sorted.size)
        for (change in sorted) {
            val prev = kept.lastOrNull()
            if (prev != null && prev.range.overlaps(change.range)) {
                when {
                    prev.range == change.range && prev.new == change.new -> Unit // the same answer, twice
                    change.certainty == Certainty.POSSIBLE -> Unit // a guess loses to what is already kept
                    // The guess is replaced without recording a conflict.
                    prev.certainty == Certainty.POSSIBLE -> kept[kept.size - 1] = change
                    else -> conflicts += Conflict(
                        path = path,
                        reason = "Two changes to line ${change.range.startLine + 1} of $path disagree: one writes " +
                            "`${prev.new}`, the other `${change.new}`.",
                    )
                }
            } else {
                kept += change
            }
        }
        return kept
    }

    private fun moves(moves: List<FileMove>, conflicts: MutableList<Conflict>): List<FileMove> {
        val byFrom = LinkedHashMap<String, FileMove>()
        for (move in moves) {
            // The first move of a path is kept. A repeat to the same destination is dropped
            // silently.
            val existing = byFrom.putIfAbsent(move.from, move)
            if (existing != null && existing.to != move.to) {
                conflicts += Conflict(move.from, "${move.from} would be moved to both ${existing.to} and ${move.to}.")
            }
        }
        return byFrom.values.toList()
    }
}
