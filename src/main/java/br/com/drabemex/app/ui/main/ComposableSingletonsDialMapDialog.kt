/*
 * Holds fixed pieces of a map dialog's UI as composable lambdas stored in vals of one object, so
 * every caller reuses the same lambda instance. The pieces are a close icon, a search label, an
 * empty-result row, a credit line and a button caption, and none takes parameters or reads state.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holder for [ComposableSingletonsDialMapDialogKt] singleton object.
 */
object ComposableSingletonsDialMapDialogKt {

  /**
   * Screen readers announce this content description for the icon-only close control.
   */
  internal val closeMapIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Fechar mapa")
  }

  internal val citySearchLabel: @Composable () -> Unit = { 
    Text("Cidade ou estado do catálogo")
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
   */
  internal val noCityFoundItem: @Composable LazyItemScope.() -> Unit = { 
    Text(modifier = Modifier.padding(8.dp), text = "Nenhuma cidade encontrada no catálogo")
  }

  internal val mapCreditContent: @Composable RowScope.() -> Unit = { 
    Text("OpenStreetMap", style = MaterialTheme.typography.labelSmall)
  }

  internal val tuneRegionButtonContent: @Composable RowScope.() -> Unit = { 
    Text("Sintonizar nesta região")
  }
}
