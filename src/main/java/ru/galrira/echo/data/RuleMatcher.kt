package ru.galrira.echo.data

import java.util.Locale

/**
 * Совпадение правила с текстом заметки.
 *
 * Ключевое слово — ОДНА фраза (слова через пробел = последовательность).
 * Заметка разбивается на слова, и слова фразы должны совпасть с идущими
 * подряд словами заметки. Лёгкий стемминг срезает простые русские/английские
 * окончания, чтобы «молоко» совпадало с «молока».
 */
object RuleMatcher {

    private val wordRegex = Regex("[\\p{L}\\p{N}]+")

    // Буквы, которые срезаются с конца русских слов при стемминге.
    private const val RU_ENDINGS = "аяуюоеёыиэйьъ"

    /**
     * Locale.ROOT keeps case folding independent of the device locale; folding ё to е lets both
     * spellings match.
     */
    private fun norm(s: String) = s.lowercase(Locale.ROOT).replace('ё', 'е')

    /** Слова текста (буквы и цифры) в нижнем регистре. */
    fun words(text: String): List<String> =
        wordRegex.findAll(norm(text)).map { it.value }.toList()

    /** Грубый стемминг одного слова — срезает пару простых окончаний. */
    internal fun stem(word: String): String {
        if (word.length <= 3) return word
        // Латиница: стандартные английские суффиксы.
        if (word.any { it in 'a'..'z' }) {
            // Longer suffixes are tried first, so "boxes" becomes "box" rather than "boxe"; at
            // least 3 letters always remain.
            for (e in listOf("ing", "es", "ed", "s", "e")) {
                if (word.length - e.length >= 3 && word.endsWith(e)) return word.dropLast(e.length)
            }
            return word
        }
        // Кириллица: срезаем с хвоста до двух букв из RU_ENDINGS.
        var w = word
        var cut = 0
        // Example: "молоко" and "молока" both become "молок"; "синий" loses only two letters and
        // becomes "син".
        while (cut < 2 && w.length > 3 && w.last() in RU_ENDINGS) {
            w = w.dropLast(1); cut++
        }
        return w
    }

    /**
     * Note words are not stemmed; each one must start with the phrase's stem, e.g. "молоками"
     * matches "молок" with a tail of 3.
     */
    private fun wordMatches(word: String, stem: String): Boolean {
        if (!word.startsWith(stem)) return false
        // Хвост после основы должен быть коротким: до 5 букв при основе
        // длиннее 3, иначе до 2.
        val tail = word.length - stem.length
        return tail <= if (stem.length > 3) 5 else 2
    }

    /** Заметка подходит под правило, если подходит хотя бы одна его ключевая фраза. */
    fun matches(text: String, keywords: List<String>): Boolean {
        val noteWords = words(text)
        if (noteWords.isEmpty()) return false
        return keywords.any { phrase ->
            val parts = words(phrase).map { stem(it) }
            // A phrase with no letters or digits never matches.
            if (parts.isEmpty()) return@any false
            // Ищем фразу с любой позиции: «молоко» ловится и в
            // «купить молоко», и в «срочно купить молоко и хлеб».
            (0..noteWords.size - parts.size).any { start ->
                parts.indices.all { i -> wordMatches(noteWords[start + i], parts[i]) }
            }
        }
    }
}
