/*
 * Keeps the rule list in a state flow, read once from a JSON file in the app's files directory at
 * construction and rewritten in full on every change. Save, delete and merge are synchronized;
 * each builds a new list from the current value and passes it to store, which writes a temporary
 * file, renames it over the original, then publishes the list.
 */
package ru.galrira.echo.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Хранит правила авторазбора (JSON в файле). Простой CRUD без окна отката. */
class RuleRepository(context: Context) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file = File(context.filesDir, "rules.json")

    private val _rules = MutableStateFlow<List<Rule>>(emptyList())
    val rules: StateFlow<List<Rule>> = _rules.asStateFlow()

    init {
        if (file.exists()) {
            // A missing file leaves the list empty; an unreadable file is logged and also leaves
            // it empty.
            runCatching { json.decodeFromString(ListSerializer(Rule.serializer()), file.readText()) }
                .onSuccess { _rules.value = it }
                .onFailure { Log.w("EchoRules", "правила не прочитаны", it) }
        }
    }

    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

    @Synchronized
    fun save(rule: Rule) {
        val cur = _rules.value
        // An existing id is replaced at its position; a new id goes to the end.
        val next = if (cur.any { it.id == rule.id }) cur.map { if (it.id == rule.id) rule else it }
        else cur + rule
        store(next)
    }

    @Synchronized
    fun delete(id: String) {
        store(_rules.value.filterNot { it.id == id })
    }

    /** Добавить чужие правила, которых ещё нет (по id). Свои не трогает. */
    @Synchronized
    fun merge(incoming: List<Rule>) {
        val have = _rules.value.map { it.id }.toSet()
        val add = incoming.filter { it.id !in have }
        // Nothing is written when every incoming id is already present.
        if (add.isNotEmpty()) store(_rules.value + add)
    }

    private fun store(list: List<Rule>) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(Rule.serializer()), list))
        if (!tmp.renameTo(file)) Log.w("EchoRules", "не удалось сохранить правила")
        // The new list is published whether or not the rename returned true.
        _rules.value = list
    }
}
