/*
 * Supplies fixed sets of SVG path-data strings, one array per wallpaper theme, all drawn in the 24
 * by 24 frame named in the KDoc below. Each array has the Array<String> type that WallpaperPattern
 * takes as icons, so a pattern is built by pairing an id with one of these arrays. Nothing changes
 * at run time, because the object only holds values set when it is first accessed. Many strings
 * contain several subpaths, each starting at its own M, so a renderer must parse the whole string
 * as one path.
 */
package ru.galrira.echo.ui.wallpaper

/**
 * Встроенные SVG-пути для шаблонов подложки (viewBox 0 0 24 24).
 */
object WallpaperIcons {
    /**
     * Circles here are drawn as two half-arcs. In "M7 12a5 5 0 1 0 10 0a5 5 0 1 0 -10 0" the pen
     * starts at (7,12), arcs 10 units right to (17,12) and then back, giving radius 5 around
     * (12,12). The first entry matches the SHAPES star and the last matches the WEATHER sun
     * character for character, so editing one copy leaves the other unchanged. The array sits in a
     * val, but its elements can still be overwritten, and any write is seen by every reader of
     * this object.
     */
    val SPACE = arrayOf(
        "M12 3l2.6 5.6 6.1.7-4.5 4.2 1.2 6-5.4-3-5.4 3 1.2-6L3.3 9.3l6.1-.7z", // звезда
        "M19 14.5A8 8 0 1 1 9.5 5a6.2 6.2 0 0 0 9.5 9.5z",                    // луна
        "M7 12a5 5 0 1 0 10 0a5 5 0 1 0 -10 0M7.6 14.4C3.5 17 3 18.6 4.6 19c2 .5 6.5-1.3 10.4-4.2s6.300-6.800 5.400-8.600c-.6-1.200-2.200-.6-4.600.8", // планета с кольцом
        "M12 3c3 2.500 4 6.500 3 11H9c-1-4.500 0-8.500 3-11zM9 12l-3 3v3l3-2M15 12l3 3v3l-3-2M10.500 17.500c0 2 1.500 3 1.500 4 0-1 1.500-2 1.500-4M10.8 9a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0", // ракета
        "M12 4c.6 4.500 3.500 7.400 8 8-4.500.6-7.400 3.500-8 8-.6-4.500-3.500-7.400-8-8 4.500-.6 7.400-3.500 8-8z", // искра
        "M8.500 11a3.500 3.500 0 0 1 7 0M3 13c0-1.500 4-2.500 9-2.500s9 1 9 2.500-4 2.500-9 2.500-9-1-9-2.500zM9 17.500l-1 3M12 18v3M15 17.500l1 3",      // НЛО
        "M14 7.5a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M14.800 9.700L5 19.500M14 6.500L6 11M18 10.500l-5 8",    // телескоп
        "M8 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M12 3v2.5M12 18.5V21M3 12h2.5M18.5 12H21M5.6 5.6l1.8 1.8M16.6 16.6l1.8 1.8M5.6 18.4l1.8-1.8M16.6 7.4l1.8-1.8" // солнце
    )

    /**
     * Numbers use padded decimals such as "1.500" and packed forms such as "1.800.5". SVG path
     * grammar reads "1.800.5" as 1.8 followed by .5, and reads a minus sign as the start of a new
     * number. The donut is two concentric circles centered at (12,12): radius 8 from "M4 12" and
     * radius 3 from "M9 12".
     */
    val FOOD = arrayOf(
        "M12 7c-2-1.500-6-1-6 4 0 4 2.500 8 4.500 8 .8 0 1-.5 1.500-.5s.7.5 1.500.5c2 0 4.500-4 4.500-8 0-5-4-5.500-6-4zM12 7c0-2 1-3 2.500-3.500", // яблоко
        "M5 9h11v5a5 5 0 0 1-5 5h-1a5 5 0 0 1-5-5zM16 10.500h1.500a2.500 2.500 0 0 1 0 5H16M8.500 3.500c-.8 1 .8 2 0 3M12 3.500c-.8 1 .8 2 0 3", // кружка
        "M4 6c5-2.500 11-2.500 16 0L12 21zM5.300 8.500c4.200-1.800 9.200-1.800 13.400 0M10 12.5a1 1 0 1 0 2 0a1 1 0 1 0 -2 0M12.5 16a0.8 0.8 0 1 0 1.6 0a0.8 0.8 0 1 0 -1.6 0", // пицца
        "M7.500 11h9L12 21zM7.500 11a4.500 4.500 0 0 1 9 0M9.800 16l4.200-5M12 21l3-10",                  // мороженое
        "M5 16a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M13 17a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M8 13c.5-4 3-7 7-9M16 14c.5-4 0-7-1-10", // вишенки
        "M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M7 8.500l1 1M15.500 7l1-1M17 14.500l1 .5M8 16.500l1-1M11.500 6.200h1", // донат
        "M15 9c1.800 1.800.5 4-10 11C12 9.500 13.200 7.200 15 9zM15 9l4-4M15.500 8.500v-4M15.500 8.500h4",      // морковь
        "M6.500 13h11l-1.500 7h-8zM6.300 13c-1.500-2 0-4 2-4 .5-2.500 3-3.500 5-2.500 2.500-.5 4.500 1.500 4 4 1.300.5 1.500 1.800 .9 2.500M11 4.5a1 1 0 1 0 2 0a1 1 0 1 0 -2 0" // кекс
    )

    /**
     * The flower is a center circle of radius 2 plus five petals of radius 2.6, each centered 5.2
     * units from (12,12) at 72° steps. The first petal starts at (9.4,6.8), so its center is
     * (12,6.8), straight up. The next starts at x 14.35, which puts its center near (16.95,10.39).
     * Each start point lies one radius left of its petal's center, so moving a petal means
     * changing both coordinates of its M.
     */
    val NATURE = arrayOf(
        "M5 19C5 10 10 5 19 5c0 9-5 14-14 14zM5 19l9-9",            // лист
        "M10 12a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M9.4 6.8a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0M14.35 10.39a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0M12.46 16.21a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0M6.34 16.21a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0M4.45 10.39a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0", // цветок
        "M12 3l5 6h-3l4 5h-4l4 5H6l4-5H6l4-5H7zM12 19v3",           // ёлка
        "M4 12a8 7 0 0 1 16 0zM10 12v6a2 2 0 0 0 4 0v-6M8.1 9a0.9 0.9 0 1 0 1.8 0a0.9 0.9 0 1 0 -1.8 0M13.6 8a0.9 0.9 0 1 0 1.8 0a0.9 0.9 0 1 0 -1.8 0", // гриб
        "M12 21v-9M12 14c-4 0-6-2-6-6 4 0 6 2 6 6zM12 11c0-4 2-6 6-6 0 4-2 6-6 6z",            // росток
        "M12 7v11M12 9C9 4 4 5 4 9s3 5 8 3M12 9c3-5 8-4 8 0s-3 5-8 3M12 13c-3 0-6 2-5 5s4 2 5-1M12 13c3 0 6 2 5 5s-4 2-5-1M12 7l-2-3M12 7l2-3", // бабочка
        "M3 19l6-11 4 6 2-3 6 8zM7.200 11.500l1.800 1.500 1.500-1.800",         // горы
        "M12 13c-3 0-5-2-5-6l2.500 2L12 5l2.500 4L17 7c0 4-2 6-5 6zM12 13v8M12 18c-2 0-4-1-4-3 2 0 4 1 4 3z" // тюльпан
    )

    /**
     * Marks such as "M15.5 11v.4" are 0.4-unit vertical segments. They enclose no area, so they
     * only appear when the path is stroked. The lightning bolt is the only entry in this set drawn
     * as a single subpath.
     */
    val GAMES = arrayOf(
        "M7 8h10a5 5 0 0 1 5 5v2a3 3 0 0 1-5.500 1.500L15 15H9l-1.500 1.500A3 3 0 0 1 2 15v-2a5 5 0 0 1 5-5zM7 10.500v3M5.500 12h3M15.5 11v.4M17.5 12.8v.4", // геймпад
        "M6 4h12a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM8.5 8.3v.4M15.5 8.3v.4M12 11.8v.4M8.5 15.3v.4M15.5 15.3v.4", // игральная кость
        "M4 18L3 8l5 4 4-7 4 7 5-4-1 10zM4.500 21h15",                      // корона
        "M7 4h10v5a5 5 0 0 1-10 0zM7 5H4v2a3 3 0 0 0 3 3M17 5h3v2a3 3 0 0 1-3 3M12 14v4M8.500 20h7", // кубок
        "M5 21V11a7 7 0 0 1 14 0v10l-2.300-2-2.300 2-2.400-2-2.300 2-2.400-2zM8.5 11a1 1 0 1 0 2 0a1 1 0 1 0 -2 0M13.5 11a1 1 0 1 0 2 0a1 1 0 1 0 -2 0", // привидение
        "M5 17h14v3H5zM12 17V9M9 6a3 3 0 1 0 6 0a3 3 0 1 0 -6 0",         // джойстик
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M7 12a5 5 0 1 0 10 0a5 5 0 1 0 -10 0M10.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0", // мишень
        "M13 2L5 13h6l-1 9 9-12h-6z"                                        // молния
    )

    /**
     * The equalizer is five bare vertical lines, for example "M16 4v16" from y 4 to y 20, so it
     * also needs a stroke to be visible. The vinyl's quarter arc "a5.500 5.500 0 0 1 5.500 5.500"
     * runs from (12,6.5) to (17.5,12), a 90° sweep on a circle of radius 5.5 about (12,12).
     */
    val MUSIC = arrayOf(
        "M9 18V5l10-2v13M9 9l10-2M4 18a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0M14 16a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",     // ноты
        "M10 17V4c3 1 5 3 5 6M5 17a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",                                                        // нота
        "M4 14v-2a8 8 0 0 1 16 0v2M4 14h3v6H6a2 2 0 0 1-2-2zM20 14h-3v6h1a2 2 0 0 0 2-2z",                                     // наушники
        "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0zM6 11a6 6 0 0 0 12 0M12 17v4M9 21h6",                                              // микрофон
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M12 11.8v.4M12 6.500a5.500 5.500 0 0 1 5.500 5.500", // винил
        "M4 9c0-1.700 3.600-3 8-3s8 1.300 8 3-3.600 3-8 3-8-1.300-8-3zM4 9v7c0 1.700 3.600 3 8 3s8-1.300 8-3V9M8 12.500v6M16 12.500v6",            // барабан
        "M6 3h12a1 1 0 0 1 1 1v16a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1zM8 14a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M10.5 7a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0", // колонка
        "M4 10v4M8 6v12M12 9v6M16 4v16M20 10v4"                                                                                 // эквалайзер
    )

    /**
     * The waves repeat one run at y 8, 13 and 18, each going from x 3 to x 21 in three 6-unit
     * humps. Each s command mirrors the previous control point, so the humps alternate up and down
     * without restating their controls. Changing the spacing means editing all three M starts
     * together.
     */
    val SEA = arrayOf(
        "M12 7v14M8 11h8M4 14a8 8 0 0 0 16 0M4 14l-1.500 2M4 14l2 1.500M20 14l1.500 2M20 14l-2 1.500M10 5a2 2 0 1 0 4 0a2 2 0 1 0 -4 0", // якорь
        "M3 12c3-5 9-6 14-2l4-3v10l-4-3c-5 4-11 3-14-2zM8 11v.4",                                                                   // рыба
        "M12 3v14M12 4l7 11h-7M12 7l-6 8h6M3 18h18l-2.500 3h-13z",                                                                  // корабль
        "M3 8c2-2 4-2 6 0s4 2 6 0 4-2 6 0M3 13c2-2 4-2 6 0s4 2 6 0 4-2 6 0M3 18c2-2 4-2 6 0s4 2 6 0 4-2 6 0",                     // волны
        "M12 20c-5 0-9-4-9-9 3-5 15-5 18 0 0 5-4 9-9 9zM12 20V7.500M12 20L6.500 8.500M12 20l5.500-11.500",                                  // ракушка
        "M12 3l1.800 6.200 6.400-.5-5.200 3.800 2.300 6-5.300-3.700-5.300 3.700 2.300-6L3.800 8.700l6.400.5zM12 12v.4",                                      // морская звезда
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M8.5 12a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0M6 6l3.500 3.500M14.500 14.500L18 18M18 6l-3.500 3.500M9.500 14.500L6 18", // спасательный круг
        "M12 3c4 5 6 8 6 11a6 6 0 0 1-12 0c0-3 2-6 6-11zM9.500 14a2.500 2.500 0 0 0 2.500 2.500"                                              // капля
    )

    /**
     * The balloon uses the absolute A form with radii 6 and 7. Arcing from (6,10) to (18,10) and
     * back traces an ellipse centered at (12,10) that is taller than it is wide. The heart draws
     * one 4.5-radius arc per lobe, meeting at (12,6.2), and z closes the outline at the tip
     * (12,20).
     */
    val PARTY = arrayOf(
        "M12 20s-8-5-8-11a4.500 4.500 0 0 1 8-2.800A4.500 4.500 0 0 1 20 9c0 6-8 11-8 11z",                                                  // сердце
        "M4 10h16v10H4zM3 7h18v3H3zM12 7v13M12 7c-2-4-6-3-5-1 .5 1 3 1 5 1zM12 7c2-4 6-3 5-1-.5 1-3 1-5 1z",                      // подарок
        "M6 10A6 7 0 1 0 18 10A6 7 0 1 0 6 10M11 17l-.5 1.500h3L13 17M12 18.500c-1 1.500 1 2 0 3.500", // шар
        "M4 13h16v8H4zM4 16c2 1.500 4 1.500 5.300 0 1.300 1.500 4 1.500 5.400 0 1.300 1.500 3.300 1.500 5.300 0M8 13v-3M12 13v-3M16 13v-3M8 7.5v.4M12 7.5v.4M16 7.5v.4", // торт
        "M7 4h10l4 5-9 11L3 9zM3 9h18M9.500 9L12 20l2.500-11M7 4l2.500 5L12 4l2.500 5L17 4",                                            // бриллиант
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M8 14c1 2 2.500 3 4 3s3-1 4-3M9 9.5v.4M15 9.5v.4",                        // смайл
        "M8 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M8.300 10.500L4 8v8l4.300-2.500M15.700 10.500L20 8v8l-4.300-2.500M10 12a2 2 0 0 1 4 0", // конфета
        "M12 12c-3-4-8-4-8 0s5 4 8 0zM12 12c3-4 8-4 8 0s-5 4-8 0zM12 12l-3 8M12 12l3 8"                                         // бант
    )

    /**
     * The globe's meridians are cubic curves from (12,3.5) to (12,20.5) with controls 3.5 units to
     * either side, so they bulge inside the radius-8.5 outline. The equator "M3.500 12h17" spans
     * exactly that outline's width, from x 3.5 to x 20.5.
     */
    val TRAVEL = arrayOf(
        "M21 3L3 10.500l7 2.500 2.500 7zM10 13L21 3",                                                                                   // самолёт
        "M12 21s-7-6.500-7-12a7 7 0 0 1 14 0c0 5.500-7 12-7 12zM9.5 9a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",                          // локация
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M15.500 8.500l-2 5-5 2 2-5z",                                                   // компас
        "M12 4L3 20h18zM12 11l-3.500 9M12 11l3.500 9",                                                                                 // палатка
        "M5 8h14a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1zM9 8V5.500a1 1 0 0 1 1-1h4a1 1 0 0 1 1 1V8M8 8v12M16 8v12", // чемодан
        "M4 8h3.500L9 5.500h6L16.500 8H20a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1zM8.5 13a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0", // фотоаппарат
        "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0M3.500 12h17M12 3.500c-3.500 3-3.500 14 0 17M12 3.500c3.500 3 3.500 14 0 17", // земной шар
        "M2.5 16a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0M14.5 16a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0M6 16l4-7h5l3 7M10.500 9.500L13.500 16H6M9 9h2.500M15 9l.5-2h2" // велосипед
    )

    /**
     * Small circles here are placed by their left edge. For example, "M5 10.5a1.5 1.5 …" is a toe
     * of radius 1.5 centered at (6.5,10.5). The bone's shaft is a single diagonal from (9.8,9.8)
     * to (14.2,14.2), joining two pairs of radius-2 knobs.
     */
    val PETS = arrayOf(
        "M12 13c-3 0-5 2.500-5 4.500 0 1.500 1.500 2 3 1.500 1.500-.5 2.500-.5 4 0 1.500.5 3 0 3-1.500 0-2-2-4.500-5-4.500zM5 10.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M8.5 7a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M12.5 7a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M16 10.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0", // лапка
        "M9.800 9.800l4.400 4.400M4.7 9.2a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M7.2 6.7a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M12.8 17.3a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M15.3 14.8a2 2 0 1 0 4 0a2 2 0 1 0 -4 0", // косточка
        "M5 5l3 4a7 7 0 0 1 8 0l3-4v8a7 7 0 0 1-14 0zM11 15.500l1 1 1-1M9.5 12.3v.4M14.5 12.3v.4",     // кошка
        "M6 7c-2 0-3 2-3 5l3 1v2a6 6 0 0 0 12 0v-2l3-1c0-3-1-5-3-5-2-2-10-2-12 0zM11 15h2l-1 1.500zM9.5 11.8v.4M14.5 11.8v.4", // собачка
        "M4 13a6 5 0 0 1 12 0c0 3-3 5-6 5s-6-2-6-5zM16 12l4-1-3.500 3M8 18v3M11 18v3M12.5 10.5v.4",                         // птичка
        "M7 15.5a5 5 0 1 0 10 0a5 5 0 1 0 -10 0M9.500 11C8 6.500 8.500 3 10 3s2 3 1.500 7.500M14.500 11C16 6.500 15.500 3 14 3s-2 3-1.500 7.500M10 15v.4M14 15v.4", // зайчик
        "M4 12a7 7 0 1 0 14 0a7 7 0 1 0 -14 0M6 8.500c4 0 8 3 9 8M4.500 13c3 0 6 2 7 6M9 5.500c4 1 7 4 8 8M17 16.500c2 1 3 3 5 3", // клубок ниток
        "M3 13h18l-2 6H5zM7 13a5 5 0 0 1 10 0"                                                             // миска с кормом
    )

    /**
     * Cloud, rain and storm share one outline shifted vertically, with bases at y 18, 15 and 14.
     * The shapes' A endpoints are absolute while their other steps are relative. Moving one of
     * these shapes therefore means changing both the M y-value and the A target y-value, for
     * example 11, 8 and 7.
     */
    val WEATHER = arrayOf(
        "M7 18a4 4 0 0 1-.5-8A6 6 0 0 1 18 11a3.5 3.5 0 0 1-.5 7z",                                                               // облако
        "M8 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M12 3v2.5M12 18.5V21M3 12h2.5M18.5 12H21M5.6 5.6l1.8 1.8M16.6 16.6l1.8 1.8M5.6 18.4l1.8-1.8M16.6 7.4l1.8-1.8", // солнце
        "M7 15a4 4 0 0 1-.5-8A6 6 0 0 1 18 8a3.500 3.500 0 0 1-.5 7zM8 18l-1 2.500M12 18l-1 2.500M16 18l-1 2.500",                      // дождь
        "M3 12a9 9 0 0 1 18 0zM12 12v7a2 2 0 0 1-4 0M12 2v1",                                                                     // зонт
        "M3 18a9 9 0 0 1 18 0M6.500 18a5.500 5.500 0 0 1 11 0M10 18a2 2 0 0 1 4 0",                                                 // радуга
        "M17 15A7 7 0 1 1 9 6.500a5.500 5.500 0 0 0 8 8.500zM17 4v3M15.500 5.500h3",                                                     // луна
        "M10 4a2 2 0 0 1 4 0v9.500a4 4 0 1 1-4 0zM12 9v6.500M10.8 17a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0",                       // термометр
        "M7 14a4 4 0 0 1-.5-8A6 6 0 0 1 18 7a3.500 3.500 0 0 1-.5 7zM12.500 14L10 17.500h3L11 21"                                      // гроза
    )

    /**
     * This set has nine entries, one more than every other set, so code must use the array's size
     * rather than assume eight per theme. The rhombus "M12 3l8 9-8 9-8-9z" visits (20,12), (12,21)
     * and (4,12), and z then returns it to (12,3).
     */
    val SHAPES = arrayOf(
        "M12 4l9 16H3z",                       // треугольник
        "M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0", // круг
        "M6 4h12a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", // скруглённый квадрат
        "M12 3l8 4.500v9L12 21l-8-4.500v-9z",      // шестиугольник
        "M12 3l8 9-8 9-8-9z",                  // ромб
        "M12 3l9 6.500-3.500 10.500h-11L3 9.500z",    // пентагон
        "M12 3l2.6 5.6 6.1.7-4.5 4.2 1.2 6-5.4-3-5.4 3 1.2-6L3.3 9.3l6.1-.7z", // звезда
        "M9 4h6v5h5v6h-5v5H9v-5H4V9h5z",     // крестик
        "M4 15a8 8 0 0 1 16 0z"                // арка
    )

    /**
     * The atom's orbits are ellipses with radii 9 and 3.5, rotated 0°, 60° and 120° by the third A
     * parameter. Each orbit starts and ends at opposite ends of its long axis. At 60° those points
     * are (12 − 9·cos60°, 12 − 9·sin60°) ≈ (7.5,4.21) and (16.5,19.79), so changing an angle means
     * recomputing both endpoints.
     */
    val STUDY = arrayOf(
        "M12 6c-2-1.500-5-2-8-1.500v13c3-.5 6 0 8 1.500 2-1.500 5-2 8-1.500v-13c-3-.5-6 0-8 1.500zM12 6v13", // книга
        "M4 20l1-4L16 5l3 3L8 19zM14 7l3 3M5 16l3 3", // карандаш
        "M9 17h6M10 20h4M8.500 14a6 6 0 1 1 7 0c-.5.5-.5 1.500-.5 3H9c0-1.500 0-2.500-.5-3z", // лампочка
        "M2 9l10-5 10 5-10 5zM6 11.500V16c2 2 10 2 12 0v-4.500M22 9v6", // шляпа выпускника
        "M9 3h6M10 3v6L4.500 19a1.500 1.500 0 0 0 1.300 2h12.400a1.500 1.500 0 0 0 1.300-2L14 9V3M7.500 15h9", // колба
        "M4 20V5l15 15zM8 16v-3l3 3z", // угольник
        "M10.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M3 12A9 3.5 0 1 0 21 12A9 3.5 0 1 0 3 12M7.5 4.21A9 3.5 60 1 0 16.5 19.79A9 3.5 60 1 0 7.5 4.21M16.5 4.21A9 3.5 120 1 0 7.5 19.79A9 3.5 120 1 0 16.5 4.21", // атом
        "M6 3h12a1 1 0 0 1 1 1v16a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1zM8 6h8v3H8zM8.5 12.8v.4M12 12.8v.4M15.5 12.8v.4M8.5 16.8v.4M12 16.8v.4M15.5 16.8v.4" // калькулятор
    )
}
