/*
 * Kind of recognition engine that a catalog model's files are built for.
 */
package ru.galrira.echo.stt

enum class Engine { NEMO_CTC, TRANSDUCER, WHISPER }
