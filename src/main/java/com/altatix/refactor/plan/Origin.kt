package com.altatix.refactor.plan

/** Where a change came from — so a plan can say whose idea each edit was. */
sealed interface Origin {

    /**
     * What a plan shows as the source of an edit. Server shows its title rather than adapterId, so
     * two adapters with one title read alike.
     */
    val label: String

    /** Text found in the index. Which part of the meaning is unknown. */
    data object Index : Origin {
        override val label: String
            get() = "Text search"
    }

    /** The file's own syntax, without knowing what the names refer to. */
    data class Syntax(val language: String) : Origin {
        override val label: String
            get() = "$language syntax"
    }

    /** A language server that was asked about meaning and answered. */
    data class Server(val adapterId: String, val title: String) : Origin {
        override val label: String
            get() = "$title server"
    }
}
