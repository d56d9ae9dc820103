// Stand-in for the outside network-diagnosis SDK's manager (com.heytap.nearx.http.detector): holds the product it
// diagnoses for and the cloud-config instance its probing is steered by.
package com.heytap.nearx.http.detector

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

class NetworkDetectorManager(val context: Context, val productId: String, val cloudConfig: CloudConfigCtrl)
