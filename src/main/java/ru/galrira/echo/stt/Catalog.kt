/*
 * Holds the fixed list of downloadable speech models and chooses among them. Each model lists its
 * files with a pinned-revision address built by hf, an expected size in bytes, its languages (null
 * for the multilingual whisper models) and a minimum RAM in MB. recommend takes the first model
 * from modelsFor, which keeps the order of ALL, whose minRamMb fits the given RAM. Otherwise it
 * falls back to WHISPER_BASE, which needs 0 MB. For example, language ru with 2000 MB passes over
 * GIGAAM_V3 (2500), PARAKEET_V3 (5500) and WHISPER_SMALL (3500) and ends at WHISPER_BASE.
 */
package ru.galrira.echo.stt

import java.util.Locale
import ru.galrira.echo.R

/**
 * Каталог моделей распознавания речи.
 *
 * Все URL — HuggingFace `resolve/<sha>/<файл>` с пиннингом на ревизию.
 */
object Catalog {

    /**
     * Joins repo, revision hash and file name into a HuggingFace resolve path under one fixed
     * account. Pinning a commit hash means the file served stays the same even if the repository's
     * main branch changes later.
     */
    private fun hf(repo: String, revision: String, file: String) =
        "https://huggingface.co/csukuangfj/$repo/resolve/$revision/$file"

    // Только русский (NeMo CTC).
    val GIGAAM_V3 = SpeechModel(
        id = "gigaam-v3", nameRes = R.string.model_gigaam, descRes = R.string.model_gigaam_desc,
        engine = Engine.NEMO_CTC,
        files = listOf(
            ModelFile(Role.MODEL,  "model.int8.onnx", hf("sherpa-onnx-nemo-ctc-punct-giga-am-v3-russian-2025-12-16","4fb5407ff028a69fec516cdf4c10fac9ddea7c16","model.int8.onnx"), 224_893_661),
            ModelFile(Role.TOKENS, "tokens.txt",       hf("sherpa-onnx-nemo-ctc-punct-giga-am-v3-russian-2025-12-16","4fb5407ff028a69fec516cdf4c10fac9ddea7c16","tokens.txt"), 2_007),
        ),
        languages = setOf("ru"),
        minRamMb = 2_500,
    )

    // 24 языка на TDT transducer; нужно не меньше 5500 МБ оперативной памяти.
    val PARAKEET_V3 = SpeechModel(
        id = "parakeet-v3", nameRes = R.string.model_parakeet, descRes = R.string.model_parakeet_desc,
        engine = Engine.TRANSDUCER,
        files = listOf(
            ModelFile(Role.ENCODER, "encoder.int8.onnx", hf("sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8","2bda32ec70b097a55adaa07d9a7173915b43cc78","encoder.int8.onnx"), 652_184_281),
            ModelFile(Role.DECODER, "decoder.int8.onnx", hf("sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8","2bda32ec70b097a55adaa07d9a7173915b43cc78","decoder.int8.onnx"), 11_845_275),
            ModelFile(Role.JOINER,  "joiner.int8.onnx",  hf("sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8","2bda32ec70b097a55adaa07d9a7173915b43cc78","joiner.int8.onnx"), 6_355_277),
            ModelFile(Role.TOKENS,  "tokens.txt",        hf("sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8","2bda32ec70b097a55adaa07d9a7173915b43cc78","tokens.txt"), 93_939),
        ),
        languages = setOf("bg","hr","cs","da","nl","en","et","fi","fr","de","el","hu","it","lv","lt","pl","pt","ro","sk","sl","es","sv","ru","uk"),
        minRamMb = 5_500,
    )

    // Multilingual whisper, нужно не меньше 3500 МБ оперативной памяти.
    val WHISPER_SMALL = SpeechModel(
        id = "whisper-small", nameRes = R.string.model_whisper_small, descRes = R.string.model_whisper_small_desc,
        engine = Engine.WHISPER,
        files = listOf(
            ModelFile(Role.ENCODER, "small-encoder.int8.onnx", hf("sherpa-onnx-whisper-small","8f3c18b358db4d1f2fc1eae49d75cd20989e4309","small-encoder.int8.onnx"), 112_442_483),
            ModelFile(Role.DECODER, "small-decoder.int8.onnx", hf("sherpa-onnx-whisper-small","8f3c18b358db4d1f2fc1eae49d75cd20989e4309","small-decoder.int8.onnx"), 262_226_114),
            ModelFile(Role.TOKENS,  "small-tokens.txt",        hf("sherpa-onnx-whisper-small","8f3c18b358db4d1f2fc1eae49d75cd20989e4309","small-tokens.txt"), 816_730),
        ),
        languages = null, // multilingual
        minRamMb = 3_500,
    )

    /** Универсальный фолбек: multilingual и без требований к оперативной памяти. */
    val WHISPER_BASE = SpeechModel(
        id = "whisper-base", nameRes = R.string.model_whisper_base, descRes = R.string.model_whisper_base_desc,
        engine = Engine.WHISPER,
        files = listOf(
            ModelFile(Role.ENCODER, "base-encoder.int8.onnx", hf("sherpa-onnx-whisper-base","bb53ee204431c90d314c1cc08d28d23e5b7927cc","base-encoder.int8.onnx"), 29_120_534),
            ModelFile(Role.DECODER, "base-decoder.int8.onnx", hf("sherpa-onnx-whisper-base","bb53ee204431c90d314c1cc08d28d23e5b7927cc","base-decoder.int8.onnx"), 130_672_026),
            ModelFile(Role.TOKENS,  "base-tokens.txt",        hf("sherpa-onnx-whisper-base","bb53ee204431c90d314c1cc08d28d23e5b7927cc","base-tokens.txt"), 816_730),
        ),
        languages = null,
        minRamMb = 0,
    )

    /**
     * Order matters here. modelsFor and recommend both keep it, so the Russian-only GIGAAM_V3 and
     * then PARAKEET_V3 are tried before the two whisper models whenever several fit.
     */
    val ALL: List<SpeechModel> = listOf(GIGAAM_V3, PARAKEET_V3, WHISPER_SMALL, WHISPER_BASE)

    /**
     * Returns null for a null or unknown id. If ids were ever duplicated, the earlier entry in ALL
     * would win.
     */
    fun byId(id: String?) = ALL.firstOrNull { it.id == id }

    /** Модели, умеющие [language]: сначала специализированные (NeMo), затем общий whisper. */
    fun modelsFor(language: String): List<SpeechModel> = ALL.filter { it.supports(language) }

    /** Разумная модель по умолчанию: подходящая под язык и не выше лимита RAM. */
    fun recommend(language: String, ramMb: Int): SpeechModel =
        modelsFor(language).firstOrNull { ramMb >= it.minRamMb } ?: WHISPER_BASE

    /** Языки (ISO 639-1) с названиями для выбора. Название — на родном языке, чтобы было узнаваемо
     *  даже при системной локали, которой нет в оболочке. */
    val LANGUAGES: List<SpeechLanguage> = listOf(
        SpeechLanguage("ru", "Русский"),     SpeechLanguage("en", "English"),  SpeechLanguage("ar", "العربية"),    SpeechLanguage("az", "Azərbaycanca"),
        SpeechLanguage("be", "Беларуская"),  SpeechLanguage("bg", "Български"),SpeechLanguage("cs", "Čeština"),    SpeechLanguage("da", "Dansk"),
        SpeechLanguage("de", "Deutsch"),     SpeechLanguage("el",  "Ελληνικά"),      SpeechLanguage("es", "Español"),      SpeechLanguage("et", "Eesti"),
        SpeechLanguage("fa", "فارسی"),       SpeechLanguage("fi", "Suomi"),          SpeechLanguage("fr", "Français"),      SpeechLanguage("he", "עברית"),
        SpeechLanguage("hi", "हिन्दी"),      SpeechLanguage("hr", "Hrvatski"),       SpeechLanguage("hu", "Magyar"),        SpeechLanguage("hy", "Հայերեն"),
        SpeechLanguage("id", "Bahasa Indonesia"), SpeechLanguage("it", "Italiano"), SpeechLanguage("ja", "日本語"),        SpeechLanguage("ka", "ქართული"),
        SpeechLanguage("kk", "Қазақша"),     SpeechLanguage("ko", "한국어"),             SpeechLanguage("lt", "Lietuvių"),     SpeechLanguage("lv", "Latviešu"),
        SpeechLanguage("nl", "Nederlands"),  SpeechLanguage("pl", "Polski"),          SpeechLanguage("pt", "Português"),     SpeechLanguage("ro", "Română"),
        SpeechLanguage("sk", "Slovenčina"),  SpeechLanguage("sl", "Slovenščina"),        SpeechLanguage("sr", "Српски"),     SpeechLanguage("sv", "Svenska"),
        SpeechLanguage("tg", "Тоҷикӣ"),      SpeechLanguage("th", "ไทย"),         SpeechLanguage("tr", "Türkçe"),   SpeechLanguage("uk", "Українська"),
        SpeechLanguage("uz", "Oʻzbekcha"),   SpeechLanguage("vi", "Tiếng Việt"),        SpeechLanguage("zh", "中文"),
    )

    /**
     * An unknown code is returned as it is, for example "xx" gives "xx". This lets a stored code
     * still be shown even if it is missing from LANGUAGES.
     */
    fun languageName(code: String) = LANGUAGES.firstOrNull { it.code == code }?.name ?: code

    /** Язык системы, если он есть в каталоге, иначе *en*. */
    fun deviceLanguage(): String {
        // Java's Locale can report the old codes iw for Hebrew and in for Indonesian, so they are
        // mapped to the he and id codes used in LANGUAGES.
        val tag = Locale.getDefault().language.let {
            when (it) { "iw" -> "he"; "in" -> "id"; else -> it }
        }
        // Any system language missing from LANGUAGES, for example ga, falls back to en.
        return if (LANGUAGES.any { it.code == tag }) tag else "en"
    }
}
