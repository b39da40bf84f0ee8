/*
 * Holds fixed, state-free composable lambdas for the schedule screen: Portuguese button labels, a
 * dialog title, edit and delete icons, a search placeholder and an empty-list item. Each is a val
 * on a singleton object, so every caller reuses the same lambda instance instead of building a new
 * one on each composition.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, state-free composable contents used by the schedule screen. */
internal object ComposableSingletonsScheduleScreenKt {
    /**
     * This and cancelRemoveButtonContent show the same "Cancelar" text but are separate instances,
     * so changing one label leaves the other button unchanged.
     */
    internal val cancelEditButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val allowAlarmsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Permitir alarmes")
    }

    internal val cancelRemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val removeDialogTitle: @Composable () -> Unit = {
        Text(text = "Remover agendamento?")
    }

    /**
     * The icon has a null description, so the Text beside it gives the button its accessible
     * label; the 8.dp spacer keeps the two apart.
     */
    internal val newScheduleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Novo agendamento")
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Salvar")
    }

    /**
     * This icon and the edit icon have no text beside them, so each carries its own spoken
     * description.
     */
    internal val deleteScheduleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Remover agendamento",
        )
    }

    internal val confirmRemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Remover")
    }

    internal val editScheduleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Editar agendamento",
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as the body of a lazy list
     * item.
     */
    internal val emptySchedulesItem: @Composable LazyItemScope.() -> Unit = {
        EmptySchedules()
    }

    internal val searchRadioPlaceholder: @Composable () -> Unit = {
        Text(text = "Buscar rádio")
    }
}
