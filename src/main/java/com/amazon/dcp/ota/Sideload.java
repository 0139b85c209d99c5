/*
 * Pairs a sideload File with its BuildProperties and makes them Parcelable. The version,
 * signature, model, build-type and device getters delegate to the properties. writeToParcel writes
 * a format version int, then the File as Serializable, then the properties. fromParcel reads them
 * back in that same order, and CREATOR routes unparceling through it.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.dcp.framework.Checks;

import java.io.File;

public class Sideload
  implements Parcelable
{
  public static final Parcelable.Creator<Sideload> CREATOR = new Parcelable.Creator<Sideload>()
  {
    public Sideload createFromParcel(Parcel source)
    {
      return Sideload.fromParcel(source);
    }
    
    public Sideload[] newArray(int size)
    {
      return new Sideload[size];
    }
  };
  /**
   * Written first in every parcel so that a reader can reject a layout it does not understand.
   */
  private static final int VERSION = 1;
  /**
   * Not final because setFile may replace it; both paths keep it non-null.
   */
  private File mFile;
  private final BuildProperties mProperties;
  
  Sideload(File file, BuildProperties properties)
  {
    // Null file or properties fail fast with IllegalArgumentException, including when values are
    // rebuilt from a parcel.
    Checks.checkNotNull(file, IllegalArgumentException.class, "file may not be null");
    Checks.checkNotNull(properties, IllegalArgumentException.class, "properties may not be null");
    mFile = file;
    mProperties = properties;
  }
  
  // Reads a parcel written by writeToParcel; only parcel format version 1 is accepted
  private static Sideload fromParcel(Parcel source)
  {
    int version = source.readInt();
    // A parcel carrying any other version fails here before the remaining fields are read.
    Checks.checkEquals(VERSION, version, IllegalArgumentException.class, String.format("Expected parcel v%d, but received v%d.", VERSION, version));
    // Field reads must match the write order in writeToParcel. The BuildProperties class loader
    // lets the parcel instantiate that type.
    return new Sideload((File)source.readSerializable(), source.readParcelable(BuildProperties.class.getClassLoader()));
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public File getFile()
  {
    return mFile;
  }
  
  public Integer getVersionNumber()
  {
    return mProperties.getVersionNumber();
  }
  
  public String getVersionName()
  {
    return mProperties.getVersionName();
  }
  
  public String getSignatureType()
  {
    return mProperties.getSignatureType();
  }
  
  public String getProductModel()
  {
    return mProperties.getProductModel();
  }
  
  public String getBuildType()
  {
    return mProperties.getBuildType();
  }
  
  public String getProductDevice()
  {
    return mProperties.getProductDevice();
  }
  
  boolean isPropertiesEmpty()
  {
    return mProperties.isEmpty();
  }
  
  public void setFile(File file)
  {
    Checks.checkNotNull(file, IllegalArgumentException.class, "file may not be null");
    mFile = file;
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(VERSION);
    dest.writeSerializable(getFile());
    // Passing flags 0 writes the properties without any extra parcelable-write flags.
    dest.writeParcelable(mProperties, 0);
  }
}
