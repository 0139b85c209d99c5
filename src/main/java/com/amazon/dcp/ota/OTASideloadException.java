/*
 * Checked exception for sideload failures that carries an ErrorType; the enum gives each failure
 * kind a fixed integer code, so the kind can travel as an int and be restored with fromValue.
 */
package com.amazon.dcp.ota;

public class OTASideloadException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  private final ErrorType mErrorType;
  
  /**
   * Constructors are protected, so only subclasses or same-package code create these.
   */
  protected OTASideloadException(ErrorType errorType)
  {
    mErrorType = errorType;
  }
  
  protected OTASideloadException(ErrorType errorType, Throwable throwable)
  {
    super(throwable);
    mErrorType = errorType;
  }
  
  public ErrorType getErrorType()
  {
    return mErrorType;
  }
  
  public static enum ErrorType
  {
    None(0),
    LowBatt(1),
    NotEnoughDiskSpace(2),
    FileNotFound(3),
    Downgrade(4),
    InvalidSignature(5),
    InvalidFile(6),
    FileValidationError(7),
    /**
     * Integer.MAX_VALUE keeps this catch-all code apart from the small sequential codes above.
     */
    Unknown(Integer.MAX_VALUE);
    
    private final int mValue;
    
    private ErrorType(int value)
    {
      mValue = value;
    }
    
    // Falls back to Unknown when no constant has the given value
    public static ErrorType fromValue(int value)
    {
      ErrorType[] types = values();
      int length = types.length;
      // Linear scan over the constants: fromValue(4) returns Downgrade, while fromValue(9) finds
      // no match.
      for (int i = 0;; i++)
      {
        if (i >= length) {
          return Unknown;
        }
        ErrorType type = types[i];
        if (type.value() == value) {
          return type;
        }
      }
    }
    
    public int value()
    {
      return mValue;
    }
  }
}
