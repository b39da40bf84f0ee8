/*
 * Holds the fixed, state-free pieces of the main screen's UI: labels, icons, button contents and
 * small layouts that capture nothing from their callers. Each piece is a val on one object, so
 * each lambda is built once and the same instance is handed to a composable on every
 * recomposition. Callers pick them by name and pass them as slots such as title, icon, label, text
 * or button content. The RowScope and LazyItemScope types must match the slot they fill.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the main screen.
internal object ComposableSingletonsMainScreenKt {

    /**
     * Title slot that shows the brand title composable.
     */
    internal val brandTitle: @Composable () -> Unit = { BrandTitle() }

    /**
     * The DirectionsCar and Settings icons have content descriptions because they stand alone
     * without a text label, so accessibility services need a spoken name.
     */
    internal val carModeIcon: @Composable () -> Unit = { Icon(Icons.Default.DirectionsCar, contentDescription = "Modo carro - Future Dial") }

    internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = "Configurações") }

    /**
     * Icons passed with a null content description are decorative: each one sits beside a text
     * label like the next value, so screen readers announce only the text.
     */
    internal val radiosTabIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Radio, null) }

    internal val radiosTabLabel: @Composable () -> Unit = { Text("Rádios") }

    internal val favoritesTabLabel: @Composable () -> Unit = { Text("Favoritos") }

    internal val topSongsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.MusicNote, null) }

    internal val topSongsTabLabel: @Composable () -> Unit = { Text("Tops") }

    internal val recordingsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.LibraryMusic, null) }

    internal val recordingsTabLabel: @Composable () -> Unit = { Text("Gravações") }

    internal val schedulesTabIcon: @Composable () -> Unit = { Icon(Icons.Default.CalendarMonth, null) }

    internal val schedulesTabLabel: @Composable () -> Unit = { Text("Agendar") }

    /**
     * The RowScope receiver lets these fill a button's content slot, which lays its children out
     * in a Row.
     */
    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = { Text("Atualizar agora") }

    internal val keepVersionButtonContent: @Composable RowScope.() -> Unit = { Text("Usar esta versão") }

    internal val updateLaterButtonContent: @Composable RowScope.() -> Unit = { Text("Depois") }

    /**
     * Leading icon for the offer to update, tinted with the theme's primary color so it follows
     * light and dark schemes.
     */
    internal val updateOfferIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, null, tint = MaterialTheme.colorScheme.primary) }

    internal val waitButtonContent: @Composable RowScope.() -> Unit = { Text("Aguarde") }

    /**
     * The button is disabled, so its empty onClick never runs; it only shows the waiting label.
     * The label value is read when this lambda is composed, not while the object is being
     * initialized, so declaration order does not matter here.
     */
    internal val waitButton: @Composable () -> Unit = { TextButton(onClick = { }, enabled = false, content = waitButtonContent) }

    /**
     * A 28dp indeterminate spinner with a 3dp stroke, shown while the update downloads.
     */
    internal val downloadProgressIcon: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp) }

    internal val downloadingTitle: @Composable () -> Unit = { Text("Baixando atualização") }

    /**
     * Same tinted icon as the update offer, kept as a separate instance for the ready-to-install
     * state.
     */
    internal val updateReadyIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, null, tint = MaterialTheme.colorScheme.primary) }

    internal val updateReadyTitle: @Composable () -> Unit = { Text("Atualização pronta") }

    internal val installButtonContent: @Composable RowScope.() -> Unit = { Text("Instalar") }

    internal val installLaterButtonContent: @Composable RowScope.() -> Unit = { Text("Depois") }

    /**
     * Failure state: the user can retry, or keep the installed version.
     */
    internal val updateFailedTitle: @Composable () -> Unit = { Text("Atualização não concluída") }

    internal val retryUpdateButtonContent: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

    internal val keepVersionOnFailureButtonContent: @Composable RowScope.() -> Unit = { Text("Usar esta versão") }

    internal val settingsTitle: @Composable () -> Unit = { Text("Configurações") }

    /**
     * The settings section labels all use maxLines = 1, so a long label is clipped, which is the
     * default overflow for Text, and never wraps to a second line.
     */
    internal val equalizerTabLabel: @Composable () -> Unit = { Text("Equalizador", maxLines = 1) }

    internal val bluetoothTabLabel: @Composable () -> Unit = { Text("Bluetooth", maxLines = 1) }

    internal val offlineTabLabel: @Composable () -> Unit = { Text("Offline", maxLines = 1) }

    internal val playbackTabLabel: @Composable () -> Unit = { Text("Reprodução", maxLines = 1) }

    internal val privacyTabLabel: @Composable () -> Unit = { Text("Privacidade", maxLines = 1) }

    internal val aboutTabLabel: @Composable () -> Unit = { Text("Sobre", maxLines = 1) }

    internal val dialTabLabel: @Composable () -> Unit = { Text("Dial", maxLines = 1) }

    /**
     * Close and reset actions for a settings dialog.
     */
    internal val closeSettingsButtonContent: @Composable RowScope.() -> Unit = { Text("Fechar") }

    internal val resetEqualizerButtonContent: @Composable RowScope.() -> Unit = { Text("Zerar") }

    /**
     * Icon, then an 8dp spacer, then text, all inside the button's Row. The same pattern repeats
     * in the link and action buttons below.
     */
    internal val openSiteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Language, null)
        Spacer(Modifier.width(8.dp))
        Text("Abrir site Top Rádios")
    }

    internal val contactSupportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, null)
        Spacer(Modifier.width(8.dp))
        Text("Contato e suporte")
    }

    internal val privacyPolicyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PrivacyTip, null)
        Spacer(Modifier.width(8.dp))
        Text("Política de privacidade")
    }

    internal val copyDiagnosticsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, null)
        Spacer(Modifier.width(8.dp))
        Text("Copiar diagnóstico")
    }

    internal val allowBluetoothButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Bluetooth, null)
        Spacer(Modifier.width(8.dp))
        Text("Permitir Bluetooth")
    }

    /**
     * Stand-alone delete button for a saved profile, so it carries a content description.
     */
    internal val deleteProfileIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "Remover perfil") }

    internal val saveProfileButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text("Salvar perfil")
    }

    /**
     * Text comes first and the icon trails. The 17dp icon is auto-mirrored, so it flips in
     * right-to-left layouts.
     */
    internal val rankingsSiteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Ver rankings no site")
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(17.dp))
    }

    internal val retryTopSongsButtonContent: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

    /**
     * LazyItemScope receiver: fills a lazy list item slot, showing the empty-recordings
     * placeholder when there is nothing to list.
     */
    internal val emptyRecordingsItem: @Composable LazyItemScope.() -> Unit = { EmptyRecordings() }

    /**
     * Overflow-menu trigger for a single recording. Its content description names the menu,
     * because the icon has no visible text.
     */
    internal val recordingMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Opções da gravação") }

    /**
     * Menu entries come as text and leading-icon pairs: rename, trim a copy, delete.
     */
    internal val renameMenuLabel: @Composable () -> Unit = { Text("Renomear") }

    internal val renameMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, null) }

    internal val trimMenuLabel: @Composable () -> Unit = { Text("Cortar cópia") }

    internal val trimMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCut, null) }

    internal val deleteMenuLabel: @Composable () -> Unit = { Text("Excluir") }

    /**
     * The delete entry's icon uses the scheme's error color to mark a destructive action.
     */
    internal val deleteMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) }

    /**
     * Title, field label and buttons for the rename dialog.
     */
    internal val renameDialogTitle: @Composable () -> Unit = { Text("Renomear gravação") }

    internal val recordingNameLabel: @Composable () -> Unit = { Text("Nome") }

    internal val saveNameButtonContent: @Composable RowScope.() -> Unit = { Text("Salvar") }

    internal val cancelRenameButtonContent: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * Delete confirmation. The confirm text uses the error color, matching the delete menu icon.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = { Text("Excluir gravação?") }

    internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("Excluir", color = MaterialTheme.colorScheme.error) }

    internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * The trim dialog saves a trimmed copy, as its labels say.
     */
    internal val trimDialogTitle: @Composable () -> Unit = { Text("Cortar cópia") }

    internal val saveCopyButtonContent: @Composable RowScope.() -> Unit = { Text("Salvar cópia") }

    internal val cancelTrimButtonContent: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * Search field slots: placeholder text, a leading search icon, and a trailing clear button
     * that has its own content description.
     */
    internal val searchPlaceholder: @Composable () -> Unit = { Text("Buscar rádio, cidade ou estilo") }

    internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

    internal val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, "Limpar busca") }

    /**
     * Labels for the station type filter: all, FM and web.
     */
    internal val allTypesLabel: @Composable () -> Unit = { Text("Todas") }

    internal val fmTypeLabel: @Composable () -> Unit = { Text("FM") }

    internal val webTypeLabel: @Composable () -> Unit = { Text("Web") }

    /**
     * Close-player button. It has no text label, so it carries a content description.
     */
    internal val closePlayerIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Fechar player") }

    /**
     * Stop-recording control, tinted with the error color so it stands out while a recording runs.
     */
    internal val stopRecordingIcon: @Composable () -> Unit = { Icon(Icons.Default.StopCircle, "Parar gravação", tint = MaterialTheme.colorScheme.error) }

    /**
     * Retry label for a failed load, a separate instance from the other two retry labels above.
     */
    internal val retryCatalogButtonContent: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

}
