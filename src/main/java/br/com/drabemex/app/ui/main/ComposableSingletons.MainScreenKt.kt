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
internal object `ComposableSingletons$MainScreenKt` {

    /**
     * Title slot that shows the brand title composable.
     */
    internal val `lambda$1305671956`: @Composable () -> Unit = { BrandTitle() }

    /**
     * The DirectionsCar and Settings icons have content descriptions because they stand alone
     * without a text label, so accessibility services need a spoken name.
     */
    internal val `lambda$58832737`: @Composable () -> Unit = { Icon(Icons.Default.DirectionsCar, contentDescription = "Modo carro - Future Dial") }

    internal val `lambda$1364932938`: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = "Configurações") }

    /**
     * Icons passed with a null content description are decorative: each one sits beside a text
     * label like the next value, so screen readers announce only the text.
     */
    internal val `lambda$1314540722`: @Composable () -> Unit = { Icon(Icons.Outlined.Radio, null) }

    internal val `lambda$148246735`: @Composable () -> Unit = { Text("Rádios") }

    internal val `lambda$783580742`: @Composable () -> Unit = { Text("Favoritos") }

    internal val `lambda$-1291293974`: @Composable () -> Unit = { Icon(Icons.Default.MusicNote, null) }

    internal val `lambda$-1113351225`: @Composable () -> Unit = { Text("Tops") }

    internal val `lambda$1106741355`: @Composable () -> Unit = { Icon(Icons.Default.LibraryMusic, null) }

    internal val `lambda$1284684104`: @Composable () -> Unit = { Text("Gravações") }

    internal val `lambda$-790190612`: @Composable () -> Unit = { Icon(Icons.Default.CalendarMonth, null) }

    internal val `lambda$-612247863`: @Composable () -> Unit = { Text("Agendar") }

    /**
     * The RowScope receiver lets these fill a button's content slot, which lays its children out
     * in a Row.
     */
    internal val `lambda$-2059978273`: @Composable RowScope.() -> Unit = { Text("Atualizar agora") }

    internal val `lambda$710176930`: @Composable RowScope.() -> Unit = { Text("Usar esta versão") }

    internal val `lambda$576467961`: @Composable RowScope.() -> Unit = { Text("Depois") }

    /**
     * Leading icon for the offer to update, tinted with the theme's primary color so it follows
     * light and dark schemes.
     */
    internal val `lambda$678768665`: @Composable () -> Unit = { Icon(Icons.Default.Download, null, tint = MaterialTheme.colorScheme.primary) }

    internal val `lambda$1942603198`: @Composable RowScope.() -> Unit = { Text("Aguarde") }

    /**
     * The button is disabled, so its empty onClick never runs; it only shows the waiting label.
     * The label value is read when this lambda is composed, not while the object is being
     * initialized, so declaration order does not matter here.
     */
    internal val `lambda$1303286427`: @Composable () -> Unit = { TextButton(onClick = { }, enabled = false, content = `lambda$1942603198`) }

    /**
     * A 28dp indeterminate spinner with a 3dp stroke, shown while the update downloads.
     */
    internal val `lambda$386382840`: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp) }

    internal val `lambda$80748311`: @Composable () -> Unit = { Text("Baixando atualização") }

    /**
     * Same tinted icon as the update offer, kept as a separate instance for the ready-to-install
     * state.
     */
    internal val `lambda$93997015`: @Composable () -> Unit = { Icon(Icons.Default.Download, null, tint = MaterialTheme.colorScheme.primary) }

    internal val `lambda$-211637514`: @Composable () -> Unit = { Text("Atualização pronta") }

    internal val `lambda$1650217373`: @Composable RowScope.() -> Unit = { Text("Instalar") }

    internal val `lambda$125405280`: @Composable RowScope.() -> Unit = { Text("Depois") }

    /**
     * Failure state: the user can retry, or keep the installed version.
     */
    internal val `lambda$-504023339`: @Composable () -> Unit = { Text("Atualização não concluída") }

    internal val `lambda$444288513`: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

    internal val `lambda$746562490`: @Composable RowScope.() -> Unit = { Text("Usar esta versão") }

    internal val `lambda$1533959146`: @Composable () -> Unit = { Text("Configurações") }

    /**
     * The settings section labels all use maxLines = 1, so a long label is clipped, which is the
     * default overflow for Text, and never wraps to a second line.
     */
    internal val `lambda$-1250739897`: @Composable () -> Unit = { Text("Equalizador", maxLines = 1) }

    internal val `lambda$-746602704`: @Composable () -> Unit = { Text("Bluetooth", maxLines = 1) }

    internal val `lambda$-1775877553`: @Composable () -> Unit = { Text("Offline", maxLines = 1) }

    internal val `lambda$1489814894`: @Composable () -> Unit = { Text("Reprodução", maxLines = 1) }

    internal val `lambda$460540045`: @Composable () -> Unit = { Text("Privacidade", maxLines = 1) }

    internal val `lambda$-568734804`: @Composable () -> Unit = { Text("Sobre", maxLines = 1) }

    internal val `lambda$-1598009653`: @Composable () -> Unit = { Text("Dial", maxLines = 1) }

    /**
     * Close and reset actions for a settings dialog.
     */
    internal val `lambda$-1167734877`: @Composable RowScope.() -> Unit = { Text("Fechar") }

    internal val `lambda$2102942912`: @Composable RowScope.() -> Unit = { Text("Zerar") }

    /**
     * Icon, then an 8dp spacer, then text, all inside the button's Row. The same pattern repeats
     * in the link and action buttons below.
     */
    internal val `lambda$723854749`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Language, null)
        Spacer(Modifier.width(8.dp))
        Text("Abrir site Top Rádios")
    }

    internal val `lambda$-1588237036`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, null)
        Spacer(Modifier.width(8.dp))
        Text("Contato e suporte")
    }

    internal val `lambda$-1406503787`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PrivacyTip, null)
        Spacer(Modifier.width(8.dp))
        Text("Política de privacidade")
    }

    internal val `lambda$1339201691`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, null)
        Spacer(Modifier.width(8.dp))
        Text("Copiar diagnóstico")
    }

    internal val `lambda$65745531`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Bluetooth, null)
        Spacer(Modifier.width(8.dp))
        Text("Permitir Bluetooth")
    }

    /**
     * Stand-alone delete button for a saved profile, so it carries a content description.
     */
    internal val `lambda$-1994659605`: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "Remover perfil") }

    internal val `lambda$-282196682`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text("Salvar perfil")
    }

    /**
     * Text comes first and the icon trails. The 17dp icon is auto-mirrored, so it flips in
     * right-to-left layouts.
     */
    internal val `lambda$1632352191`: @Composable RowScope.() -> Unit = {
        Text("Ver rankings no site")
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(17.dp))
    }

    internal val `lambda$-1521975758`: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

    /**
     * LazyItemScope receiver: fills a lazy list item slot, showing the empty-recordings
     * placeholder when there is nothing to list.
     */
    internal val `lambda$141432861`: @Composable LazyItemScope.() -> Unit = { EmptyRecordings() }

    /**
     * Overflow-menu trigger for a single recording. Its content description names the menu,
     * because the icon has no visible text.
     */
    internal val `lambda$-374654737`: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Opções da gravação") }

    /**
     * Menu entries come as text and leading-icon pairs: rename, trim a copy, delete.
     */
    internal val `lambda$-761712936`: @Composable () -> Unit = { Text("Renomear") }

    internal val `lambda$-1562862309`: @Composable () -> Unit = { Icon(Icons.Default.Edit, null) }

    internal val `lambda$666432207`: @Composable () -> Unit = { Text("Cortar cópia") }

    internal val `lambda$-438969262`: @Composable () -> Unit = { Icon(Icons.Default.ContentCut, null) }

    internal val `lambda$684858960`: @Composable () -> Unit = { Text("Excluir") }

    /**
     * The delete entry's icon uses the scheme's error color to mark a destructive action.
     */
    internal val `lambda$-420542509`: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) }

    /**
     * Title, field label and buttons for the rename dialog.
     */
    internal val `lambda$585030077`: @Composable () -> Unit = { Text("Renomear gravação") }

    internal val `lambda$1940370712`: @Composable () -> Unit = { Text("Nome") }

    internal val `lambda$1209704054`: @Composable RowScope.() -> Unit = { Text("Salvar") }

    internal val `lambda$-1686309640`: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * Delete confirmation. The confirm text uses the error color, matching the delete menu icon.
     */
    internal val `lambda$954192075`: @Composable () -> Unit = { Text("Excluir gravação?") }

    internal val `lambda$1578866052`: @Composable RowScope.() -> Unit = { Text("Excluir", color = MaterialTheme.colorScheme.error) }

    internal val `lambda$-1317147642`: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * The trim dialog saves a trimmed copy, as its labels say.
     */
    internal val `lambda$164587328`: @Composable () -> Unit = { Text("Cortar cópia") }

    internal val `lambda$-1166604743`: @Composable RowScope.() -> Unit = { Text("Salvar cópia") }

    internal val `lambda$-803138245`: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    /**
     * Search field slots: placeholder text, a leading search icon, and a trailing clear button
     * that has its own content description.
     */
    internal val `lambda$185673851`: @Composable () -> Unit = { Text("Buscar rádio, cidade ou estilo") }

    internal val `lambda$-286323558`: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

    internal val `lambda$1561265312`: @Composable () -> Unit = { Icon(Icons.Default.Clear, "Limpar busca") }

    /**
     * Labels for the station type filter: all, FM and web.
     */
    internal val `lambda$-345200523`: @Composable () -> Unit = { Text("Todas") }

    internal val `lambda$1842297196`: @Composable () -> Unit = { Text("FM") }

    internal val `lambda$2091575597`: @Composable () -> Unit = { Text("Web") }

    /**
     * Close-player button. It has no text label, so it carries a content description.
     */
    internal val `lambda$253582087`: @Composable () -> Unit = { Icon(Icons.Default.Close, "Fechar player") }

    /**
     * Stop-recording control, tinted with the error color so it stands out while a recording runs.
     */
    internal val `lambda$-2103292099`: @Composable () -> Unit = { Icon(Icons.Default.StopCircle, "Parar gravação", tint = MaterialTheme.colorScheme.error) }

    /**
     * Retry label for a failed load, a separate instance from the other two retry labels above.
     */
    internal val `lambda$-1524259543`: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

}
