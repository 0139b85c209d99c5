package com.amazon.dcp.ota;

parcelable UpdateCheckReason;
