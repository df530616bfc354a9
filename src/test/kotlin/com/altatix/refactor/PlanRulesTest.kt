/*
 * Unit tests for the rules beneath the manager. They cover how PlanMerger settles clashing changes
 * and moves, what PlanApplier refuses, and when a plan counts as direct. They also check
 * TextSplice, BaseTexts and LineIndex at their edges. Every change is given by raw offsets into
 * the one line held in text.
 */
package com.altatix.refactor

import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.FileMove
import com.altatix.refactor.apply.PlanApplier
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Conflict
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.FileEdit
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.LineIndex
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.PlanMerger
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.plan.TextSplice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlanRulesTest {
    /**
     * val spans 0..3, the first foo 4..7 and the second foo 10..13, and the newline sits at 17.
     */
    private val text = "val foo = foo + 1\n"
    private val lines = LineIndex(text)

    private fun change(start: Int, end: Int, new: String, certainty: Certainty = Certainty.CERTAIN) =
        Change(lines.range(start, end), text.substring(start, end), new, ChangeKind.CODE, certainty, Origin.Index)

    private fun plan(
        changes: List<Change>,
        kind: RefactorKind = RefactorKind.RENAME,
        conflicts: List<Conflict> = emptyList(),
        groups: List<ChangeGroup> = emptyList(),
        moves: List<FileMove> = emptyList(),
    ) = RefactorPlan(
        "p", "Rename foo", kind, "/w", listOf(FileEdit("a.kt", BaseText(text, text), changes)),
        moves, conflicts, emptyList(), 0L, groups,
    )

    @Test
    fun `PlanMerger keeps the first of two disagreeing changes and records the conflict`() {
        // a.kt gets bar, baz and bar again at 4..7. The repeated bar is dropped silently and baz
        // becomes a conflict. b.kt, absent from the bases, is marked NEW.
        val merged = PlanMerger.merge(
            listOf(Contribution(mapOf("a.kt" to listOf(change(4, 7, "bar"), change(4, 7, "baz"), change(4, 7, "bar")))), Contribution(mapOf("b.kt" to listOf(change(0, 3, "var"))))),
            mapOf("a.kt" to BaseText(text, text)),
        )
        assertEquals(listOf("bar"), merged.files[0].changes.map { it.new })
        // Each file's one kept change has its own id: 0.0 in a.kt and 1.0 in b.kt.
        assertEquals(listOf("0.0", "1.0"), merged.files.map { it.changes.single().id })
        assertEquals(Conflict("a.kt", "Two changes to line 1 of a.kt disagree: one writes `bar`, the other `baz`."), merged.conflicts.single())
        assertEquals(BaseText.NEW, merged.files[1].base)
    }

    @Test
    fun `PlanMerger lets a guess give way to a surer change, either way round`() {
        // 4..12 overlaps 10..13, and the POSSIBLE change gives way whichever comes first.
        val guessFirst = PlanMerger.merge(listOf(Contribution(mapOf("a.kt" to listOf(change(4, 12, "x", Certainty.POSSIBLE), change(10, 13, "bar"))))), emptyMap())
        val sureFirst = PlanMerger.merge(listOf(Contribution(mapOf("a.kt" to listOf(change(4, 7, "bar"), change(4, 7, "baz", Certainty.POSSIBLE))))), emptyMap())
        assertEquals(listOf("bar"), guessFirst.files.single().changes.map { it.new })
        assertEquals(listOf("bar"), sureFirst.files.single().changes.map { it.new })
        assertTrue(guessFirst.conflicts.isEmpty() && sureFirst.conflicts.isEmpty())
    }

    @Test
    fun `PlanMerger refuses one file moved to two places`() {
        val merged = PlanMerger.merge(
            listOf(
                Contribution(moves = listOf(FileMove("a.kt", "b.kt")), moveGroups = mapOf("a.kt" to "g")),
                Contribution(moves = listOf(FileMove("a.kt", "b.kt"), FileMove("a.kt", "c.kt"), FileMove("d.kt", "e.kt"))),
            ),
            emptyMap(),
        )
        // The move repeated across contributions is kept once. a.kt → c.kt clashes with a.kt →
        // b.kt and is dropped with a conflict.
        assertEquals(listOf(FileMove("a.kt", "b.kt"), FileMove("d.kt", "e.kt")), merged.moves)
        assertEquals(listOf(Conflict("a.kt", "a.kt would be moved to both b.kt and c.kt.")), merged.conflicts)
        assertEquals(mapOf("a.kt" to "g"), merged.moveGroups)
    }

    @Test
    fun `PlanApplier refuses a conflict, an unknown exclusion and a plan with nothing left`() = runBlocking {
        val applier = PlanApplier(CodeWriter { null })
        val one = change(4, 7, "bar").copy(id = "0.0")
        val conflict = assertThrows<RefactorException> { applier.apply(plan(listOf(one), conflicts = listOf(Conflict(null, "No.")))) }
        assertEquals(409 to "No.", conflict.status to conflict.message)
        // An excluded change id the plan doesn't have gives 400. So does an excluded move path
        // when the plan has no moves.
        assertEquals(400, assertThrows<RefactorException> { applier.apply(plan(listOf(one)), excluded = setOf("9.9")) }.status)
        assertEquals(400, assertThrows<RefactorException> { applier.apply(plan(listOf(one)), excludedMoves = setOf("a.kt")) }.status)
        // Excluding the only change leaves nothing to apply, which gives 422.
        assertEquals(422, assertThrows<RefactorException> { applier.apply(plan(listOf(one)), excluded = setOf("0.0")) }.status)
        // With its move kept, the same plan is still something to apply: the writer is reached.
        val moved = plan(listOf(one), moves = listOf(FileMove("a.kt", "b.kt")))
        assertEquals(409, assertThrows<com.altatix.codewriter.CodeWriterException> { applier.apply(moved, excluded = setOf("0.0")) }.status)
    }

    @Test
    fun `RefactorPlan is direct only when small, sure, unrelated and not a replace`() {
        // 200 changes are the most a direct plan may hold, and one more makes it indirect.
        val many = (0 until 200).map { change(0, 0, "x") }
        assertTrue(plan(many).direct)
        assertFalse(plan(many + change(0, 0, "x")).direct)
        assertFalse(plan(listOf(change(4, 7, "bar", Certainty.POSSIBLE))).direct)
        assertFalse(plan(listOf(change(4, 7, "bar")), kind = RefactorKind.REPLACE).direct)
        assertFalse(plan(listOf(change(4, 7, "bar")), conflicts = listOf(Conflict(null, "No."))).direct)
        assertFalse(plan(listOf(change(4, 7, "bar")), groups = listOf(ChangeGroup("v", GroupKind.VARIABLE, "Variable"))).direct)
        // A comments group alone keeps a plan direct, unlike a variable group.
        assertTrue(plan(listOf(change(4, 7, "bar")), groups = listOf(ChangeGroup("c", GroupKind.COMMENTS, "Comments"))).direct)
    }

    @Test
    fun `TextSplice writes changes in text order and refuses overlaps`() {
        // Though given out of order, the changes are written by offset.
        assertEquals("var bar = bar + 1\n", TextSplice.apply(text, listOf(change(10, 13, "bar"), change(0, 3, "var"), change(4, 7, "bar"))))
        assertThrows<IllegalArgumentException> { TextSplice.apply(text, listOf(change(4, 7, "a"), change(5, 8, "b"))) }
    }

    @Test
    fun `BaseTexts goes on loading a file for later callers when the first one is cancelled`() = runBlocking {
        val disk = CompletableDeferred<String>()
        val bases = BaseTexts(emptyMap()) { disk.await() }
        // UNDISPATCHED runs the first caller up to its wait on disk before it is cancelled.
        launch(start = CoroutineStart.UNDISPATCHED) { bases.of("a.py") }.cancelAndJoin()
        disk.complete(text)
        assertEquals(text, bases.of("a.py").text)
    }

    @Test
    fun `LineIndex maps offsets and positions, clamping past the ends`() {
        val index = LineIndex("ab\r\ncd\nef")
        assertEquals(3, index.lineLength(0))
        assertEquals(6, index.offset(1, 99))
        // A line past the last one clamps to the end of the text, offset 9.
        assertEquals(9, index.offset(5, 0))
        assertEquals(listOf(0, 0, 1, 2, 2), listOf(0, 3, 4, 7, 9).map(index::lineOf))
        val range = index.range(1, 1, 2, 1)
        assertEquals(listOf(5, 8, 1, 1, 2, 1), listOf(range.start, range.end, range.startLine, range.startColumn, range.endLine, range.endColumn))
        // A range whose end comes before its start is empty rather than reversed.
        assertEquals(0, index.range(2, 1, 1, 0).length)
        // Unlike positions, offsets are not clamped: 99 is past the 9 characters and is refused.
        assertThrows<IllegalArgumentException> { index.range(4, 99) }
    }
}
