/*
 * Holds the fixed UUIDs used across the package: BleScanner filters and decodes service data under
 * serviceUuid, and GattWriter looks up its target characteristic inside chargingServiceUuid.
 */
package app.charging.ble;

import java.util.UUID;

public class BleUuids {
	public static final UUID serviceUuid = UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
	public static final UUID chargingServiceUuid = UUID.fromString("45560100-0000-1000-8000-00805F00176E");

	public static final UUID chargeLeftCharacteristicUuid = UUID.fromString("45560240-0000-1000-8000-00805F00176E");
	public static final UUID chargeRightCharacteristicUuid = UUID.fromString("45560340-0000-1000-8000-00805F00176E");

	public static final UUID notifyLeftCharacteristicUuid = UUID.fromString("45560241-0000-1000-8000-00805F00176E");
	public static final UUID notifyRightCharacteristicUuid = UUID.fromString("45560341-0000-1000-8000-00805F00176E");
}
