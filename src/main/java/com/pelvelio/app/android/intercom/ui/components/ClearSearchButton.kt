/*
 * Shows a clear icon only while the search text is non-empty, and tapping it empties the shared
 * query.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ClearSearchButton(
    searchQuery: MutableState<String>
) {
    if (searchQuery.value.length > 0) {
        // Remember with no keys keeps the first click handler for as long as this button stays in
        // composition.
        IconButton(onClick = remember { { searchQuery.value = "" } }) {
            Icon(Icons.Default.Clear, contentDescription = null)
        }
    }
}
