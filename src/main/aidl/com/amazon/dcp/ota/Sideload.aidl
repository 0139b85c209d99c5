package com.amazon.dcp.ota;

parcelable Sideload;
