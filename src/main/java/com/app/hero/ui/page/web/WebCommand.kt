package com.app.hero.ui.page.web

/** A command string as given (a menu item's cmd); command is null when no WebCommands has it. */
class WebCommand(val cmd: String) {
    val command: WebCommands? = WebCommands.entries.find { it.value == cmd }
}
