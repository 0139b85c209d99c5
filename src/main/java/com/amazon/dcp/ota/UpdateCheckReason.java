/*
 * Maps update-check reasons to integer codes and carries them through Android Parcels as a single
 * int. writeToParcel writes the code, and CREATOR reads it back through fromValue, so a code that
 * matches no constant decodes to Unknown instead of failing.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

/** Enumeration of reasons for checking software update. */
public enum UpdateCheckReason implements Parcelable {
  /** Scheduled */
  Scheduled(1),
  /** Unscheduled software update check */
  Unscheduled(2),
  /** User initiated */
  UserInitiated(3),
  Unknown(Integer.MAX_VALUE);

  public static final Parcelable.Creator<UpdateCheckReason> CREATOR =
      new Parcelable.Creator<UpdateCheckReason>() {
        @Override
        public UpdateCheckReason createFromParcel(Parcel in) {
          return UpdateCheckReason.fromValue(in.readInt());
        }

        @Override
        public UpdateCheckReason[] newArray(int size) {
          return new UpdateCheckReason[size];
        }
      };

  private final int mValue;

  UpdateCheckReason(int value) {
    mValue = value;
  }

  public int value() {
    return this.mValue;
  }

  /**
   * Scans values() in declaration order and returns the first match. For example, 2 gives
   * Unscheduled, while 0 or 7 gives Unknown.
   */
  public static UpdateCheckReason fromValue(int value) {
    UpdateCheckReason[] reasons = values();
    int count = reasons.length;

    for (int i = 0; i < count; ++i) {
      UpdateCheckReason reason = reasons[i];
      if (reason.value() == value) {
        return reason;
      }
    }

    return Unknown;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(this.mValue);
  }
}
