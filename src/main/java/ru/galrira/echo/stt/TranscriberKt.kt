package ru.galrira.echo.stt
