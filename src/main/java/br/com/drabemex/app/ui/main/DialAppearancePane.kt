/*
 * Renders two radio-button lists: one picks a dial appearance and the other picks a station logo
 * style, each showing every enum entry. Both panes are stateless. The caller passes in the current
 * value and gets the tapped option through onSelect, so the checked row changes only when the
 * caller passes a new value back. The two panes share one layout and differ only in title, gap
 * under the title and enum type.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import br.com.drabemex.app.dial.DialAppearance
import br.com.drabemex.app.dial.DialLogoStyle

@Composable
fun DialAppearancePane(
    selected: DialAppearance,
    onSelect: (DialAppearance) -> Unit
) {
    // selectableGroup marks the rows as one set of mutually exclusive choices for accessibility
    // services.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Aparência do Dial",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        // Rows follow the enum's declaration order, so reordering DialAppearance reorders the
        // list. Tapping the row that is already checked still calls onSelect with the same value.
        DialAppearance.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = selected == option,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null because the row's selectable handles the tap, so the button is
                // neither a second touch target nor announced twice.
                RadioButton(selected = selected == option, onClick = null)
                Spacer(Modifier.width(12.dp))
                Text(option.label)
            }
        }
    }
}

/** Subpainel “Logo da emissora”. */
@Composable
fun DialLogoStylePane(
    selected: DialLogoStyle,
    onSelect: (DialLogoStyle) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Logo da emissora",
            style = MaterialTheme.typography.titleMedium
        )
        // This gap is 8dp, smaller than the 12dp used under the appearance title.
        Spacer(Modifier.height(8.dp))
        DialLogoStyle.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = selected == option,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checked state comes from the same equality test as the row's selectable, so
                // both always agree.
                RadioButton(selected = selected == option, onClick = null)
                Spacer(Modifier.width(12.dp))
                Text(option.label)
            }
        }
    }
}
