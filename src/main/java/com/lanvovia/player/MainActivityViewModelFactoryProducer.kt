/*
 * Gives the activity's default view model factory each time it is invoked, with no caching.
 */
package com.lanvovia.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
