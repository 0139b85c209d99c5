package com.amazon.dcp.ota;

parcelable UpdateType;
