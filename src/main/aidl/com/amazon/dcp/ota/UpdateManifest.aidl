package com.amazon.dcp.ota;

parcelable UpdateManifest;
