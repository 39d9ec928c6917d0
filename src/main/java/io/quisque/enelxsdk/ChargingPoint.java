package io.quisque.enelxsdk;

/** Represents a Point of Charge (i.e. a charging socket) */
public class ChargingPoint {

  /** Enumerates the possible sides */
  public enum Side {
    LEFT,
    RIGHT
  }

  /** Enumerates the possible status of a charging pole */
  public enum Status {
    /** The charging point is ready to be used */
    AVAILABLE,

    /** The charging point is currently reserved */
    BOOKED,

    /** The charging point is currently busy with a charging session */
    OCCUPIED,

    /** The charging point is not working properly */
    FAULT
  }

  /**
   * A point keeps a reference to its unit, not a copy. Status, RSSI and serial number are read
   * from the unit on every call, so they follow later changes to the unit.
   */
  public ChargingUnit chargingUnit;
  public Side side;

  public ChargingPoint(ChargingUnit chargingUnit, Side side) {
    this.chargingUnit = chargingUnit;
    this.side = side;
  }

  /**
   * CHARGE and WAITING_FOR_PLUG both count as OCCUPIED. NOT_AVAILABLE has no case and yields null.
   * A null cuStatus throws NullPointerException in the switch.
   */
  public static Status toPointStatus(ChargingUnit.Status cuStatus) {
    switch (cuStatus) {
      case IDLE:
        return Status.AVAILABLE;
      case CHARGE:
      case WAITING_FOR_PLUG:
        return Status.OCCUPIED;
      case BOOKING:
        return Status.BOOKED;
      case FAULT:
        return Status.FAULT;
    }

    return null;
  }

  /** Return the last three digits S/N of this point */
  public String getSerialNumberLastThreeDigits() {
    return chargingUnit.serialNumber;
  }

  /** Return the side */
  public Side getSide() {
    return side;
  }

  /** Return the current status of this charging point */
  public Status getStatus() {
    // Two points on one unit share the unit but read different status fields, so their statuses
    // can differ.
    switch (side) {
      case LEFT:
        return toPointStatus(chargingUnit.leftStatus);

      case RIGHT:
        return toPointStatus(chargingUnit.rightStatus);
    }

    // Reached only for a Side constant without a case above. A null side throws earlier, in the
    // switch.
    throw new RuntimeException("Unsupported side: " + side);
  }

  public int getRssi() {
    return chargingUnit.rssi;
  }

  @Override
  public String toString() {
    return "ChargingPoint{" +
        "serialNumberLastThreeDigits='" + getSerialNumberLastThreeDigits() + '\'' +
        ", side=" + side +
        ", status=" + getStatus() +
        ", rssi=" + getRssi() +
        '}';
  }
}
