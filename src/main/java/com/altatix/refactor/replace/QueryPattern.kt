/*
 * Turns a replace query into a compiled Pattern, quoting literal text and optionally bounding it
 * to whole words.
 */
package com.altatix.refactor.replace

import com.altatix.refactor.RefactorException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

object QueryPattern {

    fun compile(query: ReplaceQuery): Pattern {
        val body = if (query.regex) query.text else Pattern.quote(query.text)
        // Letters, digits, underscore and dollar count as word characters, so with wholeWords "x"
        // matches in "a x" but not in "x1" or "$x".
        val bounded = if (query.wholeWords) """(?<![\p{L}\p{N}_$])(?:$body)(?![\p{L}\p{N}_$])""" else body

        val flags = Pattern.MULTILINE or if (query.matchCase) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE

        return try {
            Pattern.compile(bounded, flags)
        } catch (syntax: PatternSyntaxException) {
            throw RefactorException(422, "That is not a regular expression: ${syntax.description}.", "fix it, or turn regular expressions off.")
        }
    }
}
