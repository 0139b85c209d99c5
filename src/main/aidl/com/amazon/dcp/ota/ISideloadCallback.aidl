package com.amazon.dcp.ota;

import com.amazon.dcp.ota.Sideload;

/** Told by the OTA controller service when a sideload file is found or lost. */
oneway interface ISideloadCallback {
    void onSideloadFound(in Sideload sideload);
    void onSideloadLost();
}
