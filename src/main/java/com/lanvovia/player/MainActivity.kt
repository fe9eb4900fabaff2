/*
 * Hosts the player's Compose UI and its PlayerViewModel. onCreate first starts collecting the view
 * model's bringToFront flow in the activity's lifecycle scope, and each emission relaunches this
 * activity with reorder flags so the existing instance comes forward; then it sets the themed
 * content.
 */
package com.lanvovia.player

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.lanvovia.player.ui.theme.GvtTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    val vm: PlayerViewModel by ViewModelLazy(
        PlayerViewModel::class,
        MainActivityViewModelStoreProducer(this),
        MainActivityViewModelFactoryProducer(this),
        MainActivityCreationExtrasProducer(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection is cancelled with the lifecycle scope when the activity is destroyed.
            vm.bringToFront.collect { bringSelfToFront() }
        }
        setContent { GvtTheme { MainActivityContent(this).invoke() } }
    }

    /** Reorders the existing activity to the front of its task instead of starting a new one. */
    private fun bringSelfToFront() {
        // REORDER_TO_FRONT moves an existing instance up, and SINGLE_TOP keeps one already on top
        // from being created again.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }
}
