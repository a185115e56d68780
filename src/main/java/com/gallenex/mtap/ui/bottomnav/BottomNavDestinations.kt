/*
 * Holds the two bottom-navigation destination bodies as lambdas that take an AnimatedContentScope
 * receiver and a NavBackStackEntry, which they ignore.
 */
package com.gallenex.mtap.ui.bottomnav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.gallenex.mtap.ui.home.HomeFragment
import com.gallenex.mtap.ui.settings.SettingsFragment

/**
 * Each lambda calls only its screen: HomeFragment() or SettingsFragment().
 */
internal object BottomNavDestinations {
  // Home destination: only instantiates the fragment
  internal val homeDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeFragment()
  }

  // Settings destination: only instantiates the fragment
  internal val settingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SettingsFragment()
  }
}
