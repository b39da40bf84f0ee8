/*
 * Holds the fixed texts and icons of an expanded player as composable lambdas stored in vals of
 * one object. They cover close and title text, the search field's placeholder and icons, an
 * empty-result row, a collapse icon and the previous and next controls. Each lambda is created
 * once, so every use passes the same instance, and none reads parameters or state. RowScope and
 * LazyItemScope receivers limit a piece to Row-based slots, such as button content, or to lazy
 * list items.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holder for [ComposableSingletonsExpandedPlayerKt] singleton object.
 */
object ComposableSingletonsExpandedPlayerKt {

  internal val closeButtonContent: @Composable RowScope.() -> Unit = { 
    Text("Fechar")
  }

  internal val chooseRadioTitle: @Composable () -> Unit = { 
    Text("Escolher rádio")
  }

  internal val searchRadioPlaceholder: @Composable () -> Unit = { 
    Text("Buscar rádio")
  }

  /**
   * A null content description marks the search icon as decorative, so accessibility services skip
   * it.
   */
  internal val searchIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  internal val clearSearchIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Filled.Clear, contentDescription = "Limpar busca")
  }

  internal val noRadioFoundItem: @Composable LazyItemScope.() -> Unit = { 
    Text(modifier = Modifier.padding(vertical = 16.dp), text = "Nenhuma rádio encontrada")
  }

  internal val collapsePlayerIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = "Recolher player")
  }

  /**
   * The 36 dp size is set on both skip icons, so the previous and next controls match.
   */
  internal val previousRadioIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Filled.SkipPrevious,
      contentDescription = "Rádio anterior",
      modifier = Modifier.size(36.dp)
    )
  }

  internal val nextRadioIcon: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Filled.SkipNext,
      contentDescription = "Próxima rádio",
      modifier = Modifier.size(36.dp)
    )
  }
}
