/*
 * Draws a white, full-height column with a colored header row, a device-count line, and a
 * scrolling list with one DeviceCard per entry in the view model's discovered-device list. The
 * logo URL, name, count and list are all read from HomeViewModel during composition. Header
 * buttons send actions back by casting the activity to HomeActivity. The refresh button also sets
 * the view model's waiting-dialog flag. The activity passed in must be a HomeActivity, or either
 * button click throws ClassCastException.
 */
package com.gallenex.mtap.ui.home

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import coil3.compose.AsyncImage
import com.gallenex.mtap.HomeActivity
import com.gallenex.mtap.R
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.theme.MohidRed
import com.gallenex.mtap.utils.DataStore

/**
 * Needs both the view model, which supplies the displayed values, and the hosting activity, which
 * receives button actions and is passed on to every DeviceCard.
 */
@Composable
fun DeviceListScreen(
    homeViewModel: HomeViewModel,
    activity: FragmentActivity
){
    Column(
        modifier = Modifier
            .background(Color.White)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Row(
            modifier = Modifier
                .background(MohidRed),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // When loading the logo URL fails, the bundled drawable is painted instead and the
            // failure result is logged under a debug tag. Padding comes after size, so the image
            // sits 4dp inside the 50dp white circle.
            AsyncImage(
                model = homeViewModel.masjidLogoUrl.value,
                contentDescription = DataStore.mName,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White)
                    .size(50.dp)
                    .padding(4.dp),
                error = painterResource(R.drawable.mohidred),
                onError = { error -> Log.d("FHD_DBG", "LOGO IMG LOAD ERROR: ${error.result}") },
                contentScale = ContentScale.Crop
            )

            // This is the only weighted child in the row, so it takes all width left after the
            // logo and both buttons are measured. The 0.7 value has no effect unless another child
            // is also weighted.
            Text(
                text = homeViewModel.masjidName.value,
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    .weight(0.7f),
                maxLines = 2,
                style = TextStyle(
                    color = Color(0xFFD7DADD),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal
                ),
            )

            // The cast is checked only when clicked, so a non-HomeActivity host fails here at run
            // time.
            IconButton(onClick = {(activity as HomeActivity).hideBottomBar()}) {
                Icon(
                    modifier = Modifier.fillMaxHeight(),
                    painter = painterResource(R.drawable.backdropgry),
                    contentDescription = null,
                    tint = Color(0xFFFBD8DD)
                )
            }

            // The waiting flag is set before the refresh request, so the dialog state is raised
            // even if the request returns at once.
            IconButton(onClick = {
                homeViewModel.showWaitingDialog.value = true
                (activity as HomeActivity).manualRefreshMTapDeviceList(MTAPService.MTAP_STATE_REFRESH)}) {
                Icon(
                    modifier = Modifier.fillMaxHeight(),
                    painter = painterResource(R.drawable.mastercardflat),
                    contentDescription = null,
                    tint = Color(0xFFFBD8DD)
                )
            }
        }

        // The count comes from numberOfDevicesFound, not from the list size. It shows whatever
        // that field holds.
        Text(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 0.dp)
                .align(Alignment.Start),
            text = "Devices Found (${homeViewModel.numberOfDevicesFound.value})",
            maxLines = 2,
            style = TextStyle(
                color = Color(0xFFAAAAAA),
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal),
        )

        // The list takes 80% of the height the column offers it, and its cards are spaced 18dp
        // apart.
        LazyColumn(
            modifier = Modifier
                .padding(horizontal = 36.dp, vertical = 0.dp)
                .fillMaxHeight(0.8f),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.Top)
        ) {
            // Items are addressed by position only. When the list changes, a card is matched to
            // whatever device now sits at that index.
            items(homeViewModel.discoveredDevicesListViewModel.size) { index ->
                DeviceCard(deviceInfoModel = homeViewModel.discoveredDevicesListViewModel[index], activity)
            }
        }
    }
}
