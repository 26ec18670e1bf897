/*
 * Pairs a tab with its display label and composable icon content.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.runtime.Composable

internal data class TabSpec(val tab: Tab, val label: String, val icon: @Composable () -> Unit)
