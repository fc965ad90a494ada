/*
 * Names each prescription kind by the words or paper hues that identify it; unknown carries
 * neither list.
 */
package com.lanlabex.model

/**
 * The kinds of prescription. identifier holds printed words that name the form; hueRange holds the
 * paper's hue in degrees. The e-prescription printout is named by its header and has no colour;
 * the paper forms go by colour. When several types match, the first declared wins.
 */
enum class PrescriptionType(
    val identifier: List<String> = listOf(),
    val hueRange: List<ClosedFloatingPointRange<Float>> = listOf(),
) {
    erezept(identifier = listOf("Ausdruck zur Einlösung")),
    // Pink paper: its hues wrap past 360.
    kassenrezept(hueRange = listOf(320f..360f, 0f..10f)),
    privatrezept(hueRange = listOf(190f..250f)),
    gruenesrezept(hueRange = listOf(80f..170f)),
    btmrezept(hueRange = listOf(40f..70f)),
    /**
     * Hues in the gaps between the ranges, such as 75 or 300 degrees, fall in no paper type.
     */
    unknown;
}
