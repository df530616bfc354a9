// The example: a command shell that does the editor's part. It builds the engine on the stub host and
// writer, reads one command a line from standard input, and prints each answer as JSON.
package com.altatix.refactor.example

import com.altatix.cache.CacheRegistry
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.languagehost.LanguageHost
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.refactor.DefaultRefactorManager
import com.altatix.refactor.RefactorException
import com.google.gson.GsonBuilder
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Printed for an unknown command, for a command with too few words, and for a line or column that
 * is not a number. For example, "prepare a.py 3" has three words where four are needed.
 */
private const val USAGE = """Commands (lines and columns are 0-based):
  open FOLDER
  prepare FILE LINE COLUMN
  rename FILE LINE COLUMN NEWNAME [comments] [text] [variables] [inheritors] [tests] [nodynamic] [scope=project|production|tests|open|file] [open=FILE,FILE] [apply]
  replace QUERY REPLACEMENT [regex] [case] [words] [mask=GLOBS] [dir=FOLDER]
  find QUERY [regex] [case] [words] [mask=GLOBS] [dir=FOLDER]
  plan ID
  apply ID [exclude=CHANGE,CHANGE] [exclude-moves=PATH,PATH]
  undo SETID
  caches
  clear"""

private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

/** A line's words: a word in double quotes may hold spaces, and `\"` inside it stands for a quote. */
internal fun words(line: String): List<String> =
    Regex(""""((?:[^"\\]|\\.)*)"|(\S+)""").findAll(line).map { match ->
        match.groups[2]?.value ?: match.groupValues[1].replace("\\\"", "\"")
    }.toList()

/**
 * Builds one host, writer, manager and registry for the whole session, then answers lines until
 * standard input ends. Each command runs to completion before the next line is read.
 */
fun main(args: Array<String>) {
    val host = LanguageHost(args.firstOrNull()?.let { Path.of(it) })
    // The writer gets a reference to host.folder rather than its current value, so it can see a
    // folder that a later "open" command switches to.
    val writer = CodeWriter(host::folder)
    val notifier = object : Notifier {
        // Progress goes to standard error, so standard output carries only the answers.
        override fun started(work: Work) = System.err.println("… ${work.title}")

        override fun ended(work: Work) = Unit
    }
    val registry = CacheRegistry()
    val manager = DefaultRefactorManager(host, writer, notifier)
    // The manager registers its caches here, and the "caches" and "clear" commands then report and
    // empty them.
    manager.register(registry)

    while (true) {
        // readlnOrNull gives null at end of input, which ends the loop.
        val line = readlnOrNull() ?: break
        val words = words(line)
        // A blank line yields no words and gets no answer.
        if (words.isEmpty()) continue
        val answer = try {
            runBlocking { run(words, host, writer, manager, registry) }
        } catch (e: RefactorException) {
            // The hint is dropped when it is null. For example, status 422 with "Type what to
            // find." and no hint prints "422 · Type what to find.".
            listOfNotNull(e.status, e.message, e.hint).joinToString(" · ")
        } catch (e: CodeWriterException) {
            "${e.status} · ${e.message}"
        } catch (e: NumberFormatException) {
            // A line or column that doesn't parse, as in "prepare a.py x 2", fails in toInt and is
            // answered with the usage text.
            USAGE
        }
        // String answers, such as usage and error lines, are printed as they are. Every other
        // answer, null included, goes through Gson.
        println(answer as? String ?: gson.toJson(answer))
    }
    exitProcess(0)
}

private suspend fun run(
    words: List<String>,
    host: LanguageHost,
    writer: CodeWriter,
    manager: DefaultRefactorManager,
    registry: CacheRegistry,
): Any? {
    // Every word after the command goes into this set, so flag words may follow the positional
    // words in any order.
    val flags = words.drop(1).toSet()
    // The split is at the first '=': "mask=*.py" gives mask → *.py, and "dir=a=b" gives dir → a=b.
    val settings = words.drop(1).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    // "exclude=0.0,,1.0" gives [0.0, 1.0], and a missing key gives an empty list.
    fun list(key: String) = settings[key]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
    val size = words.size
    return when (words[0]) {
        "open" -> if (size < 2) USAGE else Path.of(words[1]).also { host.open(it) }.let { "Opened ${host.folder()}" }
        "prepare" -> if (size < 4) USAGE else
            manager.prepareRename(PrepareRenameRequest(words[1], writer.read(words[1]).text, words[2].toInt(), words[3].toInt()))
        "rename" -> if (size < 5) USAGE else {
            val optionWords = setOf("comments", "text", "variables", "inheritors", "tests", "nodynamic")
            // Options stay null unless some option word, scope or open list is given, so a plain
            // rename leaves every option to the manager.
            val options = if (flags.none { it in optionWords } && "scope" !in settings && "open" !in settings) null else
                RenameOptionsRequest(
                    comments = "comments" in flags,
                    text = "text" in flags,
                    variables = "variables" in flags,
                    inheritors = "inheritors" in flags,
                    tests = "tests" in flags,
                    dynamic = if ("nodynamic" in flags) false else null,
                    scope = settings["scope"],
                    openFiles = list("open"),
                )
            manager.rename(
                RenameRequest(
                    words[1], writer.read(words[1]).text, words[2].toInt(), words[3].toInt(), words[4],
                    apply = "apply" in flags, options = options,
                ),
            )
        }
        "replace" -> if (size < 3) USAGE else manager.replace(
            ReplaceRequest(
                words[1], words[2], regex = "regex" in flags, matchCase = "case" in flags, wholeWords = "words" in flags,
                mask = settings["mask"].orEmpty(), directory = settings["dir"].orEmpty(),
            ),
        )
        "find" -> if (size < 2) USAGE else manager.findText(
            FindTextRequest(
                words[1], regex = "regex" in flags, matchCase = "case" in flags, wholeWords = "words" in flags,
                mask = settings["mask"].orEmpty(), directory = settings["dir"].orEmpty(),
            ),
        )
        "plan" -> if (size < 2) USAGE else manager.plan(words[1])
        "apply" -> if (size < 2) USAGE else manager.apply(words[1], ApplyPlanRequest(list("exclude"), list("exclude-moves")))
        "undo" -> if (size < 2) USAGE else manager.undo(words[1])
        "caches" -> registry.reports()
        "clear" -> registry.reports().map { it.name }.filter { registry.clear(it) }.let { "Cleared ${it.joinToString()}" }
        else -> USAGE
    }
}
