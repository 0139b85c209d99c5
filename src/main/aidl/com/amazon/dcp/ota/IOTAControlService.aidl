package com.amazon.dcp.ota;

import com.amazon.dcp.ota.ISideloadCallback;
import com.amazon.dcp.ota.OTAInstallWaitReason;
import com.amazon.dcp.ota.Sideload;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;

/** The Central Service's OTA controller service, as bound by OTAController. */
interface IOTAControlService {
    List<UpdateManifest> checkForUpdates(in UpdateCheckReason reason, in List<UpdateType> types);
    long getLastCheckTimeInMillis();
    long getLastOSInstallationTime();
    long getLastInstallationTime(String packageName);
    List<UpdateManifest> getActiveUpdates(in List<UpdateType> types);
    long getNextCheckTimeInMillis();
    UpdateManifest processManifest(in UpdateManifest manifest);
    List<OTAInstallWaitReason> getReasonsNotToInstallUpdates(in UpdateManifest manifest);
    void startInstallUpdates(in UpdateManifest manifest);
    boolean cancelUpdates(in UpdateManifest manifest);
    void registerSideloadCallback(ISideloadCallback callback);
    /** Returns an OTASideloadException.ErrorType value. */
    int ensureSideloadCanBeInstalled(in Sideload sideload);
    /** Returns an OTASideloadException.ErrorType value. */
    int installSideload(in Sideload sideload);
}
