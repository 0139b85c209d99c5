package com.amazon.dcp.ota;

parcelable OTAInstallWaitReason;
