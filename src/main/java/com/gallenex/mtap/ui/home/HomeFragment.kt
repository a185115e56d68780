/*
 * Renders the home area as a Compose tree hosted inside a fragment, choosing screens and dialogs
 * from flags held in a view model shared with the hosting activity. Dialogs and the main screen
 * are picked independently, so one dialog can appear over whichever screen is shown. Payment and
 * bottom-bar actions are passed back to the host, which must be a HomeActivity.
 */
package com.gallenex.mtap.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.gallenex.mpmpro.ui.dialogs.PinDialog
import com.gallenex.mtap.HomeActivity
import com.gallenex.mtap.databinding.FragmentHomeBinding
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.dialogs.CheckoutCardWaitDialog
import com.gallenex.mtap.ui.dialogs.WaitingDialog
import com.gallenex.mtap.ui.theme.MPMPROTheme

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null

    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the activity and other fragments read and write the same flags
     * this fragment draws from.
     */
    private val homeViewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Keeps the composition alive until the fragment's view lifecycle is destroyed, not
            // just until the view detaches from its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MPMPROTheme {
                    HomeScreen(Modifier)
                }
            }
        }
    }

    @Composable
    fun HomeScreen(
        modifier: Modifier
    ) {
        // At most one dialog shows, by priority: if both waiting flags are true, only
        // WaitingDialog appears.
        when {
            homeViewModel.showWaitingDialog.value -> {
                WaitingDialog(homeViewModel)
            }
            homeViewModel.showCheckoutWaitingDialog.value -> {
                CheckoutCardWaitDialog(homeViewModel){
                    (activity as HomeActivity).onCheckoutPaymentCancel()
                }
            }
            homeViewModel.showKeyDialog.value -> {
                PinDialog(homeViewModel) { key ->
                    if (HomeActivity.myPref.getString("hub_key", "") == key) {
                        // Both flags are cleared, so the next pass falls through to the device
                        // list unless login or checkout is set.
                        homeViewModel.showKeyDialog.value = false
                        homeViewModel.showCoverScreen.value = false
                        (activity as HomeActivity).showBottomBar()
                    } else
                        homeViewModel.missingKey.value = true
                }
            }
        }

        Box(modifier = Modifier) {
            // The first true flag wins, so login hides checkout and the cover screen.
            when {
                homeViewModel.showLoginScreen.value -> {
                    QRLoginScreen(homeViewModel) {
                    }
                }
                homeViewModel.showCheckout.value -> {
                    CheckoutScreen(homeViewModel) {
                        (activity as HomeActivity).onCheckoutPayment()
                    }
                }
                homeViewModel.showCoverScreen.value -> {
                    CoverScreen(homeViewModel)
                }
                else -> {
                    DeviceListScreen(
                        homeViewModel,
                        requireActivity()
                    )
                }
            }
        }
    }

    @Preview(showBackground = true)
    @Composable
    fun HomeScreenPreview() {
        MPMPROTheme {
            HomeScreen(Modifier)
        }
    }

}
